package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.OnFinishCloseFormListener;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.TableDataContainer;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.newforms.TableColumnContainer;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.exceptions.PhotoSavingException;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.SimpleSignatureScreen;
import pl.sellero.sfa.screens.TrippleButtonDlg;
import pl.sellero.sfa.system.DateNoTimeComparator;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import timber.log.Timber;

/**
 * Class managing the process of editing selected new format.
 */
public class NewFormFragment extends BaseSupportFragment implements
        DialogFactoryListener,
        NewFormDataTask.FormDataTaskListener {

    private static final String TAG = NewFormFragment.class.getSimpleName();

    private TabHost tabHost;

    private Vector<FormTab> formContent;
    private TabBuilder tabBuilder;
    private boolean isFromReportScreen;
    private int coachingDataRefId;
    private int coachingStatus;
    private int fsWynikId;
    private boolean disableDepActions;

    private int mode = 0;

    private SimpleFormItem notEditedMandatoryField = null;

    private int uiId = 0;

    private NewFormData data;

    private NewFormDataTask newFormDataTask = null;

    private Activity parentActivity = null;

    private boolean hasFloatingLabel = false;

    private boolean closeFormAfterSave = true;

    private int formId = -1;

    interface ActionAfterFormSave {
        void doAction();

        void onCancel();
    }

    private void showInfoMandatoryDialog(boolean isEmergancy) {

        String messageToShow = null;
        if (isEmergancy) {
            messageToShow = getString(R.string.message_emergency_form_filled_incorrectly);
        } else {
            // Outside emergencies nothing is shown when no mandatory field was recorded.
            if (notEditedMandatoryField == null) {
                return;
            }

            String message;
            // The " (*)" marker is stripped before the label is put into the message, e.g.
            // "Quantity (*)" becomes "Quantity" in place of [FIELD].
            String mandatoryField = notEditedMandatoryField.getLabel().replace(" (*)", "");
            Timber.d("Mandatory: %s", mandatoryField);
            message = getString(R.string.message_mandatory_field_empty).replace("[FIELD]", mandatoryField);
            messageToShow = message;
        }

        final Map<String, Integer> attributes = new HashMap<>();
        attributes.put("PMT_NUM1", formId);
        PerformanceTrace trace = SfaPerformanceMonitor.getInstance().getTrace(
                Traces.QUESTION_DIALOG, attributes, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(messageToShow).setCancelable(false).setPositiveButton(getString(R.string.button_ok_label), (di, i) -> {
            trace.finish(false);
            di.cancel();
                });
        AlertDialog alert = builder.create();
        alert.show();
        // The trace starts after the dialog is shown and is finished by the OK button.
        trace.start();

    }

    private void showSaveQuestionDialog(OnFinishCloseFormListener listener, final boolean closeFormAfterSave) {
        showSaveQuestionDialog(listener, closeFormAfterSave, getString(R.string.message_data_changed));
    }

    private void showSaveQuestionDialog(OnFinishCloseFormListener listener,
                                        final boolean closeFormAfterSave, String message) {
        showSaveQuestionDialog(listener, closeFormAfterSave, message, null);
    }

    /**
     * Shows the dialog with question for saving new form's data before
     * closing it.
     *
     * @param afterSave          action after form save
     */
    private void showSaveQuestionDialog(OnFinishCloseFormListener listener,
                                        final boolean closeFormAfterSave, String message,
                                        final ActionAfterFormSave afterSave) {
        final Map<String, Integer> attributes = new HashMap<>();
        attributes.put("PMT_NUM1", formId);
        final PerformanceTrace trace = SfaPerformanceMonitor.getInstance()
                .getTrace(Traces.QUESTION_DIALOG, attributes, true);
        if (mode == 3 && coachingStatus == 11306) {
            // Button 0 saves with the mandatory check, button 1 saves without it, and button 2
            // closes without saving.
            TrippleButtonDlg dlg = new TrippleButtonDlg(parentActivity, new String[]{
                    getString(R.string.coaching_btn_label),
                    getString(R.string.draft_btn_label),
                    getString(R.string.no_btn_label)
            }, parentActivity.getString(R.string.coaching_save_dialog_title), which -> {
                if (which == 0) {
                    trace.finish(false);
                    saveFormConfirmed(closeFormAfterSave, true, afterSave);
                } else if (which == 1) {
                    trace.finish(false);
                    saveFormConfirmed(closeFormAfterSave, false, afterSave);
                } else if (which == 2) {
                    trace.finish(false);
                    closeScreen(false);
                }
            });
            dlg.show();
            trace.start();
            // The listener is released right after the dialog is shown, not after the user picks a
            // button.
            markActionAsFinish(listener);
        } else {
            showStandardSaveQuestion(listener, closeFormAfterSave, message, afterSave);
        }
    }
    private void showStandardSaveQuestion(OnFinishCloseFormListener listener,
                                          final boolean closeFormAfterSave, String message,
                                          final ActionAfterFormSave afterSave) {
        final Map<String, Integer> attributes = new HashMap<>();
        attributes.put("PMT_NUM1", formId);
        final PerformanceTrace trace = SfaPerformanceMonitor.getInstance().getTrace(
                Traces.QUESTION_DIALOG, attributes, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(message).setCancelable(false).setPositiveButton(this.getString(R.string.button_yes_label), (di, i) -> {
            trace.finish(false);
            di.cancel();
            saveFormConfirmed(listener, closeFormAfterSave, true, afterSave);
                }).setNegativeButton(this.getString(R.string.button_no_label), (di, i) -> {
            trace.finish(false);
            di.cancel();
            markActionAsFinish(listener);
            // In mode 3 a caller-supplied afterSave gets onCancel instead of the screen being
            // closed; without afterSave the screen closes in every mode.
            if (mode == 3 && afterSave != null) {
                afterSave.onCancel();
            } else {
                closeScreen(false);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        trace.start();
    }

    /**
     * The flag is kept in the field; the call below passes false, which also selects the regular
     * mandatory message rather than the emergency one.
     */
    public boolean saveFormConfirmed(boolean closeFormAfterSave) {
        this.closeFormAfterSave = closeFormAfterSave;
        return saveFormConfirmed(false, true, null);
    }


    private boolean saveFormConfirmed(final boolean closeFormAfterSave, boolean checkMandatory, final ActionAfterFormSave afterSave) {
        return saveFormConfirmed(null, closeFormAfterSave, checkMandatory, afterSave);
    }

    /**
     * Saves new form, if all required fields are edited
     *
     * @param afterSave          action after form save
     * @param checkMandatory     if checking of mandatory fields is to be done
     */
    private boolean saveFormConfirmed(OnFinishCloseFormListener onFinishCloseFormListener,
                                      final boolean closeFormAfterSave, boolean checkMandatory,
                                      final ActionAfterFormSave afterSave) {
        // zadanie zostało już przekazane jako async task
        if (newFormDataTask != null) {
            markActionAsFinish(onFinishCloseFormListener);
            return false;
        }
        // The order matters: mandatory fields first, then the substitute-client check, then the
        // status change, and only then dependency actions and saving. Every early return calls
        // markActionAsFinish, so the listener hears back on every path.
        BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - saveFormConfirmed");
        // A result of -3 from isDataChanged is the case that leads to focusing the recorded
        // mandatory field and showing its message.
        if (checkMandatory && isDataChanged(false, true) == -3) {
            setFocusOnMandatoryField();
            showInfoMandatoryDialog(closeFormAfterSave);
            markActionAsFinish(onFinishCloseFormListener);
            return false;
        }

        if (checkSubstituteClient()){
            markActionAsFinish(onFinishCloseFormListener);
            return false;
        }

        // The status change runs only on the full save path (checkMandatory true); the draft
        // button in the three-button dialog passes false, so a draft keeps coaching status 11306
        // and skips the mandatory check.
        if (mode == 3 && coachingStatus == 11306 && checkMandatory) {

            // With a result id the status change is recorded through the deactivation journal;
            // without one only the in-memory status is set to 11301.
            if (fsWynikId != 0) {
                saveDeactivationJournal(fsWynikId, 11301);
            } else
                coachingStatus = 11301;
        }

        boolean saved = executeDependencyAndSaveForm(afterSave);
        markActionAsFinish(onFinishCloseFormListener);
        return saved;
    }

    private boolean savePhotos(ActionAfterFormSave afterSave) {
        boolean phoneSavedSuccessfully = false;
        int result;
        // The error code stays 100 unless a PhotoSavingException supplies another, so 101 can only
        // come from the exception.
        int errorCode = 100;
        try {
            BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - savePhotos");
            result = isDataChanged(true, true, false);
        } catch(PhotoSavingException pe){
            errorCode = pe.getErrorCode();
            result = -2;
        }
        // Code 101 gets its own alert; every other failure, whether the exception or a -2 returned
        // directly, shows the photo-failure dialog. True is returned only when neither happened.
        if(errorCode==101){
            showFailedSaveBinaryFileAlertDialog();
        } else {
            if (result == -2) {
                Timber.tag(TAG).e("PREPARING_DATA_FOR_SAVING_ERROR error code: " + errorCode);
                showPhotoSavingFailedDialog(errorCode, afterSave);
            } else {
                phoneSavedSuccessfully = true;
            }
        }
        return phoneSavedSuccessfully;
    }

    private void showFailedSaveBinaryFileAlertDialog() {
        new AlertDialog.Builder(parentActivity)
                .setMessage(getString(R.string.failed_save_binary_file_alert_dialog_text))
                .setPositiveButton(getString(R.string.button_ok_label),(dialog, id) -> dialog.cancel()
                ).show();
    }

    private void startSignatureScreen() {
        Timber.tag("DEBUG_TAG").d("Starting trace: %s Form id %s", Traces.SIGNATURE_SCREEN, formId);

        final Map<String, Integer> attributes = new HashMap<>();
        attributes.put("PMT_NUM1", formId);
        final PerformanceTrace trace = SfaPerformanceMonitor.getInstance().getTrace(
                "SIGNATURE_QUESTION_DIALOG", attributes, false);

        // The dialog is shown only while the activity is alive, and the signature screen starts
        // with request code 200 only if the fragment is still attached.
        if (parentActivity != null && !parentActivity.isFinishing()) {
            DialogFactory.getAlertDialog(
                    parentActivity,
                    getString(R.string.signature_obligatory_for_form_message),
                    1,
                    (dialog, which) -> {
                        trace.finish(false);
                        Intent intent = SimpleSignatureScreen.newInstance(parentActivity, true);
                        intent.putExtra("FORM_ID", formId);
                        if (isAdded())
                            startActivityForResult(intent, 200);
                    }
            ).show();
        }
        trace.start();
    }

    /////////// substitute client stuff - begin

    private boolean checkSubstituteClient() {
        // The substitute-client prompt applies only when the feature registry value is 1, the
        // customer's exchange field (field number from the registry, "902" by default) is null,
        // empty or "0", and the form id is in the comma-separated list. With a list "12,15" form
        // 15 matches but form 1 does not, because whole items are compared.
        if (SysRegistryUtils.getInstance().getRegistryValue("customer_exchange_enabled", 0) == 1){
            String sfaId = SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_exchange_sfaid_field_no","902");
            String val = CustomersList.getInstance().getCustomerFieldValue(String.valueOf(data.customerId),sfaId);
            if ((val == null || val.length()==0 || val.equals("0"))
                    && Arrays.asList(SysRegistryUtils.getInstance().getStringRegistryValue("customer_exchange_ui_form","").split(",")).contains(String.valueOf(data.formId))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                builder.setMessage(parentActivity.getString(R.string.choose_substitute_client)).setCancelable(false).setPositiveButton(parentActivity.getString(R.string.button_ok_label), (dialog, i) -> {
                    dialog.cancel();
                    Intent intent = new Intent(parentActivity, CustomerListActivity.class);
                    intent.putExtra("mode", 5);
                    intent.putExtra("forbiden_customer_id",String.valueOf(data.customerId));
                    // Returning true stops the save; the customer list is opened in mode 5 with
                    // request code 2 and the current customer excluded.
                    startActivityForResult(intent,2);
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        }
        return false;
    }
    /////////// substitute client stuff - end


    /**
     * setups newly created tab
     */
    private void setupTab(String tag, String label) {
        Timber.tag(TAG).d("setupTab:" + tag + " - " + label);
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);

        spec.setIndicator(label);
        // Every tab uses the same tabBuilder to create its content.
        spec.setContent(tabBuilder);
        tabHost.addTab(spec);
    }

    private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.customized_tabs_layout, null);
        TextView tv = (TextView) view.findViewById(android.R.id.title);
        tv.setText(text);
        return view;
    }

    /*******************************************************************************************************
     *
     * 			DATABASE OPERATIONS
     *
     *******************************************************************************************************/

    private static Hashtable<String, Hashtable> readProdinfoData(int idProdInfo) {
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                "select PIF_WARTOSC from PRODINFO_FORM where PIF_ID = ?",
                new String[]{String.valueOf(idProdInfo)}
        );
        Hashtable<String, Hashtable> res = new Hashtable<String, Hashtable>();
        // An empty table is returned when no row matches the id.
        if (cursor.moveToFirst()) {
            res = readInputData(cursor.getString(0));
        }
        cursor.close();
        return res;
    }

    public static int getPreviousVisitId(String clientId, int currentVisitId) {
        int wizId = 0;
        SFAPersistence sfaPers = SFARuntime.getInstance().getSfaPersistence();
        String[] params = {clientId, sfaPers.getRepId(false), ""};
        String sQuery = "select WIZ_ID from WIZYTA where WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? ";
        // The third parameter is filled in either branch. With a current visit the cutoff is that
        // visit's day; otherwise it is today as yyyy-MM-dd, and only strictly earlier days
        // qualify.
        if (currentVisitId != 0) {
            sQuery += " and WIZ_DZIEN < (select WIZ_DZIEN from WIZYTA where WIZ_ID = ?)";
            params[2] = "" + currentVisitId;
        } else {
            sQuery += " and WIZ_DZIEN < ?";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            params[2] = sdf.format(new Date());
        }
        // Descending order makes the first row the latest earlier visit; 0 is returned when there
        // is none.
        sQuery += " order by WIZ_DZIEN desc";
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sQuery, params);
        if (cursor.moveToFirst()) {
            wizId = cursor.getInt(0);
        }
        cursor.close();
        return wizId;
    }

    private String getCoachingDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String coachingDate = "";
        // Without a reference id the coaching date is today.
        if (coachingDataRefId == 0) {
            coachingDate = sdf.format(new Date());
        } else {
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "select ADZ_DATA from AUDYT_DZIEN where ADZ_ID = ?",
                    new String[]{"" + coachingDataRefId}
            );
            if (cursor.moveToFirst()) {
                coachingDate = cursor.getString(0);
            }
            cursor.close();
            try {
                // For status 11306 a stored date earlier than today is replaced by today. Any
                // failure to parse, including when no row was found, also yields today.
                if (coachingStatus == 11306
                        && DateNoTimeComparator.compare(new Date(), sdf.parse(coachingDate)) > 0
                ) {
                    coachingDate = sdf.format(new Date());
                }
            } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG, "getCoachingDate ex "+e.getMessage());
                coachingDate = sdf.format(new Date());
            }
        }
        return coachingDate;
    }

    private String getCoachingType() {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "select ADZ_SLO_TYP from AUDYT_DZIEN where ADZ_ID = ?",
                new String[]{"" + coachingDataRefId}
        );
        // "0" is returned when no row matches the reference id.
        String coachingType = "0";
        if (cursor.moveToFirst()) {
            coachingType = cursor.getString(0);
        }
        cursor.close();
        return coachingType;
    }

    private void setDependancyMapForTableField(Map<Integer, Map<Integer, List<SimpleFormItem>>> dependantFieldsTableMap, SimpleFormItem tableFormItem){
        List<SfiDependency> dependencyFieldsList = tableFormItem.getDependantFieldsList();
        if (dependencyFieldsList != null) {
            // Fills the same row -> dependent field -> items map as readDependentFieldsData, but
            // adds the table item itself for each of its dependencies.
            for (SfiDependency dependencyData : dependencyFieldsList) {
                // stworzenie mapy pol ktore sa zaleznymi
                // mapa <wiersz,mapa<kolumna,lista_pol_zaleznych_od_pola_z_tabeli>>
                Map<Integer, List<SimpleFormItem>> columnTableLinkMap = dependantFieldsTableMap.get(dependencyData.rowId);
                if (columnTableLinkMap == null) {
                    columnTableLinkMap = new HashMap<>();
                    dependantFieldsTableMap.put(dependencyData.rowId, columnTableLinkMap);
                }
                List<SimpleFormItem> dependencyTableItemList = columnTableLinkMap.get(dependencyData.dependentFieldId);
                if (dependencyTableItemList == null) {
                    dependencyTableItemList = new ArrayList<>();
                    columnTableLinkMap.put(dependencyData.dependentFieldId,dependencyTableItemList);
                }
                dependencyTableItemList.add(tableFormItem);
            }
        }
    }

    private List<SfiDependency> readBusinessDependancy(int formId) {
        List<SfiDependency> dependencyList = new ArrayList<>();
        // With dependency actions disabled the result is always empty.
        if (!disableDepActions) {
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                    "select * from UI_ZALEZNOSC WHERE UZL_ID_OBIEKT1 = ? AND UZL_ENUM_TYP = 1 AND " +
                            "UZL_ENUM_OBIEKT1 = 1",
                    new String[]{String.valueOf(formId)}
            );
            while (cursor.moveToNext()) {
                SfiDependency actionData = new SfiDependency();
                actionData.actionOnOpen = cursor.getString(cursor.getColumnIndex("UZL_WARUNEK"));
                // Rows read here carry only the condition; their dependent field id is always 0.
                actionData.dependentFieldId = 0;
                dependencyList.add(actionData);
            }
            cursor.close();
        }
        return dependencyList;
    }

    private List<SfiDependency> readDependentFieldsData(Map<Integer, Map<Integer, List<SimpleFormItem>>> dependencyMap, final SimpleFormItem formField, Integer tableRowNumber, Integer tableColumnNumber, int enumDependencyType) {
        List<SfiDependency> dependencyList = new ArrayList<>();
        if (!disableDepActions) {
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                    "select * from UI_ZALEZNOSC WHERE UZL_ID_OBIEKT1 = ? AND UZL_ID_POLE1 = ? AND UZL_WIERSZ1 = ? AND " +
                            " UZL_KOLUMNA1 = ?AND UZL_ENUM_TYP = ? AND UZL_ENUM_OBIEKT1 = 3 and UZL_AKTYW = 1 order by UZL_SORT",
                    new String[]{String.valueOf(data.formId),
                            String.valueOf(formField.getFieldNum()),
                            String.valueOf(tableRowNumber),
                            String.valueOf(tableColumnNumber),
                            String.valueOf(enumDependencyType)}
            );
            while (cursor.moveToNext()) {
                SfiDependency actionData = new SfiDependency();
                actionData.dependentFormId = cursor.getString(cursor.getColumnIndex("UZL_ID_OBIEKT2"));
                actionData.rowId = cursor.getInt(cursor.getColumnIndex("UZL_WIERSZ2"));
                actionData.columnId = cursor.getInt(cursor.getColumnIndex("UZL_KOLUMNA2"));
                // The target is the column when it is non-zero, otherwise the field: column 3
                // gives 3, while column 0 with field 17 gives 17.
                actionData.dependentFieldId = actionData.columnId;
                if (actionData.dependentFieldId == 0) {
                    actionData.dependentFieldId = cursor.getInt(cursor.getColumnIndex("UZL_ID_POLE2"));
                }
                actionData.actionOnOpen = cursor.getString(cursor.getColumnIndex("UZL_WARUNEK"));
                Bpower2Logs.Companion.i(TAG, "UI_ZALEZNOSC actionOnOpen "+actionData.actionOnOpen);
                // Any condition containing "previousvalue" in any letter case turns the floating
                // label on; nothing here turns it off again.
                if (actionData.actionOnOpen.toLowerCase().contains("previousvalue")) {
                    hasFloatingLabel = true;
                }
                actionData.isTheSameForm = cursor.getInt(cursor.getColumnIndex("UZL_ID_OBIEKT1")) == cursor.getInt(cursor.getColumnIndex("UZL_ID_OBIEKT2"));
                actionData.dependatFieldFormType = cursor.getInt(cursor.getColumnIndex("UZL_ENUM_OBIEKT2"));
                actionData.uiId = this.uiId;

                // stworzenie mapy pol ktore sa zaleznymi
                Map<Integer, List<SimpleFormItem>> map = dependencyMap.get(actionData.rowId);
                if (map == null) {
                    map = new HashMap<>();
                    dependencyMap.put(actionData.rowId, map);
                }
                List<SimpleFormItem> list = map.get(actionData.dependentFieldId);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(formField);
                map.put(actionData.dependentFieldId, list);

                dependencyList.add(actionData);
            }
            cursor.close();
        }
        return dependencyList;
    }

    private List<ContentValues> prepareUiFormData() {
        List<ContentValues> res = new ArrayList<ContentValues>();
        for (int iForm = 0; iForm < formContent.size(); iForm++) {
            FormTab tab = formContent.get(iForm);
            for (int iGroup = 0; iGroup < tab.getGroups().size(); iGroup++) {
                TabGroup group = (TabGroup) tab.getGroups().get(iGroup);
                for (int iTable = 0; iTable < group.getGroupTables().size(); iTable++) {
                    GroupTable table = (GroupTable) group.getGroupTables().get(iTable);
                    for (int iRow = 0; iRow < table.getTableRows().size(); iRow++) {
                        TableRowContainer row = (TableRowContainer) table.getTableRows().get(iRow);
                        for (int iField = 0; iField < row.getRowFields().size(); iField++) {
                            SimpleFormItem field = (SimpleFormItem) row.getRowFields().get(iField);
                            // From the report screen every field is written, not only changed or
                            // defaulted ones.
                            if (field.isValueChanged() || field.isDefaultValueSet() || isFromReportScreen) {    //Dodać obsługę wartości DEF
                                ContentValues cv = new ContentValues();
                                cv.put("UFP_ID_TABELA", String.valueOf(table.getTableId()));
                                cv.put("UFP_ID_POLE", String.valueOf(field.getFieldNum()));
                                // Type 1 tables store the row with column "0"; other tables pair
                                // the field at index iField with column iField, so row fields must
                                // line up with the table's columns.
                                if (table.getType() == 1) {
                                    cv.put("UFP_WIERSZ", row.getRowId());
                                    cv.put("UFP_KOLUMNA", "0");
                                } else {
                                    TableColumnContainer column = (TableColumnContainer) table.getTableColumns().get(iField);
                                    cv.put("UFP_WIERSZ", row.getRowId());
                                    cv.put("UFP_KOLUMNA", column.getColumnId());
                                }
                                // For field type 9 a value starting with "." gets a leading zero,
                                // e.g. ".5" is stored as "0.5" in UFP_DEC.
                                if (field.getType() == 9 && field.getValue() != null && field.getValue().indexOf(".") == 0) {
                                    cv.put("UFP_DEC", "0" + field.getValue());
                                } else {
                                    String val = field.getValue();
                                    // An empty value is written as null rather than as an empty
                                    // string.
                                    if (val != null && val.length() == 0) {
                                        val = null;
                                    }
                                    cv.put(FormUtils.getUiFormWynikTypeName(field.getType(), "UFP"), val);
                                }
                                res.add(cv);
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    public List<TableDataContainer> prepareTableData() {
        List<TableDataContainer> res = new ArrayList<TableDataContainer>();
        // The UI_FORM_WYNIK header row is added first, and only for subforms or forms with a
        // reference id; position rows follow, keyed by table, field, column and row.
        if (data.isSubform || data.formReferenceId != 0) {
            ContentValues cvUiFormWynik = FormUtils.prepareTableContentValues(data);
            List<String> referenceFieldNames = null;
            res.add(new TableDataContainer("UI_FORM_WYNIK", "UFW_ID", referenceFieldNames, cvUiFormWynik, true));
        }
        List<String> referenceFieldNames = new ArrayList<String>();
        referenceFieldNames.add("UFP_ID_TABELA");
        referenceFieldNames.add("UFP_ID_POLE");
        referenceFieldNames.add("UFP_KOLUMNA");
        referenceFieldNames.add("UFP_WIERSZ");
        List<ContentValues> cvUiFormWynikPoz = prepareUiFormData();
        for (ContentValues val : cvUiFormWynikPoz) {
            res.add(new TableDataContainer("UI_FORM_WYNIK_POZ", "UFP_ID_WYNIK", referenceFieldNames, val, false));
        }
        return res;
    }

    private boolean executeDependencyAndSaveForm(final ActionAfterFormSave afterSave) {
        // On-close dependency actions must succeed before the signature check and saving are
        // attempted.
        if (!executeOnCloseDependencyAction(afterSave)) {
            return false;
        }
        return checkSignatureAndSaveForm(afterSave);
    }
    private boolean savePhotosAndSaveForm(String message, ActionAfterFormSave afterSave) {
        // True means the background save was started, not that it has finished.
        if(!savePhotos(afterSave)) {
            return false;
        }
        startNewFormDataTask(message, afterSave);
        return true;
    }

}
