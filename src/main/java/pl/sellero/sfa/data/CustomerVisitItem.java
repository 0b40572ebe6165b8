/*
 * Holds the mutable state of one entry in a customer visit, such as a form or document, with its
 * type, flags, related ids and signature data. The constructor fixes id and title, which have no
 * setters, and sets type and idLen, which can change later. Every other field keeps its declared
 * default of zero, false, an empty string or null until its setter runs. Accessors read or write a
 * single field directly with no validation or cross-field logic, and toString joins id, title and
 * type.
 */
package pl.sellero.sfa.data;

import java.util.Vector;

public class CustomerVisitItem {
    /**
     * The TYPE_ codes are plain ints with gaps between them (0, 3, 5, 31, 33, 102 to 104, 333,
     * 334, 1000), so each must be matched exactly rather than by range.
     */
    public static final int TYPE_INFO = 0;
    public static final int TYPE_MONITORING = 3;
    public static final int TYPE_INQUIRY = 5;
    public static final int TYPE_MONITORING_WITH_HEADER = 334;
    public static final int TYPE_MONITORING_WITH_SHELF = 333;
    public static final int TYPE_NOTE = 1000;
    public static final int TYPE_ORDER = 102;
    public static final int TYPE_SALE = 103;
    public static final int TYPE_STORE = 104;
    public static final int TYPE_NEW_FORM = 31;
    public static final int TYPE_FS_FORM = 33;

    private int id;
    private String title;
    private int type;
    private int idLen;
    private boolean wasEdited = false;
    private boolean isMandatory = false;
    /**
     * Starts as a four-element array of zeros; the setter stores whatever array it is given, so
     * that length is not enforced.
     */
    private int[] monitoringDefaultFilterSettings = new int[4];
    private boolean isNew = false;
    private boolean editedOnlyOnce = false;
    private int relatedFormId = 0;
    private int relatedDataFormId = 0;
    private int documentId = 0;
    private int documentTypeId = 0;
    private int status = 0;
    private int orderSubType = 0;
    private int storehauseMove = 0;
    private int revisionDocumentID = 0;
    private boolean needVisitToEdit = false;
    private int storeAccess = 0;
    private boolean isJustCreated = false;
    private int parentId = 0;
    private int childId = 0;
    /**
     * Both strings start non-null, unlike ufwId, which starts null.
     */
    private String relatedPriceListId = "";
    private String signaturePath = "";
    /**
     * Null until setShelvesForThisForm is called, so readers must handle a null Vector.
     */
    private Vector<String> shelvesForThisForm;
    private int relatedKosId;
    private int stockDirection;
    private boolean isSignatureObligatory;
    private String ufwId;

    /**
     * Only these four fields are set here.
     */
    public CustomerVisitItem(int id, String title, int type, int idLen) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.idLen = idLen;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getIdLen() {
        return idLen;
    }

    public void setIdLen(int idLen) {
        this.idLen = idLen;
    }

    public boolean wasEdited() {
        return wasEdited;
    }

    public void setWasEdited(boolean wasEdited) {
        this.wasEdited = wasEdited;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public void setMandatory(boolean mandatory) {
        isMandatory = mandatory;
    }

    /**
     * Returns the stored array itself, so writes by the caller change this item's settings.
     */
    public int[] getMonitoringDefaultFilterSettings() {
        return monitoringDefaultFilterSettings;
    }

    /**
     * Keeps the caller's array reference without copying, so later changes to that array show
     * through here.
     */
    public void setMonitoringDefaultFilterSettings(int[] monitoringDefaultFilterSettings) {
        this.monitoringDefaultFilterSettings = monitoringDefaultFilterSettings;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }


    public boolean isEditedOnlyOnce() {
        return editedOnlyOnce;
    }

    public void setEditedOnlyOnce(boolean editedOnlyOnce) {
        this.editedOnlyOnce = editedOnlyOnce;
    }

    public int getRelatedFormId() {
        return relatedFormId;
    }

    public void setRelatedFormId(int relatedFormId) {
        this.relatedFormId = relatedFormId;
    }

    public int getRelatedDataFormId() {
        return relatedDataFormId;
    }

    public void setRelatedDataFormId(int relatedDataFormId) {
        this.relatedDataFormId = relatedDataFormId;
    }

    public int getDocumentId() {
        return documentId;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    /**
     * Joins id, title and type with " -- ", e.g. id 7, title "Order" and type 102 give "7 -- Order
     * -- 102"; a null title prints as "null".
     */
    @Override
    public String toString() {
        return id + " -- " + title + " -- " + type;
    }

    public int getStatus() {
        return status;
    }

    public int getDocumentTypeId() {
        return documentTypeId;
    }

    public void setDocumentTypeId(int documentTypeId) {
        this.documentTypeId = documentTypeId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getOrderSubType() {
        return orderSubType;
    }


    public boolean isJustCreated() {
        return isJustCreated;
    }

    public void setJustCreated(boolean isJustCreated) {
        this.isJustCreated = isJustCreated;
    }

    public void setOrderSubType(int orderSubType) {
        this.orderSubType = orderSubType;
    }


    /**
     * Paired with setStorehouseMove; the getter, the setter and its parameter use different
     * spellings, so search for each spelling when renaming.
     */
    public int getStorehauseMove() {
        return storehauseMove;
    }

    public void setStorehouseMove(int storehauseeMove) {
        this.storehauseMove = storehauseeMove;
    }

    public int getRevisionDocumentID() {
        return revisionDocumentID;
    }

    public void setRevisionDocumentID(int revisionDocumentID) {
        this.revisionDocumentID = revisionDocumentID;
    }

    public boolean isNeedVisitToEdit() {
        return needVisitToEdit;
    }

    public void setNeedVisitToEdit(boolean needVisitToEdit) {
        this.needVisitToEdit = needVisitToEdit;
    }

    public int getStoreAccess() {
        return storeAccess;
    }

    public void setStoreAccess(int storeAccess) {
        this.storeAccess = storeAccess;
    }

    public int getParentId() {
        return parentId;
    }

    //For sub visits (child - parent)
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    /**
     * childId and parentId are independent fields; setting one never updates the other, on this
     * item or on any linked item.
     */
    public int getChildId() {
        return childId;
    }

    public void setChildId(int childId) {
        this.childId = childId;
    }

    public String getRelatedPriceListId() {
        return relatedPriceListId;
    }

    public void setRelatedPriceListId(String relatedPriceListId) {
        this.relatedPriceListId = relatedPriceListId;
    }

    public String getSignaturePath() {
        return signaturePath;
    }

    public void setSignaturePath(String signaturePath) {
        this.signaturePath = signaturePath;
    }

    /**
     * Returns the stored Vector itself, or null if it was never set.
     */
    public Vector<String> getShelvesForThisForm() {
        return shelvesForThisForm;
    }

    public void setShelvesForThisForm(Vector<String> shelvesForThisForm) {
        this.shelvesForThisForm = shelvesForThisForm;
    }

    public void setRelatedKosId(int relatedKosId) {
        this.relatedKosId = relatedKosId;
    }

    public int getRelatedKosId() {
        return relatedKosId;
    }

    /**
     * Stays 0 until this setter is called, as does relatedKosId.
     */
    public void setStockDirection(int stockDirection) {
        this.stockDirection = stockDirection;
    }

    public int getStockDirection() {
        return stockDirection;
    }

    public boolean isSignatureObligatory() {
        return isSignatureObligatory;
    }

    /**
     * Keeps "Is" in the setter name, unlike setMandatory, which pairs with isMandatory.
     */
    public void setIsSignatureObligatory(boolean isSignatureObligatory) {
        this.isSignatureObligatory = isSignatureObligatory;
    }

    /**
     * Null until setUfwId runs.
     */
    public String getUfwId() {
        return ufwId;
    }

    public void setUfwId(String ufwId) {
        this.ufwId = ufwId;
    }
}
