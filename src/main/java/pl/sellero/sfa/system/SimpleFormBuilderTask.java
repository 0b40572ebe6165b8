package pl.sellero.sfa.system;

import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Async task for building vector populated with simple forms data
 *
 */
public class SimpleFormBuilderTask extends AsyncTask<Void, Void, Void> {


    /**
     * Log tag for the dependency lookups below.
     */
    private static final String TAG = "SimpleFormBuilderTask";

    /**
     * SFI owner form id
     */
    private int formId;

    /**
     * Vector for storing and returning simple form items
     */
    private Vector<SimpleFormItem> formItems;

    /**
     * flag value determine is special items value processing
     */
    private boolean isSpecialZeroValueProcessing = false;

    /**
     * Zero means no visit, so no result row is looked up and every dependency gets uiId 0. Set it
     * with setVisitId before execute().
     */
    private int visitId;

    /**
     * Used as the UZL_ENUM_TYP filter for dependencies. The default 2 matches the one the static
     * overload passes.
     */
    private int dependancyEnumType = 2;

    private SimpleFormBuilderTaskListener listener;

    private boolean disableDepActions = false;

    /**
     * Async task for building vector populated with simple forms data
     *
     * @param formId  SFI owner form id
     * @param listener task listener
     */
    public SimpleFormBuilderTask(int formId, SimpleFormBuilderTaskListener listener, boolean isSpecialZeroValueProcessing) {
        // Dependency actions stay enabled unless the four-argument constructor is used.
        this(formId, listener, isSpecialZeroValueProcessing, false);
    }

    /**
     * Async task for building vector populated with simple forms data
     *
     * @param formId  SFI owner form id
     * @param listener task listener
     */
    public SimpleFormBuilderTask(int formId, SimpleFormBuilderTaskListener listener, boolean isSpecialZeroValueProcessing, boolean disableDepActions) {
        this.formId = formId;
        this.listener = listener;
        this.isSpecialZeroValueProcessing = isSpecialZeroValueProcessing;
        this.disableDepActions = disableDepActions;
        formItems = new Vector<SimpleFormItem>();
    }

    /**
     * Build SFI structure
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Runs on a worker thread and fills the vector that onPostExecute later hands to the
        // listener.
        buildFormItems(formId, formItems, isSpecialZeroValueProcessing, visitId, dependancyEnumType, disableDepActions);
        return null;
    }

    /**
     * After task execution
     */
    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread. The listener receives the same vector instance that was filled
        // in the background.
        listener.formReady(formItems);
    }

    /**
     * Build SFI form items structure with default settings
     *
     * @param formId owner form id
     * @param formItems vector for storing simple form items
     */
    public static void buildFormItems(int formId, Vector<SimpleFormItem> formItems) {
        // Defaults are no special zero processing, no visit (uiId stays 0) and dependency type 2.
        buildFormItems(formId, formItems, false, 0, 2);
    }

    /**
     * Build SFI form items structure
     *
     * @param formId owner form id
     * @param formItems vector for storing simple form items
     * @param isSpecialZeroValueProcessing flag value determine is special items value processing
     * @param visitId visit id
     */
    public static void buildFormItems(int formId, Vector<SimpleFormItem> formItems, boolean isSpecialZeroValueProcessing, int visitId, int dependancyEnumType) {
        buildFormItems(formId, formItems, isSpecialZeroValueProcessing, visitId, dependancyEnumType, false);
    }

    /**
     * Build SFI form items structure
     *
     * @param formId owner form id
     * @param formItems vector for storing simple form items
     * @param isSpecialZeroValueProcessing flag value determine is special items value processing
     * @param visitId visit id
     */
    public static void buildFormItems(int formId, Vector<SimpleFormItem> formItems, boolean isSpecialZeroValueProcessing, int visitId, int dependancyEnumType, boolean disableDepActions) {
        // Rows come in uio_sort order, so items are appended in that order. Items are added to
        // what the vector already holds, and no rows leaves it unchanged.
        String query = "select * from ui_opis where uio_id_uin = " + formId + " order by uio_sort";
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);

        while(c.moveToNext()) {
            SimpleFormItem sfi = new SimpleFormItem();
            String label = c.getString(c.getColumnIndex("UIO_LABEL"));
            int editable = c.getInt(c.getColumnIndex("UIO_EDITABLE"));
            int mandatory = c.getInt(c.getColumnIndex("UIO_MANDATORY"));
            int aktyw = c.getInt(c.getColumnIndex("UIO_AKTYW"));
            int fieldNum = c.getInt(c.getColumnIndex("UIO_FIELD_NUM"));
            int len1 = c.getInt(c.getColumnIndex("UIO_LEN1"));
            int len2 = c.getInt(c.getColumnIndex("UIO_LEN2"));
            int tabId = c.getInt(c.getColumnIndex("UIO_TAB"));
            int uioType = c.getInt(c.getColumnIndex("UIO_TYPE"));
            String defaultValue = c.getString(c.getColumnIndex("UIO_DEFAULT"));
            String uioMask = c.getString(c.getColumnIndex("UIO_MASK"));
            String uioComment = c.getString(c.getColumnIndex("UIO_KOMENTARZ"));

            sfi.setLabel(label);
            // Flags count as true only for exactly 1. Any other stored value gives false.
            sfi.setEditable(editable == 1);
            sfi.setMandatory(mandatory == 1);
            sfi.setVisible(aktyw == 1);
            sfi.setFieldNum(fieldNum);
            sfi.setLen1(len1);
            sfi.setLen2(len2);
            sfi.setTabId(tabId);
            sfi.setType(uioType);
            sfi.setDefaultValue(defaultValue);
            sfi.setFieldNumComment(uioComment);
            sfi.setSpecialZeroValueProcessing(isSpecialZeroValueProcessing);
            // This reads the same UIO_LEN2 column as len2, so scalable is true exactly when len2
            // is 1.
            sfi.setIsImageScalable(1 == c.getInt(c.getColumnIndex("UIO_LEN2")));

            // A null mask leaves the scan button setting at the item's default.
            if(uioMask != null) {
                sfi.setShowScanBtn(uioMask.equals("ACTION_SCAN_BARCODE"));
            }


            // Per-field registry switch. For example, form 12, field 3 gives key
            // "form_allow_minus_uinid12_uioid3". The default 0 leaves the flag unset.
            int minusSignAllowedInThisField = SysRegistryUtils.getInstance().getRegistryValue("form_allow_minus_uinid" + formId + "_uioid" + sfi.getFieldNum(),0);
            if (minusSignAllowedInThisField == 1) {
                sfi.setMinusSignAllowed(true);
            }

            // dictionary based field types
            if(uioType == SimpleFormItem.TYPE_SLOWNIK || uioType == SimpleFormItem.TYPE_SLOWNIK_MULTI || uioType == SimpleFormItem.TYPE_SUBFORM) {
                // The dictionary category is read only for types 1, 23 and 33.
                String sloCategory = c.getString(c.getColumnIndex("UIO_LIST_SLO_KATEG"));
                sfi.setSloKatId(sloCategory);
            }

            sfi.prepareDictionaryValues();

            // Stays 0 when there is no visit or no matching result row. Otherwise it takes the
            // first row's id.
            int uiId = 0;
            if (visitId!=0) {
                String query1 = "select UMW_ID from UI_MERCH_WYNIK where UMW_ID_WIZYTA = ? and UMW_ID_UIN  = ?";
                Cursor c1 = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query1, new String[]{String.valueOf(visitId), String.valueOf(formId)});
                if (c1.moveToFirst()) {
                    uiId = c1.getInt(0);
                }
                c1.close();
            }

            List<SfiDependency> dependantFields = new ArrayList<SfiDependency>();
            if (!disableDepActions) {
                // Selects dependencies whose source is this form and field, with the requested
                // type and source object kind 2.
                query = "select * from UI_ZALEZNOSC WHERE UZL_ID_OBIEKT1 = ? AND UZL_ID_POLE1 = ? AND UZL_ENUM_TYP = ? AND UZL_ENUM_OBIEKT1 = 2";
                Cursor c1 = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{String.valueOf(formId), String.valueOf(sfi.getFieldNum()), dependancyEnumType+""});
                while (c1.moveToNext()) {
                    SfiDependency dependency = new SfiDependency();
                    dependency.dependentFormId = c1.getString(c1.getColumnIndex("UZL_ID_OBIEKT2"));
                    dependency.rowId = c1.getInt(c1.getColumnIndex("UZL_WIERSZ2"));
                    dependency.columnId = c1.getInt(c1.getColumnIndex("UZL_KOLUMNA2"));
                    // A non-zero column id wins. The UZL_ID_POLE2 field id is used only when the
                    // column is 0.
                    dependency.dependentFieldId = dependency.columnId;
                    if (dependency.dependentFieldId == 0) {
                        dependency.dependentFieldId = c1.getInt(c1.getColumnIndex("UZL_ID_POLE2"));
                    }
                    dependency.actionOnOpen = c1.getString(c1.getColumnIndex("UZL_WARUNEK"));
                    Bpower2Logs.Companion.i(TAG, "actionOnOpen " + dependency.actionOnOpen);
                    // True when source and target object ids are equal.
                    dependency.isTheSameForm = (c1.getInt(c1.getColumnIndex("UZL_ID_OBIEKT1")) == c1.getInt(c1.getColumnIndex("UZL_ID_OBIEKT2")));
                    dependency.dependatFieldFormType = c1.getInt(c1.getColumnIndex("UZL_ENUM_OBIEKT2"));
                    dependency.uiId = uiId;

                    dependantFields.add(dependency);
                }
                c1.close();
            }
            // Always a list: it is empty when dependency actions are disabled or no rows match.
            sfi.setDependantFieldsList(dependantFields);

            formItems.add(sfi);
        }

        c.close();
    }

    /**
     * Returns this so it can be chained before execute(). doInBackground reads visitId, so it must
     * be set first.
     */
    public SimpleFormBuilderTask setVisitId(int visitId) {
        this.visitId = visitId;
        return this;
    }

    public void setDependancyEnumType(int dependancyEnumType) {
        this.dependancyEnumType = dependancyEnumType;
    }
}
