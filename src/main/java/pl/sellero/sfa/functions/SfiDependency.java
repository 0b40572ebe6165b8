/*
 * Mutable holder shared between a form item and the functions acting on it. Deferring functions
 * such as SetValue write an action name like setValueNow() into one of the action fields and their
 * raw arguments into argString. The matching Now function later reads argString back, so one
 * instance carries arguments from the scheduling call to the deferred one. Target field, form
 * identity, customer, visit and context travel alongside as public fields, with no validation.
 */
package pl.sellero.sfa.functions;

import android.content.Context;

import pl.sellero.sfa.data.SimpleFormItem;

public class SfiDependency {

    public static final int TYPE_OLD_FORM = 2;
    public static final int TYPE_NEW_FORM = 3;

    /**
     * These fields identify the target field and its table cell. dependentField is the item that
     * SetValueInDependantFieldNow writes to.
     */
    public int dependentFieldId;
    public int rowId;
    public int columnId;
    public String dependentFormId;
    public SimpleFormItem dependentField;
    public boolean isTheSameForm;
    public int dependatFieldFormType;

    /**
     * Each action field holds a function-call string for one trigger; for example, SetFieldValue
     * sets actionOnRequest to setFieldValueNow(). isActionAfterOpenDefined counts a null or empty
     * value as undefined.
     */
    public String actionOnOpen;
    public String actionOnClick;
    public String actionOnClose;
    public String actionBeforeSave;
    public String actionOnRequest;
    public String actionOnValueChanged;
    public String actionOnViewCreated;
    public String actionOnTableCreation;
    public String actionAfterDataLoaded;
    public String actionAfterDataSaved;

    public String customerId;
    public int uiId;

    /**
     * There is one argument slot for all triggers, so a later deferring function on the same
     * instance replaces the arguments stored by an earlier one.
     */
    public String argString;

    public boolean cancelOnFocusAction;

    @Override
    public String toString() {
        // Prints every field on one line; dependentField and context appear through their own
        // toString.
        return  "SfiDependency(dependentFieldId=" + dependentFieldId + ", rowId=" + rowId + ", columnId=" + columnId + ", dependentFormId=" + dependentFormId +
                ", dependentField=" + dependentField +
                ", isTheSameForm=" + isTheSameForm + ", dependatFieldFormType=" + dependatFieldFormType +
                ", actionOnOpen=" + actionOnOpen + ", actionOnClick=" + actionOnClick + ", actionOnClose=" + actionOnClose +
                ", actionOnRequest=" + actionOnRequest + ", actionOnValueChanged=" + actionOnValueChanged + ", actionOnViewCreated=" + actionOnViewCreated +
                ", actionOnFocusLost=" + actionOnFocusLost +
                ", actionBeforeSave=" + actionBeforeSave + ", actionAfterDataLoaded=" + actionAfterDataLoaded + ", actionOnTableCreation=" + actionOnTableCreation +
                ", actionAfterDataSaved=" + actionAfterDataSaved +
                ", uiId=" + uiId + ", customerId=" + customerId + ", argString=" + argString + ", cancelOnFocusAction=" + cancelOnFocusAction + ", userVaryAction=" + userVaryAction + ", context=" + context + ", visitId=" + visitId + ")";
    }

    public SfiDependency() {
    }

    /**
     * Copies field by field. References such as dependentField and context are shared with the
     * source, while reassigning a string field on the copy leaves the source unchanged.
     */
    public SfiDependency(SfiDependency dependency) {
        dependentFieldId = dependency.dependentFieldId;
        rowId = dependency.rowId;
        columnId = dependency.columnId;
        isTheSameForm = dependency.isTheSameForm;
        dependatFieldFormType = dependency.dependatFieldFormType;
        dependentFormId = dependency.dependentFormId;
        dependentField = dependency.dependentField;
        actionOnOpen = dependency.actionOnOpen;
        actionOnClick = dependency.actionOnClick;
        actionOnClose = dependency.actionOnClose;
        actionBeforeSave = dependency.actionBeforeSave;
        actionOnRequest = dependency.actionOnRequest;
        actionOnValueChanged = dependency.actionOnValueChanged;
        actionOnViewCreated = dependency.actionOnViewCreated;
        actionOnTableCreation = dependency.actionOnTableCreation;
        actionAfterDataLoaded = dependency.actionAfterDataLoaded;
        actionAfterDataLoaded = dependency.actionAfterDataLoaded;
        actionAfterDataSaved = dependency.actionAfterDataSaved;
        customerId = dependency.customerId;
        uiId = dependency.uiId;
        argString = dependency.argString;
        cancelOnFocusAction = dependency.cancelOnFocusAction;
        actionOnFocusLost = dependency.actionOnFocusLost;
        userVaryAction = dependency.userVaryAction;
        context = dependency.context;
        visitId = dependency.visitId;
    }

    /**
     * Returns true when any trigger other than actionOnOpen holds a non-empty string, so an
     * instance with only actionOnOpen set returns false.
     */
    public boolean isActionAfterOpenDefined() {
        if ((actionOnClick != null && actionOnClick.length() > 0) ||
                (actionOnRequest != null && actionOnRequest.length() > 0) ||
                (actionOnClose != null && actionOnClose.length() > 0) ||
                (actionOnValueChanged != null && actionOnValueChanged.length() > 0) ||
                (actionOnViewCreated != null && actionOnViewCreated.length() > 0) ||
                (actionOnFocusLost != null && actionOnFocusLost.length() > 0) ||
                (actionBeforeSave != null && actionBeforeSave.length() > 0) ||
                (actionOnTableCreation != null && actionOnTableCreation.length() > 0) ||
                (actionAfterDataLoaded != null && actionAfterDataLoaded.length() > 0) ||
                (actionAfterDataSaved != null && actionAfterDataSaved.length() > 0))
            return true;
        else
            return false;
    }

    /**
     * actionOnRequest must be non-null, or a NullPointerException is thrown. It is compared
     * case-insensitively with three fixed action names.
     */
    public boolean isAssetFromQrAction() {
        return (actionOnRequest.equalsIgnoreCase("findAssetCPNumberByQRNow()") ||
                actionOnRequest.equalsIgnoreCase("findAssetSerialNumberByQRNow()") ||
                actionOnRequest.equalsIgnoreCase("findAssetCoolerNumberByQRNow()"));
    }

    /**
     * These fields are copied by the copy constructor and printed by toString like the rest.
     * visitId is boxed, so it can be null.
     */
    public Context context;
    public Long visitId;

    public String actionOnFocusLost;
    public String userVaryAction;

}
