package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;
import android.widget.Toast;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DaneTransBlob;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.TableDataContainer;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.functions.exception.AssetNotFoundException;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormSignatureSaveTask;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class NewFormFragment extends BaseSupportFragment implements DialogFactoryListener,
        NewFormDataTask.FormDataTaskListener {

    private static final String TAG = NewFormFragment.class.getSimpleName();

    private int mode = 0;

    private Date visitDay;

    Hashtable<String, Hashtable> uiData = null;

    private NewFormData data;

    private Vector<FormTab> formContent;

    private NewFormDataTask newFormDataTask = null;

    private Activity parentActivity = null;

    private String signaturePath = null;

    /** contains all tree indexes to restore focus to correct field */
    private int[] focusedFieldIds = null;
    private int[] scannedFieldIds = null;

    /** substitute customer Id returned by the customer selection screen */
    private String substituteClientToSaveId = null;

    /** Id of the dependent form data returned by the other form */
    private int dependentFormDataId = 0;

    /**
     * Callback run after a form save finishes, or when the save is cancelled.
     */
    interface ActionAfterFormSave {
        void doAction();

        void onCancel();
    }

    /**
     * photoNumber is formatted into the failure message. The dialog cannot be dismissed without
     * choosing a button.
     */
    private void showPhotoSavingFailedDialog(int photoNumber, final ActionAfterFormSave actionAfterSave) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(String.format(getString(R.string.photo_saving_failed), photoNumber))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // A retry starts only when no save task is running, so repeated taps
                        // cannot start a second task.
                        if (newFormDataTask == null) {
                            BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - showPhotoSavingFailedDialog");
                            isDataChanged(true, false);
                            startNewFormDataTask(null, actionAfterSave);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Declining the retry closes the screen without saving again.
                        closeScreen(false);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Activity results: from customer selection, signature activity, barcode scanner, other form or customer details.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Code 2 carries the substitute customer. In mode 2 it only fills the field and its view;
        // in other modes the form is saved right away.
        if (request == 2 && result == Activity.RESULT_OK) {
            substituteClientToSaveId = data.getStringExtra("selected_customer_id");
            if (mode == 2) {
                SimpleFormItem substituteClientField = getSubstituteClientField();
                if (substituteClientField != null) {
                    substituteClientField.setNewValue(substituteClientToSaveId);
                    if (substituteClientField.getFormView() instanceof TextView) {
                        ((TextView) substituteClientField.getFormView()).setText(substituteClientToSaveId);
                    }
                }
            } else {
                executeDependencyAndSaveForm(null);
            }
        } else if (request == 200 && result == Activity.RESULT_OK) {
            String sign = data.getStringExtra("simple_signature_screen_signature_path");
            // The returned signature path is passed on to the photo-and-form save.
            savePhotosAndSaveForm(sign, null);
        } else if (request == 435 && result == Activity.RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(result, data);
            // A scanned value that fails validation for the focused field leaves the field
            // unchanged and shows a toast.
            if (!updateFieldWithScanValue(scanResult.getContents())) {
                Toast.makeText(parentActivity, getString(R.string.form_field_incorrect_scan_value), Toast.LENGTH_SHORT).show();
            }
        } else if (request == 501 && result == Activity.RESULT_OK) {
            // A missing extra resets the dependent form id to 0.
            dependentFormDataId = data.getIntExtra("sfa_new_form_result_data_id", 0);
        } else if (request == 601) {
            Intent refreshIntent = parentActivity.getIntent();
            refreshIntent.putExtra("sfa_refresh_visit_list", true);
            parentActivity.setResult(Activity.RESULT_CANCELED, refreshIntent);
            finishParent(true);
        }
    }

    /**
     * If several fields carry the customer-exchange close action, the last one found is returned.
     */
    private SimpleFormItem getSubstituteClientField() {
        SimpleFormItem field = null;
        for (FormTab tab : formContent) {
            for (TabGroup group : tab.getGroups()) {
                for (GroupTable table : group.getGroupTables()) {
                    for (TableRowContainer row : table.getTableRows()) {
                        for (SimpleFormItem item : row.getRowFields()) {
                            if (item.getDependantFieldsList() != null) {
                                for (SfiDependency dip : item.getDependantFieldsList()) {
                                    if (dip.actionOnClose != null
                                            && dip.actionOnClose.equals("SelectCustomerExchangeNow()")) {
                                        field = item;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return field;
    }

    private SimpleFormItem getFocusedField() {
        SimpleFormItem field = null;
        // The index array is laid out as tab id, group index, table index, row index, field index
        // and field number. A pending scan target takes precedence over the focused field.
        int[] focImpArray = scannedFieldIds != null ? scannedFieldIds : focusedFieldIds;
        try {
            for (int i = 0; i < formContent.size(); i++) {
                FormTab tab = formContent.get(i);
                if (tab.getTabId() == focImpArray[0]) {
                    field = (SimpleFormItem) tab.getGroup(focImpArray[1]).getTable(focImpArray[2])
                            .getTableRows().get(focImpArray[3]).getRowFields().get(focImpArray[4]);
                    // The field at those indexes counts only if its field number equals the sixth
                    // entry. A stale path after a layout change yields null instead of the wrong
                    // field.
                    if (field.getFieldNum() != focImpArray[5]) {
                        field = null;
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "getFocusedField ex " + e.getMessage());
            field = null;
        }
        // The scan target is used once, so later lookups fall back to the focused field.
        scannedFieldIds = null; // not needed any more.
        return field;
    }

    /**
     * @return - true if value can be set or false if validation failed
     */
    private boolean updateFieldWithScanValue(String scanResult) {
        boolean valueSet = false;
        try {
            // A null field throws inside the try, so the method returns false and the caller shows
            // the incorrect-scan toast.
            SimpleFormItem field = getFocusedField();
            // if value in correct format then set new value and perform actions after scan.

            if (SimpleFormItem.validateValue(field.getType(), scanResult, field.getLen1())) {
                field.setVisibleValueInView(scanResult);
                doActionAfterScan(field);
                compareAndHighlightDifferenceForAllFormItem();
                valueSet = true;
            }
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "updateFieldWithScanValue ex " + e.getMessage());
        }
        return valueSet;
    }

    /**
     * This method is executed only after scanning QR or bar code. It executes the onRequest action of every
     * asset-from-QR dependency of the field.
     * 
     * @param field Form item to perform actions on
     */
    private void doActionAfterScan(SimpleFormItem field) {

        if (field.getDependantFieldsList() != null) {
            for (SfiDependency dep : field.getDependantFieldsList()) {
                // Only asset-from-QR dependencies that have an on-request action are run. Success
                // suppresses their on-focus action.
                if (dep.actionOnRequest != null && dep.isAssetFromQrAction()) {
                    SfiFunction function = SfiFunctionFactory.getFunction(field, dep, dep.actionOnRequest, getContext());
                    try {
                        String arg = SfiFunctionParser.getArgString(dep.actionOnRequest);
                        function.executeFunction(arg);
                        dep.cancelOnFocusAction = true;
                    } catch (AssetNotFoundException ane) {
                        Toast.makeText(parentActivity, ane.getMessageToShow(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Bpower2Logs.Companion.e(TAG, "doActionAfterScan ex " + e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void dialogButtonPressed(int request, int button) {
        // Only the positive button of dialog 999 copies the values; everything else is ignored.
        if (request == 999 && button == AlertDialog.BUTTON_POSITIVE) {
            // copy all values to save form
            copyAllFormValues();
        }
    }

    private int saveWppFormData() {
        List<TableDataContainer> list = new ArrayList<TableDataContainer>();

        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        ContentValues cv = new ContentValues();
        cv.put("WFW_ID_REP", repId);
        cv.put("WFW_ID_KLIENT", data.customerId);
        cv.put("WFW_ID_ETAP", getArguments().getString("wpp_elements_list_wpp_element_id"));
        cv.put("WFW_ID_FORM", data.formId);
        // A new or updated WPP header always gets status 0 and today's date.
        cv.put("WFW_ENUM_STATUS", 0);
        cv.put("WFW_DATA", df.format(new Date()));
        list.add(new TableDataContainer("WPP_FORM_WYNIK", "WFW_ID", null, cv, true));

        List<String> constantKeys = new ArrayList<String>();
        // WFP_NR is the constant key of each WPP position row.
        constantKeys.add("WFP_NR");

        List<ContentValues> cvs = prepareWppData();
        for (ContentValues cvs2 : cvs) {
            list.add(new TableDataContainer("WPP_FORM_WYNIK_POZ", "WFP_ID_WYNIK", constantKeys,
                    cvs2, false));
        }

        Cursor c = SFARuntime
                .getInstance()
                .getSfaDb()
                .getReadableDatabase()
                .rawQuery(
                        "select WFW_ID from WPP_FORM_WYNIK where WFW_ID_ETAP = ? and WFW_ID_FORM  = ? and WFW_ID_KLIENT = ? and WFW_ID_REP = ?",
                        new String[] { getArguments().getString("wpp_elements_list_wpp_element_id"),
                                String.valueOf(data.formId), String.valueOf(data.customerId), repId });

        Integer formId = null;
        int result = 0;
        // An existing result for this stage, form, customer and rep is updated in place; otherwise
        // a new one is inserted.
        if (c.moveToFirst()) {
            formId = c.getInt(0);
        }
        if (formId != null) {

            result = DatabaseUtils.getInstance().updateMultipleTablesWithRange(list, formId);
            if (result == 1 && signaturePath != null) {
                FormSignatureSaveTask.updateSignature(signaturePath, formId, 0, 12);
            }
        } else {
            List<Integer> newPk = new ArrayList<Integer>();
            // newPk receives the generated keys, and the first one identifies the new header row
            // for the signature.
            result = DatabaseUtils.getInstance().insertToMultipleTablesWithRange(list, newPk, "162");
            if (result == 1 && signaturePath != null) {
                FormSignatureSaveTask.saveNewSignature(signaturePath, 12, newPk.get(0), 0,
                        data.customerId);
            }
        }
        c.close();

        return result;
    }

    /**
     * Writes the journal entry without a comment.
     */
    private void saveDeactivationJournal(int value, int status) {
        saveDeactivationJournal(value, status, null);
    }

    private void saveDeactivationJournal(int value, int status, String comment) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dat = df.format(new Date());
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        ContentValues cv = new ContentValues();
        cv.put("FSZ_ID_WYNIK", value);
        cv.put("FSZ_ID_REP", repId);
        cv.put("FSZ_DATA_CZAS", dat);
        cv.put("FSZ_SLO_STATUS", status);
        cv.put("FSZ_SLO_POWOD", 0);
        // FSZ_UWAGI is left out entirely when there is no comment.
        if (comment != null) {
            cv.put("FSZ_UWAGI", comment);
        }
        DatabaseUtils.getInstance().saveToTableWithRange("166", "UI_FS_DZIENNIK",
                cv, "FSZ_ID");
    }

    private List<ContentValues> prepareWppData() {
        List<ContentValues> list = new ArrayList<ContentValues>();
        for (int i = 0; i < formContent.size(); i++) {
            FormTab tab = formContent.get(i);
            for (int ii = 0; ii < tab.getGroups().size(); ii++) {
                TabGroup printTg = tab.getGroups().get(ii);
                for (int i3 = 0; i3 < printTg.getGroupTables().size(); i3++) {
                    GroupTable printEt2 = printTg.getGroupTables().get(i3);
                    for (int i4 = 0; i4 < printEt2.getTableRows().size(); i4++) {
                        TableRowContainer printRc = printEt2.getTableRows().get(i4);
                        for (int i5 = 0; i5 < printRc.getRowFields().size(); i5++) {
                            SimpleFormItem printField = printRc.getRowFields().get(i5);
                            // Only fields the user changed or that received a default value become
                            // result rows.
                            if (!printField.isValueChanged() && !printField.isDefaultValueSet()) {
                                continue;
                            }

                            ContentValues cv = new ContentValues();
                            cv.put("WFP_NR", printField.getUipBdNr());
                            // Type 9 values beginning with a dot get a leading zero, so ".5" is
                            // stored as "0.5".
                            if (printField.getType() == 9 && printField.getValue().indexOf(".") == 0) {
                                cv.put("WFP_DEC", "0" + printField.getValue());

                            } else {
                                String value = printField.getValue();
                                // An empty text is stored as NULL in the type-specific column.
                                if (value != null && value.length() == 0) {
                                    value = null;
                                }
                                cv.put(FormUtils.getUiFormWynikTypeName(printField.getType(), "WFP"), value);
                            }
                            list.add(cv);
                        }
                    }
                }
            }
        }
        return list;
    }

    private boolean readWppFormData() {

        Cursor c = null;
        boolean result = false;

        try {
            String u = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
            c = SFARuntime
                    .getInstance()
                    .getSfaDb()
                    .getReadableDatabase()
                    .rawQuery(
                            "select * from WPP_FORM_WYNIK join WPP_FORM_WYNIK_POZ on WFW_ID = WFP_ID_WYNIK where WFW_ID_REP = ? and WFW_ID_KLIENT  = ? AND WFW_ID_ETAP = ? AND WFW_ID_FORM = ?",
                            new String[] {
                                    u,
                                    String.valueOf(data.customerId),
                                    getArguments().getString("wpp_elements_list_wpp_element_id"),
                                    String.valueOf(data.formId) });

            if (c.getCount() > 0) {
                Map<Integer, String> wppData = new HashMap<Integer, String>();
                String value = null;
                int uiBdNr = 0;
                while (c.moveToNext()) {
                    uiBdNr = c.getInt(c.getColumnIndex("WFP_NR"));
                    // Columns are tried in the order INT, DEC, DATE, TXT, SLO. The first one that
                    // is neither SQL NULL nor the literal text "null" wins.
                    if (!c.isNull(c.getColumnIndex("WFP_INT"))
                            && !c.getString(c.getColumnIndex("WFP_INT")).equalsIgnoreCase("null")) {
                        value = c.getString(c.getColumnIndex("WFP_INT"));
                    } else if (!c.isNull(c.getColumnIndex("WFP_DEC"))
                            && !c.getString(c.getColumnIndex("WFP_DEC")).equalsIgnoreCase("null")) {
                        // DEC is read as a double and turned back into text, so a stored 5 becomes
                        // "5.0".
                        value = "" + c.getDouble(c.getColumnIndex("WFP_DEC"));
                    } else if (!c.isNull(c.getColumnIndex("WFP_DATE"))
                            && !c.getString(c.getColumnIndex("WFP_DATE")).equalsIgnoreCase("null")) {
                        value = c.getString(c.getColumnIndex("WFP_DATE"));
                    } else if (!c.isNull(c.getColumnIndex("WFP_TXT"))
                            && !c.getString(c.getColumnIndex("WFP_TXT")).equalsIgnoreCase("null")) {
                        value = c.getString(c.getColumnIndex("WFP_TXT"));
                    } else if (!c.isNull(c.getColumnIndex("WFP_SLO"))
                            && !c.getString(c.getColumnIndex("WFP_SLO")).equalsIgnoreCase("null")) {
                        value = c.getString(c.getColumnIndex("WFP_SLO"));
                    } else {
                        // no value in any column: assign empty string
                        // (so later to have String object and not null)
                        value = "";
                    }
                    // If WFP_NR repeats, the later row overwrites the earlier one.
                    wppData.put(uiBdNr, value);
                }

                // uiData is rebuilt as table id, then row id, then field number, then value, with
                // every key as a string.
                uiData = new Hashtable<String, Hashtable>();

                for (int i = 0; i < formContent.size(); i++) {
                    FormTab tab = formContent.get(i);
                    for (int ii = 0; ii < tab.getGroups().size(); ii++) {
                        TabGroup printTg = tab.getGroups().get(ii);
                        for (int i3 = 0; i3 < printTg.getGroupTables().size(); i3++) {
                            GroupTable printEt = printTg.getGroupTables().get(i3);
                            String etStrId = "" + printEt.getTableId();
                            Hashtable etCntainer = uiData.get(etStrId);
                            if (etCntainer == null) {
                                etCntainer = new Hashtable();
                                uiData.put(etStrId, etCntainer);
                            }

                            for (int i4 = 0; i4 < printEt.getTableRows().size(); i4++) {
                                TableRowContainer printRc = printEt.getTableRows().get(i4);
                                String rcStrId = "" + printRc.getRowId();
                                Hashtable rowContainer = (Hashtable) etCntainer.get(rcStrId);
                                if (rowContainer == null) {
                                    rowContainer = new Hashtable();
                                    etCntainer.put(rcStrId, rowContainer);
                                }

                                for (int i5 = 0; i5 < printRc.getRowFields().size(); i5++) {
                                    SimpleFormItem printField = printRc.getRowFields().get(i5);

                                    value = wppData.get(printField.getUipBdNr());
                                    // Fields with no stored value keep their current value and get
                                    // no entry in the row map.
                                    if (value != null) {
                                        printField.setValue(value);
                                        rowContainer.put("" + printField.getFieldNum(), value);
                                    }
                                }
                            }
                        }
                    }
                }
                // True only when at least one result row exists. Any exception leaves it false.
                result = true;
            }

        } catch (Exception e) {
            Bpower2Logs.Companion.e("BuildNewFormTask", "readWppFormData exeception: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * @return limit label for the given WPP field or null if the field has no limit
     */
    private String getWppFieldLimit(String index) {

        String limitInfo = null;
        String exchangeElementId = getArguments().getString("wpp_elements_list_wpp_element_id");
        String min = null;
        String max = null;
        Cursor c = SFARuntime
                .getInstance()
                .getSfaDb()
                .getReadableDatabase()
                .rawQuery(
                        "select WEP_MIN, WEP_MAX from WPP_ETAP_POLE where WEP_NR = ? and WEP_ID_ETAP = ?",
                        new String[] { index, exchangeElementId });
        if (c.moveToFirst()) {
            min = c.getString(0);
            max = c.getString(1);
        }
        c.close();
        // No limit is shown when WEP_MIN is missing, SQL NULL or the text "null".
        if (min == null || min.equals("null")) {
            return limitInfo;
        }

        boolean single = false;
        try {
            // The single label is used only when both bounds parse as equal integers. For min "5"
            // and max "5" the label shows only 5. A parse failure, such as a null max or a
            // decimal, falls back to the two-bound label.
            single = Integer.parseInt(min) == Integer.parseInt(max);
        } catch (Exception e) {

        }
        String strValue = "";
        if (single) {
            strValue = SFARuntime.getInstance().getAppContext().getString(R.string.wpp_single_limit_label)
                    .replaceAll("\\[MIN\\]", min);
        } else {
            strValue = SFARuntime.getInstance().getAppContext().getString(R.string.wpp_double_limit_label)
                    .replaceAll("\\[MIN\\]", min).replaceAll("\\[MAX\\]", max);
        }

        limitInfo = strValue;

        return limitInfo;
    }

    private boolean saveSpecialFormData(String signaturePath) {
        // Temporary form data is removed before the final result is written.
        deleteTempFormData();

        // A zero reference means no visit exists yet. A visit is created first so that FSW_ID_REF
        // points at it.
        if (data.formReferenceId == 0) {
            CustomerVisit visit = new CustomerVisit(data.customerId, data.merchantId, visitDay);
            visit.addVisit(data.startDate);
            data.formReferenceId = visit.getVisitId();
        }

        List<TableDataContainer> list = new ArrayList<TableDataContainer>();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        int formSubtype = 1;
        // The subtype is 2 only for the form id held in the registry, and 1 otherwise. A missing
        // registry key reads as 0.
        int rotmName = SysRegistryUtils.getInstance().getRegistryValue("customer_assets_install_form_id", 0);
        if (data.formId == rotmName) {
            formSubtype = 2;
        }

        ContentValues cv = new ContentValues();
        cv.put("FSW_ENUM_TYP", formSubtype);
        cv.put("FSW_ENUM_REF", data.locationEnum);
        cv.put("FSW_ID_REF", data.formReferenceId);
        cv.put("FSW_ID_FORM", data.formId);
        cv.put("FSW_ENUM_STAN", 0);
        cv.put("FSW_DATA_CZAS", df.format(new Date()));
        list.add(new TableDataContainer("UI_FS_WYNIK", "FSW_ID", null, cv, true));

        List<String> constantKeys = new ArrayList<String>();
        // FSP_NR, FSP_KOLUMNA and FSP_WIERSZ are the constant keys of each special-form position
        // row.
        constantKeys.add("FSP_NR");
        constantKeys.add("FSP_KOLUMNA");
        constantKeys.add("FSP_WIERSZ");

        List<ContentValues> cvs = prepareSpecialFormData(formContent);
        for (ContentValues cvs2 : cvs) {
            list.add(new TableDataContainer("UI_FS_WYNIK_POZ", "FSP_ID_WYNIK",
                    constantKeys, cvs2, false));
        }

        // The cursor is first moved only after the insert below has returned, and it is read only
        // when that insert succeeded.
        Cursor c = SFARuntime
                .getInstance()
                .getSfaDb()
                .getReadableDatabase()
                .rawQuery(
                        "select FSW_ID from UI_FS_WYNIK where FSW_ID_REF = ? and FSW_ID_FORM  = ? and FSW_ENUM_TYP = ?",
                        new String[] { String.valueOf(data.formReferenceId), String.valueOf(data.formId),
                                String.valueOf(formSubtype) });

        int result = DatabaseUtils.getInstance().insertLocallyWithoutRange(list, 0);

        if (result == 1) {

            Integer formId = null;

            if (c.moveToFirst()) {
                formId = c.getInt(0);
            }

            // With a matching result row, the signature is stored as a DANE_TRANS_BLOB row of type
            // 11 with reference 0. Without one, a journal entry is written and the signature goes
            // through FormSignatureSaveTask.
            if (formId != null && formId != 0) {
                if (signaturePath != null) {
                    DaneTransBlob dTrans = new DaneTransBlob(signaturePath, ".pdf");
                    dTrans.setReferenceId(0);
                    dTrans.setEnumType(11);
                    dTrans.setCustomerId(data.customerId);
                    String[] arr = DaneTransBlob.getFilePathParts(signaturePath);
                    dTrans.setDirectoryName(arr[0]);
                    dTrans.setFileName(arr[1]);
                    ContentValues photoCv = dTrans.prepareValuesForInsert();
                    photoCv.put("DTB_ID", 0);
                    TableDataContainer tdc = new TableDataContainer("DANE_TRANS_BLOB",
                            "DTB_ID", null, photoCv, true);
                    List<TableDataContainer> photoList = new ArrayList<TableDataContainer>();
                    photoList.add(tdc);
                    DatabaseUtils.getInstance().insertLocallyWithoutRange(photoList, 0);
                    // The field keeps the signature path only when a signature was actually
                    // stored.
                    this.signaturePath = signaturePath;
                }

            } else {
                saveDeactivationJournal(0, 11051);
                if (signaturePath != null) {
                    FormSignatureSaveTask.saveNewSignature(signaturePath, 11, 0, 0,
                            data.customerId);
                    this.signaturePath = signaturePath;
                }
            }
            c.close();
        }
        return result == 1;
    }

}
