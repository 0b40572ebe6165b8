/*
 * Turns the text of a form dependency, such as "checkAndMarkValueLimits(...)", into a new
 * SfiFunction object bound to one form item and its dependency. getFunction takes the name before
 * the first opening parenthesis, trims it and compares it, ignoring case, against the string
 * constants in a long if/else chain. The first branch whose whole name is equal builds the
 * matching function class from the same sfi and dep. An empty dependency string gives a
 * DoNothingFunction, and a name that matches no branch gives null. The Context is passed on by one
 * branch only: the Now variant of the Bp2 cloud API check.
 */
package pl.sellero.sfa.functions;

import android.content.Context;

import pl.sellero.sfa.data.SimpleFormItem;

/**
 * Has only static constants and static methods and keeps no state. Each getFunction call builds a
 * new function object, and nothing is cached or shared between calls.
 */
public class SfiFunctionFactory {

    /**
     * Each constant is the exact function name expected before "(" in a dependency expression.
     * getFunction compares the whole name and ignores case, so
     * "GETNUMBEROFFIELDWITHVALUEBYCURRENTSR(x)" selects this entry, but a longer name that only
     * starts with this text does not.
     */
    public static final String COUNT_FI_FIELDS_BY_CR_FUNCTION = "getNumberOfFieldWithValueByCurrentSR";
    public static final String COUNT_FI_FORMS_BY_CR_FUNCTION = "getNumberOfFormsWithValueByCurrentSR";
    public static final String SUGGEST_ANSWER = "suggestAnswer";
    public static final String DO_PICTURE = "doPicture";
    /**
     * Matching uses the whole name, so an expression such as "ifEmpty(a)" does not select
     * IfFunction. No other name matches it either, so getFunction returns null for it.
     */
    public static final String IF_FUNCTION = "if";
    public static final String MODULO = "modulo";
    /**
     * Paired names differ only by the trailing "Now". Because matching is exact, "doPictureNow"
     * reaches only the DoPictureNowFunction branch and never the plain DoPictureFunction one. Each
     * variant therefore needs its own constant and its own branch.
     */
    public static final String DO_PICTURE_NOW = "doPictureNow";
    public static final String DEPENDANT_DICTIONARY = "showDependantDictionaryItems";
    public static final String HIDE_FIELD = "hideFormField";
    /**
     * The capital first letter has no effect: the comparison ignores case, so
     * "updateCustomerCardField(...)" selects the same branch as the text stored here.
     */
    public static final String UPDATE_CUSTOMER_CARD = "UpdateCustomerCardField";
    public static final String UPDATE_CUSTOMER_CARD_NOW = "UpdateCustomerCardFieldNow";
    /**
     * Like the other pairs, this name and its Now partner select different classes,
     * CopyFormValuesFromLastVisit and CopyFormValuesFromLastVisitNow.
     */
    public static final String COPY_FORM_VALUES_FROM_LAST_VISIT = "copyFormValuesFromLastVisit";
    public static final String COPY_FORM_VALUES_FROM_LAST_VISIT_NOW = "copyFormValuesFromLastVisitNow";
    public static final String COPY_AND_HIGHLIGHT_DIFF = "copyAndHighlightDifferences";
    public static final String CHECK_CUSTOMER_HAS_ASSETS = "checkCustomerHasAssets";
    public static final String CHECK_CUSTOMER_HAS_ASSETS_NOW = "checkCustomerHasAssetsNow";
    public static final String SELECT_CUSTOMER_EXCHANGE = "SelectCustomerExchange";
    public static final String SELECT_CUSTOMER_EXCHANGE_NOW = "SelectCustomerExchangeNow";
    public static final String CHECK_VALUE_LIMITS = "checkAndMarkValueLimits";
    public static final String CHECK_VALUE_LIMITS_NOW = "checkAndMarkValueLimitsNow";
    public static final String SHOW_PREVIOUS_VALUE = "showPreviousValue";
    public static final String SHOW_PREVIOUS_VALUE_NOW = "showPreviousValueNow";
    public static final String CHECK_DEPENDENT_VALUE_LIMITS = "checkAndMarkDependentValueLimits";
    public static final String CHECK_DEPENDENT_VALUE_LIMITS_NOW = "checkAndMarkDependentValueLimitsNow";
    public static final String SHOW_PREVIOUS_DEPENDENT_VALUE = "showDependentPreviousValue";
    public static final String SHOW_PREVIOUS_DEPENDENT_VALUE_NOW = "showDependentPreviousValueNow";
    public static final String CHECK_PARENT_VALUE_LIMIT = "checkParentValueLimit";
    public static final String HIGHLITH_MISSING_ITEM = "highlightMissingItemFromListing";
    public static final String HIGHLITH_MISSING_ITEM_NOW = "highlightMissingItemFromListingNow";
    /**
     * "copyValueFromLastVisit" (singular Value) is a separate name from
     * "copyFormValuesFromLastVisit" and selects CopyValuesFromLastVisit, so a one-letter
     * difference in the expression changes which class is built.
     */
    public static final String COPY_VALUE_FROM_LAST_VISIT = "copyValueFromLastVisit";
    public static final String MAKE_FIELD_EDITABLE_BY_STATUS = "setEditableByFormStatus";
    public static final String SHOW_VALUE_DEPENDANT_LABEL = "showValueDependantLabel";
    public static final String SHOW_VALUE_DEPENDANT_LABEL_NOW = "showValueDependantLabelNow";
    public static final String SET_DEFAULT_VALUE_BY_CC = "setDefaultValueByCCField";
    public static final String CHECK_ALL_ASSETS_INCLUDED = "checkAllAssetsIncluded";
    public static final String CHECK_ALL_ASSETS_INCLUDED_NOW = "checkAllAssetsIncludedNow";
    public static final String FIND_ASSET_CP_NUMBER = "findAssetCPNumberByNo";
    public static final String FIND_ASSET_COOLER_NUMBER = "findAssetCoolerNumberByNo";
    public static final String FIND_ASSET_SERIAL_NUMBER = "findAssetSerialNumberByNo";
    public static final String FIND_ASSET_QR_CODE = "findAssetQRCodeByNo";
    public static final String FIND_ASSET_CP_NUMBER_BY_QR = "findAssetCPNumberByQR";
    public static final String FIND_ASSET_CP_NUMBER_BY_QR_NOW = "findAssetCPNumberByQRNow";
    public static final String FIND_ASSET_COOLER_NUMBER_BY_QR = "findAssetCoolerNumberByQR";
    public static final String FIND_ASSET_COOLER_NUMBER_BY_QR_NOW = "findAssetCoolerNumberByQRNow";
    public static final String FIND_ASSET_SERIAL_NUMBER_BY_QR = "findAssetSerialNumberByQR";
    public static final String FIND_ASSET_SERIAL_NUMBER_BY_QR_NOW = "findAssetSerialNumberByQRNow";
    public static final String CHECK_CUSTOMER_HAS_AGREEMENT = "checkHasCustomerAgreement";
    public static final String CHECK_CUSTOMER_HAS_AGREEMENT_NOW = "checkHasCustomerAgreementNow";
    /**
     * The accepted text includes the "AppNamespace" suffix. An expression written as
     * "setFieldValueOnStart(...)" matches no branch, and getFunction returns null for it.
     */
    public static final String SET_FIELD_VALUE_ON_START = "setFieldValueOnStartAppNamespace";
    /**
     * The arithmetic names max, divide, add, min, subtract and multiply each map to their own
     * class. Any operands that follow the name are not read by the factory.
     */
    public static final String MAX_FUNCTION = "max";
    public static final String DIVIDE_FUNCTION = "divide";
    public static final String ADD_FUNCTION = "add";
    public static final String MIN_FUNCTION = "min";
    /**
     * The stored value is "subtract", while the constant and class names use "Substract".
     * Expressions must spell the string value, so "substract(a,b)" matches nothing and yields
     * null.
     */
    public static final String SUBSTRACT_FUNCTION = "subtract";
    public static final String MULTIPLY_FUNCTION = "multiply";
    public static final String GET_COLUMN_FIELD_VALUE = "getColumnFieldValue";
    public static final String GET_ROW_FIELD_VALUE = "getRowFieldValue";
    public static final String GET_FIELD_VALUE = "getFieldValue";
    /**
     * Selects OnValueChangedActionSetter. The text that must appear is
     * "appOnValueChangedFunctionSetter", not the class name.
     */
    public static final String ON_VALUE_CHANGED_FUNCTION_SETTER = "appOnValueChangedFunctionSetter";
    public static final String SET_FIELD_VALUE = "setFieldValue";
    public static final String SET_FIELD_VALUE_NOW = "setFieldValueNow";
    public static final String SET_OBSERVED_FIELDS = "setObservedFields";
    public static final String SET_OBSERVED_FIELDS_IN_COLUMN = "setObservedFieldsInColumn";
    public static final String SET_OBSERVED_FIELDS_IN_ROW = "setObservedFieldsInRow";
    public static final String ROUND_UP_FUNCTION = "roundUp";
    public static final String CHECK_CUSTOMER_HAS_AGREEMENT_ON_SAVE = "checkHasCustomerAgreementOnSave";
    public static final String UPDATE_CUSTOMER_CARD_CONST = "updateCustomerCardFieldConst";
    public static final String UPDATE_CUSTOMER_CARD_CONST_NOW = "updateCustomerCardFieldConstNow";
    public static final String SHOW_VALUE_FROM_TABLE = "showValueFromTable";
    public static final String SHOW_VALUE_FROM_TABLE_NOW = "showValueFromTableNow";
    public static final String SHOW_DEPENDENT_VALUE_FROM_TABLE = "showDependentValueFromTable";
    public static final String SHOW_DEPENDENT_VALUE_FROM_TABLE_NOW = "showDependentValueFromTableNow";
    public static final String HIDE_MONITORING_GRID = "hideMonitoringGrid";
    public static final String HIDE_MONITORING_GRID_NOW = "hideMonitoringGridNow";
    public static final String VERIFY_GRID_COLUMN_SUM = "verifyGridColumnSum";
    public static final String VERIFY_GRID_COLUMN_SUM_NOW = "verifyGridColumnSumNow";
    public static final String SUM_GRID_COLUMN = "sumGridColumn";
    public static final String SUM_GRID_COLUMN_NOW = "sumGridColumnNow";
    public static final String CHECK_IF_FIELDS_ARE_EQUAL_ON_SAVE = "checkIfFieldsAreEqualOnSave";
    public static final String CHECK_IF_FIELDS_ARE_EQUAL_ON_SAVE_NOW = "checkIfFieldsAreEqualOnSaveNow";
    /**
     * "final static" and "static final" mean the same in Java, so these constants behave exactly
     * like the others.
     */
    public final static String ZERO_MONITORING_VALUES = "zeroMonitoringValues";
    public final static String ZERO_MONITORING_VALUES_NOW = "zeroMonitoringValuesNow";
    public final static String SET_OBSERVER_FOR_COLUMN = "setObserverForGridColumn";
    public static final String CHECK_ASSETS_ID_DB = "checkAssetsInDb";
    public static final String CHECK_FORM_VALUE = "checkFormValue";
    public static final String CHECK_CC_VALUE = "checkCcValue";
    /**
     * "doNothing" produces the same kind of object as an empty dependency string, which
     * getFunction also turns into a DoNothingFunction.
     */
    public static final String DO_NOTHING = "doNothing";
    public static final String FILTER_DICTIONARY_ITEMS = "filterDictionaryItems";
    public static final String FILTER_DICTIONARY_ITEMS_NOW = "filterDictionaryItemsNow";
    public static final String CHECK_USER_POSITION = "checkUserPosition";
    public static final String SET_FIELD_MANDATORY = "setFieldMandatory";
    public static final String SET_FIELD_MANDATORY_NOW = "setFieldMandatoryNow";
    public static final String SET_VALUE_IN_DEPENDANT_FIELD = "setValueInAnotherField";
    public static final String SET_VALUE_IN_DEPENDANT_FIELD_NOW = "setValueInAnotherFieldNow";
    public static final String SET_VALUE = "setValue";
    public static final String SET_VALUE_NOW = "setValueNow";
    public static final String SET_TABLE_VALUE = "setTableValue";
    public static final String SET_TABLE_VALUE_NOW = "setTableValueNow";
    public static final String HIDE_EMPTY_ROWS = "hideEmptyRows";
    public static final String HIDE_EMPTY_ROWS_NOW = "hideEmptyRowsNow";
    public static final String GENERATE_PDF_FROM_REPORT = "generatePdfFromReport";
    public static final String GENERATE_PDF_FROM_REPORT_NOW = "generatePdfFromReportNow";
    public static final String CREATE_REPO = "createRepo";
    public static final String CREATE_REPO_NOW = "createRepoNow";
    public static final String GET_VALUE = "getValue";
    public static final String GET_ROW_OBJECT_ID = "getRowObjectID";
    public static final String GET_COLUMN_OBJECT_ID = "getColumnObjectID";
    public static final String COPY_AND_HIGHLIGHT_DIFF_NOW = "copyAndHighlightDifferencesNow";
    public static final String SET_VALUE_MULTI_KEY = "setValueMultiKey";
    public static final String SET_VALUE_MULTI_KEY_NOW = "setValueMultiKeyNow";
    public static final String CHECK_IBAN = "checkIban";
    public static final String CHECK_IBAN_NOW = "checkIbanNow";
    /**
     * "monitorValueDifferenceDummy" selects MonitorValueDifferenceDummy. The non-dummy
     * MonitorValueDifference has no string constant and is matched through its class's simple name
     * instead.
     */
    public static final String MONITOR_VALUE_DIFFERENCE = "monitorValueDifferenceDummy";

    /**
     * Of the plain and Now forms of this check, only the Now form is built with the Context passed
     * to getFunction.
     */
    public static final String CHECK_BP2_CLOUD_API_WITH_SQL = "checkBp2CloudAPIWithSQL";
    public static final String CHECK_BP2_CLOUD_API_WITH_SQL_NOW = "checkBp2CloudAPIWithSQLNow";

    /**
     * The accepted name is just "dialog". An expression beginning "showDialog(" does not match it.
     */
    public static final String SHOW_DIALOG = "dialog";
    public static final String NOW = "Now";

    /**
     * Passes a null Context. Through this overload, "checkBp2CloudAPIWithSQLNow" builds
     * CheckBp2CloudApiWithSqlNow with a null context; every other branch does not take the context
     * at all.
     */
    public static SfiFunction getFunction(SimpleFormItem sfi, SfiDependency dep, String dependencyClass) {
        return getFunction(sfi, dep, dependencyClass, null);
    }

    /**
     * dependencyClass must not be null, because length() is called on it first. sfi and dep are
     * passed unchecked into the chosen constructor. Callers must handle a null result for unknown
     * names; an empty string instead yields a DoNothingFunction.
     */
    public static SfiFunction getFunction(SimpleFormItem sfi, SfiDependency dep, String dependencyClass, Context context) {
        // Only a string of length zero takes this shortcut. For "   ", the split and trim below
        // give "", which equals no constant, so the method returns null instead of a
        // DoNothingFunction.
        if (dependencyClass.length() == 0)
            return new DoNothingFunction(sfi, dep);

        // "(" is escaped because split takes a regular expression and "(" is a group metacharacter
        // there. Only the first piece is kept, so the arguments never reach the comparison. For
        // example, "  checkIban (field1, x)" splits into "  checkIban " and "field1, x)", and
        // trimming gives "checkIban". A name with no parenthesis, such as "doNothing", is kept
        // whole.
        String dependencyType = dependencyClass.split("\\(")[0].trim();

        // Every test is a whole-name equality ignoring case, so at most one constant's text can
        // match a name. The order of the branches only decides which of two branches with the same
        // text runs first.
        if (dependencyType.equalsIgnoreCase(IF_FUNCTION)) {
            return new IfFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(COUNT_FI_FIELDS_BY_CR_FUNCTION)) {
            return new CountFilledInFieldsByCurrentRep(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(COUNT_FI_FORMS_BY_CR_FUNCTION)) {
            return new CountFieldInFormsByCurrentRep(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(DO_PICTURE)) {
            return new DoPictureFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(DO_PICTURE_NOW)) {
            return new DoPictureNowFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(MODULO)) {
            return new ModuloFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SUGGEST_ANSWER)) {
            return new SuggestResultFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(DEPENDANT_DICTIONARY)) {
            return new DependentDictionaryFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(HIDE_FIELD)) {
            return new HideFieldFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(UPDATE_CUSTOMER_CARD)) {
            return new UpdateCustomerCardFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(UPDATE_CUSTOMER_CARD_NOW)) {
            return new UpdateCustomerCardNowFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(COPY_FORM_VALUES_FROM_LAST_VISIT)) {
            return new CopyFormValuesFromLastVisit(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(COPY_FORM_VALUES_FROM_LAST_VISIT_NOW)) {
            return new CopyFormValuesFromLastVisitNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(COPY_AND_HIGHLIGHT_DIFF)) {
            return new CopyAndHighlightFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_CUSTOMER_HAS_ASSETS)) {
            return new CheckCustomerHasAssets(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_CUSTOMER_HAS_ASSETS_NOW)) {
            return new CheckCustomerHasAssetsNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SELECT_CUSTOMER_EXCHANGE)) {
            return new SelectCustomerExchange(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SELECT_CUSTOMER_EXCHANGE_NOW)) {
            return new SelectCustomerExchangeNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_VALUE_LIMITS)) {
            return new CheckValueLimits(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_VALUE_LIMITS_NOW)) {
            return new CheckValueLimitsNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SHOW_PREVIOUS_VALUE)) {
            return new ShowPreviousValue(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SHOW_PREVIOUS_VALUE_NOW)) {
            return new ShowPreviousValueNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SHOW_PREVIOUS_DEPENDENT_VALUE)) {
            return new ShowDependantPreviousValue(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_DEPENDENT_VALUE_LIMITS)) {
            return new CheckDependentValueLimits(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SHOW_PREVIOUS_DEPENDENT_VALUE_NOW)) {
            return new ShowDependantPreviousValueNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_DEPENDENT_VALUE_LIMITS_NOW)) {
            return new CheckDependentValueLimitsNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_PARENT_VALUE_LIMIT)) {
            return new CheckParentValueLimits(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(HIGHLITH_MISSING_ITEM)) {
            return new HighlightMissingItem(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(HIGHLITH_MISSING_ITEM_NOW)) {
            return new HighlightMissingItemNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(COPY_VALUE_FROM_LAST_VISIT)) {
            return new CopyValuesFromLastVisit(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(MAKE_FIELD_EDITABLE_BY_STATUS)) {
            return new MakeFieldEditableByStatus(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SHOW_VALUE_DEPENDANT_LABEL)) {
            return new ShowValueDependantLabel(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SHOW_VALUE_DEPENDANT_LABEL_NOW)) {
            return new ShowValueDependantLabelNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_DEFAULT_VALUE_BY_CC)) {
            return new SetDefaultValueByCC(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_ALL_ASSETS_INCLUDED)) {
            return new CheckAllAssetsIncluded(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_ALL_ASSETS_INCLUDED_NOW)) {
            return new CheckAllAssetsIncludedNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FIND_ASSET_CP_NUMBER)) {
            return new FindAssetCpNumber(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FIND_ASSET_COOLER_NUMBER)) {
            return new FindAssetCoolerNumber(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FIND_ASSET_SERIAL_NUMBER)) {
            return new FindAssetSerialNumber(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FIND_ASSET_QR_CODE)) {
            return new FindAssetQrCode(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FIND_ASSET_CP_NUMBER_BY_QR)) {
            return new FindAssetCpNumberByQr(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FIND_ASSET_CP_NUMBER_BY_QR_NOW)) {
            return new FindAssetCpNumberByQrNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FIND_ASSET_COOLER_NUMBER_BY_QR)) {
            return new FindAssetCoolerNumberByQr(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FIND_ASSET_COOLER_NUMBER_BY_QR_NOW)) {
            return new FindAssetCoolerNumberByQrNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FIND_ASSET_SERIAL_NUMBER_BY_QR)) {
            return new FindAssetSerialNumberByQr(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FIND_ASSET_SERIAL_NUMBER_BY_QR_NOW)) {
            return new FindAssetSerialNumberByQrNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_CUSTOMER_HAS_AGREEMENT)) {
            return new CheckHasCustomerAgreement(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_CUSTOMER_HAS_AGREEMENT_NOW)) {
            return new CheckHasCustomerAgreementNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_FIELD_VALUE_ON_START)) {
            return new SetFieldValueOnStart(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(MAX_FUNCTION)) {
            return new MaxFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(MIN_FUNCTION)) {
            return new MinFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(DIVIDE_FUNCTION)) {
            return new DivideFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(ADD_FUNCTION)) {
            return new AddFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SUBSTRACT_FUNCTION)) {
            return new SubstractFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(MULTIPLY_FUNCTION)) {
            return new MultiplyFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(GET_COLUMN_FIELD_VALUE)) {
            return new GetColumnFieldValue(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(GET_ROW_FIELD_VALUE)) {
            return new GetRowFieldValue(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(GET_FIELD_VALUE)) {
            return new GetFieldValue(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(ON_VALUE_CHANGED_FUNCTION_SETTER)) {
            return new OnValueChangedActionSetter(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_FIELD_VALUE)) {
            return new SetFieldValue(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_FIELD_VALUE_NOW)) {
            return new SetFieldValueNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_OBSERVED_FIELDS)) {
            return new SetObservedFields(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_OBSERVED_FIELDS_IN_COLUMN)) {
            return new SetObservedFieldsInColumn(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_OBSERVED_FIELDS_IN_ROW)) {
            return new SetObservedFieldsInRow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(ROUND_UP_FUNCTION)) {
            return new RoundUpFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_CUSTOMER_HAS_AGREEMENT_ON_SAVE)) {
            return new CheckHasCustomerAgreementOnSave(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_CUSTOMER_HAS_AGREEMENT_ON_SAVE)) {
            return new CheckHasCustomerAgreementOnSave(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(UPDATE_CUSTOMER_CARD_CONST)) {
            return new UpdateCustomerCardWithConst(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(UPDATE_CUSTOMER_CARD_CONST_NOW)) {
            return new UpdateCustomerCardWithConstNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SHOW_VALUE_FROM_TABLE)) {
            return new ShowValueFromTable(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SHOW_VALUE_FROM_TABLE_NOW)) {
            return new ShowValueFromTableNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SHOW_DEPENDENT_VALUE_FROM_TABLE)) {
            return new ShowDependentValueFromTable(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SHOW_DEPENDENT_VALUE_FROM_TABLE_NOW)) {
            return new ShowDependentValueFromTableNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(HIDE_MONITORING_GRID)) {
            return new HideMonitoringGrid(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(HIDE_MONITORING_GRID_NOW)) {
            return new HideMonitoringGridNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(VERIFY_GRID_COLUMN_SUM)) {
            return new VerifyGridColumnSum(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(VERIFY_GRID_COLUMN_SUM_NOW)) {
            return new VerifyGridColumnSumNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SUM_GRID_COLUMN)) {
            return new SumGridColumn(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SUM_GRID_COLUMN_NOW)) {
            return new SumGridColumnNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_IF_FIELDS_ARE_EQUAL_ON_SAVE)) {
            return new CheckIfFieldsAreEqualOnSave(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_IF_FIELDS_ARE_EQUAL_ON_SAVE_NOW)) {
            return new CheckIfFieldsAreEqualOnSaveNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(ZERO_MONITORING_VALUES)) {
            return new ZeroMonitoringValues(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(ZERO_MONITORING_VALUES_NOW)) {
            return new ZeroMonitoringValuesNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_OBSERVER_FOR_COLUMN)) {
            return new SetObserverForGridColumn(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_ASSETS_ID_DB)) {
            return new CheckAssetsInDb(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_FORM_VALUE)) {
            return new CheckFormValue(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_CC_VALUE)) {
            return new CheckCcValue(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FILTER_DICTIONARY_ITEMS)) {
            return new FilterDictionaryItems(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(FILTER_DICTIONARY_ITEMS_NOW)) {
            return new FilterDictionaryItemsNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_USER_POSITION)) {
            return new CheckUserPosition(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_FIELD_MANDATORY)) {
            return new SetFieldMandatory(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_FIELD_MANDATORY_NOW)) {
            return new SetFieldMandatoryNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_VALUE_IN_DEPENDANT_FIELD)) {
            return new SetValueInDependantField(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_VALUE_IN_DEPENDANT_FIELD_NOW)) {
            return new SetValueInDependantFieldNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_VALUE)) {
            return new SetValue(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_VALUE_NOW)) {
            return new SetValueNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_TABLE_VALUE)) {
            return new SetTableValue(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_TABLE_VALUE_NOW)) {
            return new SetTableValueNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(HIDE_EMPTY_ROWS)) {
            return new HideEmptyRows(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(HIDE_EMPTY_ROWS_NOW)) {
            return new HideEmptyRowsNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(COPY_AND_HIGHLIGHT_DIFF_NOW)) {
            return new CopyAndHighlightDifferencesNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(GENERATE_PDF_FROM_REPORT)) {
            return new GeneratePdfFromReport(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(GENERATE_PDF_FROM_REPORT_NOW)) {
            return new GeneratePdfFromReportNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CREATE_REPO)) {
            return new CreateRepo(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CREATE_REPO_NOW)) {
            return new CreateRepoNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(GET_VALUE)) {
            return new GetValue(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(GET_ROW_OBJECT_ID)) {
            return new GetRowObjectId(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(GET_COLUMN_OBJECT_ID)) {
            return new GetColumnObjectId(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_VALUE_MULTI_KEY)) {
            return new SetValueMultiKey(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SET_VALUE_MULTI_KEY_NOW)) {
            return new SetValueMultiKeyNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_IBAN)) {
            return new CheckIban(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_IBAN_NOW)) {
            return new CheckIbanNow(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(DO_NOTHING)) {
            return new DoNothingFunction(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(SHOW_DIALOG)) {
            return new ShowDialog(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(MONITOR_VALUE_DIFFERENCE)) {
            return new MonitorValueDifferenceDummy(sfi, dep);
        } else if(dependencyType.equalsIgnoreCase(SetValueCompositeKey.class.getSimpleName())) {
            return new SetValueCompositeKey(sfi, dep);
        } else if(dependencyType.equalsIgnoreCase(MonitorValueDifference.class.getSimpleName())) {
            return new MonitorValueDifference(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_BP2_CLOUD_API_WITH_SQL)) {
            return new CheckBp2CloudApiWithSql(sfi, dep);
        } else if (dependencyType.equalsIgnoreCase(CHECK_BP2_CLOUD_API_WITH_SQL_NOW)) {
            return new CheckBp2CloudApiWithSqlNow(sfi, dep, context);
        }

        // Reached for any non-empty name that equals none of the branches, including misspellings
        // and whitespace-only input. Callers receive null rather than an exception.
        return null;
    }
}
