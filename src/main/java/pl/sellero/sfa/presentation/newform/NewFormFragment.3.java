package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Parcelable;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.sellero.sfa.OnFinishCloseFormListener;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.exceptions.PhotoSavingException;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormSignatureSaveTask;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Form screen that loads form values, asks whether to save on close, and on a successful save
 * links the saved rows to their result record before returning a result to the parent activity.
 */
public class NewFormFragment extends BaseSupportFragment implements DialogFactoryListener, NewFormDataTask.FormDataTaskListener {

    private static final String TAG;

    private int mode = 0;    // mode - dodawanie, edycja

    private int tableColumnWidth = 0;

    Hashtable<String, Hashtable> uiData = null;

    private List<MoreColumnsIndicator> columnsIndicatorSet;

    protected ProgressDialog progressDialog;

    private Vector<FormTab> formContent;
    private NewFormData data;
    private SimpleFormItem notEditedMandatoryField = null;

    private boolean noEditAllowed;

    private int uiId = 0;
    private Activity parentActivity = null;

    private String signaturePath = null;

    private Hashtable<String, Hashtable> formsData;
    private Hashtable<String, Hashtable> previousVisitData;
    private int dependentFormDataId = 0;

    private boolean closeFormAfterSave = true;

    private Map<String, Parcelable> resultArgs = new HashMap<>();

    private int formId = -1;
    private PerformanceTrace closeTrace;

    private boolean photoSavingException = false;

    @Override
    public void showProgress() {
        // Any dialog still showing is closed first, so a second call never leaves an earlier
        // dialog on screen with no reference to it.
        dismissProgress();

        progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
    }

    @Override
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Bpower2Logs.Companion.i(TAG, "onConfigurationChanged");

        Display display = parentActivity.getWindowManager().getDefaultDisplay();

        // An indicator is hidden when all of its columns fit the display width and shown
        // otherwise. For example, 4 columns of 200 px need 800 px, so on a 1080 px wide display
        // the indicator is hidden.
        for (int i=0;i<columnsIndicatorSet.size();i++) {
            if ((columnsIndicatorSet.get(i).numberOfColumns * tableColumnWidth) <= display.getWidth())
                columnsIndicatorSet.get(i).getIndicator().setVisibility(View.INVISIBLE);
            else
                columnsIndicatorSet.get(i).getIndicator().setVisibility(View.VISIBLE);
        }
    }

    public void closeForm() {
        closeForm(null);
    }

    public void closeForm(OnFinishCloseFormListener listener) {
        Map traceProperties = new HashMap<>();
        traceProperties.put("PMT_NUM1", formId);
        closeTrace = SfaPerformanceMonitor.getInstance().getTrace(Traces.VISIT_FORM_CLOSE_UIF, traceProperties, true);
        // The trace is finished on the cancel path here, and in onDestroy if the screen goes away
        // while it is still open.
        closeTrace.start();

        if (executeBeforeCloseDependencyAction()) {
            // try to notify field with focus that it lost focus - it will update values
            try {
                SimpleFormItem focusedField = getFocusedField();
                if( focusedField != null ){
                    focusedField.doOnFocusLostAction();
                }
            }
            catch (Exception e) {
            }

            int anamnezaFormId;    // id uslugi - identyfikatora formularza anamnezy

            // The "uif" registry key is read first and the "uin" key only when that gives 0. 0
            // means neither key yields an id, and a read error is also treated as 0.
            try {
                anamnezaFormId = SysRegistryUtils.getInstance().getRegistryValue("visit_block_work_emergency_uif_id", 0);
            } catch (Exception e) {
                anamnezaFormId = 0;
            }

            if (anamnezaFormId == 0) {
                try {
                    anamnezaFormId = SysRegistryUtils.getInstance().getRegistryValue("visit_block_work_emergency_uin_id", 0);
                } catch (Exception e) {
                    anamnezaFormId = 0;
                }
            }

            BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - closeForm");

            // Branch order matters. An editable form with the emergency id always asks to save.
            // Other editable forms ask only when data changed or a default value was filled in.
            // Read-only or unchanged forms close without saving.
            if (data.formId == anamnezaFormId && !noEditAllowed) {
                showSaveQuestionDialog(listener, true);
            } else if (!noEditAllowed && isDataChanged(false, false) == 1){
                showSaveQuestionDialog(listener, false);
            } else if (!noEditAllowed && checkIsDefaultValueSet()){
                showSaveQuestionDialog(listener, false, getString(R.string.save_form_with_default_values));
            } else{
                closeScreen(false);
                markActionAsFinish(listener);
            }
        } else {
            closeTrace.finish(false);
            markActionAsFinish(listener);
        }
    }

    private void markActionAsFinish(OnFinishCloseFormListener listener){
        if (listener == null){
            return;
        }

        listener.finish();
    }

    @Override
    public void onDestroy() {
        Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "Destroying " + this.getClass().getSimpleName() + ", closeTrace: " + (closeTrace != null));

        // Finishes a close trace still open when the fragment is destroyed, e.g. when the save
        // dialog was left open.
        if (closeTrace != null) {
            Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "Finishing trace " + closeTrace.getName());
            closeTrace.finish(false);
        }

        super.onDestroy();
    }

    /**
     * Returns true if any field on any tab, group, table or row got its default value in
     * setFieldValue.
     */
    private boolean checkIsDefaultValueSet(){
        boolean isDefaultValueSet = false;
        for (FormTab currentTab : formContent) {
            for (TabGroup currentGroup : currentTab.getGroups()){
                for (GroupTable currentGroupTable : currentGroup.getGroupTables()){
                    for (TableRowContainer currentTableRow : currentGroupTable.getTableRows()){
                        for (SimpleFormItem rowField : currentTableRow.getRowFields()){
                            if (rowField.isDefaultValueSet()){
                                isDefaultValueSet = true;
                            }
                        }
                    }
                }
            }
        }
        return isDefaultValueSet;
    }

    @Override
    public void closeScreen(boolean saved) {
        if (saved) {
            if (executeActionsAfterDataSaved()) {
                closeScreenWithSuccess(uiId);
            }
        } else {
            // On cancel, temporary form data and all rows tied to dependentFormDataId are removed
            // before the screen finishes.
            parentActivity.setResult(Activity.RESULT_CANCELED);
            deleteTempFormData();
            deleteDependantFormData(dependentFormDataId);
            finishScreen(false);
        }
    }

    private void finishScreen(boolean saved) {
        // Editable forms always go through the exit messages. Read-only forms close the parent
        // only when closeFormAfterSave is set.
        if (!noEditAllowed) {
            showSfaMessagesOnExit(saved);
        } else {
            if (closeFormAfterSave) {
                finishParent(saved);
            }

        }
    }

    private void closeScreenWithSuccess(int newDataId, String pdfReport, int savedPdfBlobId) {
        Intent intent = parentActivity.getIntent();
        if (mode == 2){

            // A special form id of 0 means there is no result record yet. A new id is then taken
            // from the UI_FS_WYNIK range, and the PDF blob is pointed at it.
            int specialFormDataId = getSpecialFormDataId();
            boolean isPointingToExistingRecord = (specialFormDataId != 0);
            if (!isPointingToExistingRecord) {
                // new special form result
                specialFormDataId = DatabaseUtils.getInstance().increaseRange("165", "UI_FS_WYNIK");
                updatePdfReference(specialFormDataId, savedPdfBlobId);
            }

            boolean isSpecialFormSaved = updateSpecialFormDataReference(specialFormDataId, isPointingToExistingRecord);
            // Temporary data is deleted and uiId is updated even when the save fails.
            deleteTempFormData();

            uiId = specialFormDataId;

            // On failure the screen stays open and no result is set on the activity.
            if (!isSpecialFormSaved){
                Toast.makeText(parentActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
                return;
            }

            if (pdfReport != null) {
                intent.putExtra("sfa_form_list_fragment_show_visit_report_pdf", pdfReport);
            }
        }

        if (newDataId != 0) {
            intent.putExtra("sfa_new_form_result_data_id", newDataId);
        }

        for (Map.Entry<String, Parcelable> entry : resultArgs.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        parentActivity.setResult(Activity.RESULT_OK, intent);
        finishScreen(true);
    }

    private void updatePdfReference(int newDataId, int savedPdfBlobId) {
        // Nothing is linked when either id is 0, i.e. no record or no saved PDF.
        if (newDataId == 0 || savedPdfBlobId == 0) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("DTB_ID_OBIEKT1", newDataId);
        DatabaseUtils.getInstance().updateRow("DANE_TRANS_BLOB", values,"DTB_ID", savedPdfBlobId);
    }

    private void closeScreenWithSuccess(int newDataId) {
        closeScreenWithSuccess(newDataId, null, 0);
    }

    private boolean updateSpecialFormDataReference(int specialFormDataId, boolean isPointingToExistingRecord){
        // Every update below runs in one transaction. It is committed only when each step that
        // sets the success flag succeeds. Otherwise endTransaction rolls all of them back.
        SQLiteDatabase writableDatabase = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
        writableDatabase.beginTransaction(); // transaction for user interface form

        boolean uiFsWynikSuccess = true;
        ContentValues values = new ContentValues();
        // For a new record, rows stored under key "0" are moved to the new id. For an existing
        // record, only the timestamp is updated.
        if (!isPointingToExistingRecord){
            values.put("FSW_ID", specialFormDataId);
            uiFsWynikSuccess = DatabaseUtils.getInstance().updateLocallyInsertForSync("UI_FS_WYNIK", values, "FSW_ID", "0", false);
        } else {
            values.put("FSW_DATA_CZAS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            uiFsWynikSuccess = DatabaseUtils.getInstance().updateRow("UI_FS_WYNIK", values,"FSW_ID", specialFormDataId);
        }

        boolean uiFsWynikPozSuccess;
        if (uiFsWynikSuccess) {
            // The existing positions are deleted first, so the rows moved from key "0" replace
            // them instead of adding to them.
            if (isPointingToExistingRecord){
                DatabaseUtils.getInstance().deleteAllRowsFromKey("UI_FS_WYNIK_POZ", new String[]{"FSP_ID_WYNIK"}, new String[]{specialFormDataId + ""}, true);
            }
            values.clear();
            values.put("FSP_ID_WYNIK", specialFormDataId);
            uiFsWynikPozSuccess = DatabaseUtils.getInstance().updateLocallyInsertForSync("UI_FS_WYNIK_POZ", values, "FSP_ID_WYNIK", "0", false);
        }
        else {
            uiFsWynikPozSuccess = false;
        }

        if (uiFsWynikPozSuccess) {
            int referencingEmergencyUifDziennikId = 0;
            values.clear();
            // Only the first journal row that has no result yet (FSZ_ID_WYNIK 0) is linked to this
            // record. The outcome of that update does not change the returned flag.
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query(
                    "UI_FS_DZIENNIK",
                    new String[]{"FSZ_ID"},
                    "FSZ_ID_WYNIK=?",
                    new String[]{"0"},
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                referencingEmergencyUifDziennikId = cursor.getInt(0);
                values.put("FSZ_ID_WYNIK", specialFormDataId);
                DatabaseUtils.getInstance().updateRow("UI_FS_DZIENNIK", values, "FSZ_ID", referencingEmergencyUifDziennikId);
            }
            cursor.close();
        }

        if (uiFsWynikPozSuccess && signaturePath != null){
            if (isPointingToExistingRecord){
                uiFsWynikPozSuccess = updateSignatureReference(specialFormDataId);
            }
            else {
                // For a new record, the signature blob stored under object id 0 is pointed at the
                // new record id.
                int signatureBlobId = FormSignatureSaveTask.getSignatureId(0, 0, 11);
                values.clear();
                values.put("DTB_ID_OBIEKT1", specialFormDataId);
                uiFsWynikPozSuccess = DatabaseUtils.getInstance().updateRow("DANE_TRANS_BLOB", values, "DTB_ID", signatureBlobId);
            }
        }

        if (uiFsWynikPozSuccess){
            writableDatabase.setTransactionSuccessful();
        }

        writableDatabase.endTransaction();
        return uiFsWynikPozSuccess;
    }

    private boolean updateSignatureReference(int specialFormDataId){
        boolean success = false;
        // Returns false when no signature blob exists for the record. Otherwise the row is deleted
        // and inserted again under the same id, and the signature file is moved into the day
        // folder.
        int signatureBlobId = FormSignatureSaveTask.getSignatureId(specialFormDataId, 0, 11);
        if (signatureBlobId != 0) {
            DatabaseUtils.getInstance().localDelete("DANE_TRANS_BLOB", new String[]{"DTB_ID"}, new String[]{signatureBlobId + ""});
            ContentValues values = new ContentValues();
            values.put("DTB_ID", signatureBlobId);
            // The stored file name is the day folder plus the blob id, matching the path the file
            // is moved to in transferSfaDataFile.
            values.put("DTB_PLIK_NAZWA", getCurrentDayDirectory() + signatureBlobId);
            values.put("DTB_NAZWA", signatureBlobId + ".jpg");
            values.put("DTB_ID_OBIEKT1", specialFormDataId);

            success = DatabaseUtils.getInstance().updateLocallyInsertForSync("DANE_TRANS_BLOB", values, "DTB_ID", "0", true);
            if (success) {
                success = transferSfaDataFile(signaturePath, signatureBlobId + "");
            }
        }
        return success;
    }

    private String getCurrentDayDirectory () {
        // With "yyy", SimpleDateFormat still prints the full year, so a four-digit year gives
        // eight digits followed by "/".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyMMdd");

        return dateFormat.format(new Date()) + "/";
    }

    private boolean transferSfaDataFile(String sourcePath, String destFileName) {
        File srcFile = new File(sourcePath);

        boolean transferSuccess = false;
        if (srcFile.exists()) {
            String storagePath = Environment.getExternalStorageDirectory() + "/SFA/pdata/" + getCurrentDayDirectory();
            File tmpDir = new File(storagePath);
            if (!tmpDir.isDirectory()) {  //utworzenie odpowiednich katalogow do skopiowania
                if ( tmpDir.mkdirs() == false) {
                    Bpower2Logs.Companion.i(TAG, "transferSfaDataFile directory creation error");
                    return transferSuccess;
                }
            }
            File dstFile = new File(storagePath + destFileName);
            // A file already at the destination is deleted first, so the rename can replace it.
            if (dstFile.exists()) {
                dstFile.delete();
            }
            // renameTo moves the file, so the source is gone after success. It returns false when
            // the move fails, for example across file systems.
            transferSuccess = srcFile.renameTo(dstFile);
        }
        else {
            Bpower2Logs.Companion.i(TAG, "transferSfaDataFile current file not found " + srcFile.getPath());
        }

        return transferSuccess;
    }

    private void deleteDependantFormData(int formDataId) {
        // Child rows are deleted before the UI_FS_WYNIK row itself.
        DatabaseUtils.getInstance().deleteAllRowsFromKey("UI_FS_DZIENNIK",
                new String[]{"FSZ_ID_WYNIK"},
                new String[]{formDataId + ""},
                false
        );
        DatabaseUtils.getInstance().deleteFormTable(formDataId + "", "DANE_TRANS_BLOB", "DTB_ID_OBIEKT1");
        DatabaseUtils.getInstance().deleteAllRowsFromKey("UI_FS_WYNIK_POZ",
                new String[]{"FSP_ID_WYNIK"},
                new String[]{formDataId + ""},
                false
        );
        DatabaseUtils.getInstance().deleteFormTable(formDataId + "", "UI_FS_WYNIK", "FSW_ID");
    }

    private boolean isMandatoryFieldCorrect( SimpleFormItem field ){

        Bpower2Logs.Companion.i(TAG, "isMandatoryFieldCorrect: " + field.getFieldName() + " :: " + field.getValue() + " :: "+ field.getCurrentPhoto() + " :: " + field.getType());

        View uiField = field.buildView( parentActivity );
        // Hidden, unbuilt or read-only fields pass the check. The exception is a visible read-only
        // field with a scan button and an empty value, which fails.
        if( uiField == null || uiField.getVisibility() != View.VISIBLE || !field.isEditable() ){
            if( isQrCodeField( uiField, field )) {
                return false;
            }
            else {
                return true;
            }
        }
        else if( !field.getValue().equals("") || field.getType() == 30 || field.getType() == 29) {
            // Types 29 and 30 also need a file path, even when a value is set.
            if (field.getCurrentFilePath().length() == 0 && (field.getType() == 30 || field.getType() == 29)) {
                return false;
            }
            // The value "0" on a field with more than one dictionary entry counts as nothing
            // selected.
            if ( field.getValue().equals("0") && field.getSloValues() != null && field.getSloValues().size() > 1){
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    private boolean isQrCodeField( View uiField, SimpleFormItem field ){
        return uiField != null && uiField.getVisibility() == View.VISIBLE && !field.isEditable() && field.isShowScanBtn() && field.getValue().equals("");
    }

    public boolean isDataChanged() {
        // 1 means changed. A failed check gives -1, so it counts as unchanged.
        return isDataChanged(false, false) == 1;
    }

    private int isDataChanged(boolean skipMandatoryCheck, boolean skipPresetValues) {
        int result = -1;
        try{
            result = isDataChanged(skipMandatoryCheck, false, skipPresetValues);
        } catch (PhotoSavingException e){
            //nie ma potrzeby obslugi
        }

        return result;
    }

    private int isDataChanged(boolean skipMandatoryCheck, boolean skipMandatoryMessage, boolean skipPresetValues) throws PhotoSavingException{
        int result = -1;
        DataChangedVerifier dataChangedVerifier = new DataChangedVerifier(skipMandatoryCheck, skipMandatoryMessage, skipPresetValues);
        try {
            // get() blocks the calling thread until the verifier task finishes.
            result = dataChangedVerifier.execute().get();
            // The verifier signals a photo saving problem through this flag. It is turned into an
            // exception that carries the result.
            if (photoSavingException){
                throw new PhotoSavingException(result);
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            Bpower2Logs.Companion.e(TAG, e.getMessage());
        }
        return result;
    }


    private static Hashtable<String, Hashtable> readInputData(String xmlInputData) {
        Bpower2Logs.Companion.i(TAG, "readInputData:" + xmlInputData);

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // reject DOCTYPE declarations so that no external entities are resolved
        try {
            // Parsers that do not support this feature throw. That is ignored, and parsing goes on
            // with entity expansion turned off.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
        }
        documentBuilderFactory.setExpandEntityReferences(false);
        Hashtable<String, Hashtable> inputData = new Hashtable<String, Hashtable>();
        try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            // getBytes uses the platform default charset.
            Document doc = builder.parse(new ByteArrayInputStream(xmlInputData.getBytes()));
            Element rootElement = doc.getDocumentElement();
            NodeList rootElementNodes = rootElement.getChildNodes();
            for (int i = 0; i < rootElementNodes.getLength(); i++) {
                Node item = rootElementNodes.item(i);
                // Builds nested maps, tab > group > table > row, each keyed by its "id" attribute.
                // A row maps field id to the field's first text node. A repeated id replaces the
                // earlier entry. A field with no text child is left out. Any error, such as a
                // missing "id", stops the parse and returns what was read so far.
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    //tabs
                    Hashtable<String, Hashtable> tabs = new Hashtable<String, Hashtable>();
                    inputData.put(item.getAttributes().getNamedItem("id").getNodeValue(), tabs);
                    NodeList itemNodes = item.getChildNodes();
                    for (int j = 0; j < itemNodes.getLength(); j++) {
                        Node subitem = itemNodes.item(j);
                        if (subitem.getNodeType() == Node.ELEMENT_NODE) {
                            //group
                            Hashtable<String, Hashtable> groups = new Hashtable<String, Hashtable>();
                            tabs.put(subitem.getAttributes().getNamedItem("id").getNodeValue(), groups);
                            NodeList sublevels = subitem.getChildNodes();
                            for (int k = 0; k < sublevels.getLength(); k++) {
                                Node subsubitem = sublevels.item(k);
                                if (subsubitem.getNodeType() == Node.ELEMENT_NODE) {
                                    //table
                                    Hashtable<String, Hashtable> tables = new Hashtable<String, Hashtable>();
                                    groups.put(subsubitem.getAttributes().getNamedItem("id").getNodeValue(), tables);
                                    NodeList sublevels2 = subsubitem.getChildNodes();
                                    for (int k2 = 0; k2 < sublevels2.getLength(); k2++) {
                                        Node subsubitem2 = sublevels2.item(k2);
                                        if (subsubitem2.getNodeType() == Node.ELEMENT_NODE) {
                                            //row
                                            Hashtable<String, String> rows = new Hashtable<String, String>();
                                            tables.put(subsubitem2.getAttributes().getNamedItem("id").getNodeValue(), rows);
                                            NodeList sublevels3 = subsubitem2.getChildNodes();
                                            for (int k3 = 0; k3 < sublevels3.getLength(); k3++) {
                                                Node subsubitem3 = sublevels3.item(k3);
                                                if (subsubitem3.getNodeType() == Node.ELEMENT_NODE) {
                                                    //field
                                                    NodeList sublevels4 = subsubitem3.getChildNodes();
                                                    for (int k4 = 0; k4 < sublevels4.getLength(); k4++) {
                                                        Node subsubitem4 = sublevels4.item(k4);
                                                        if (subsubitem4.getNodeType() == Node.TEXT_NODE) {
                                                            //value
                                                            rows.put(subsubitem3.getAttributes().getNamedItem("id").getNodeValue(), subsubitem4.getNodeValue());
                                                            Bpower2Logs.Companion.i(TAG, "set value:"+subsubitem3.getAttributes().getNamedItem("id").getNodeValue()+" -- "+subsubitem4.getNodeValue());
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Bpower2Logs.Companion.i(TAG, "readInputData error:" + e.getMessage());
        }
        return inputData;
    }


    private void setFieldValue(SimpleFormItem field, String currentTab, String currentTableUinId,
                               String currentTableId, String currentRowUinId, int currentFieldId) {
        String value = field.getValue();

        Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), new StringBuilder().append("check value for tab:")
                .append(currentTab)
                .append(" group:")
                .append(currentTableUinId)
                .append(" table:")
                .append(currentTableId)
                .append(" row:")
                .append(currentRowUinId)
                .append(" field:")
                .append(field.getFieldNum())
                .append(" defaultValue ")
                .append(field.getDefaultValue())
                .append(" uiData==null ")
                .append((uiData == null))
                .toString());

        String originalValue = field.getDefaultValue();
        try{
            if (uiData != null){
                // uiData is keyed only by table id and row id, without tab or group.
                Hashtable currentRowData = (Hashtable) ((uiData.get(currentTableId)).get(currentRowUinId));
                if (currentFieldId == 0){
                    // Field id 0 takes an entry of the row. Hashtable iteration order is not
                    // insertion order, so with several fields the entry picked is not fixed.
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) currentRowData.entrySet().iterator().next();
                    value = entry.getValue();
                } else {
                    value = (String) currentRowData.get(String.valueOf(currentFieldId));
                }
            } else {
                value = (String)(((Hashtable)(((Hashtable)(((Hashtable)(formsData.get(currentTab)).get(currentTableUinId))).get(currentTableId))).get(currentRowUinId))).get(String.valueOf(currentFieldId));
            }

            if (value == null) {
                // The default value is used only for a new record (currentFormValuesId 0) with no
                // uiData. It is also flagged, which later makes closeForm ask to save.
                if (data.currentFormValuesId == 0 && uiData == null && originalValue != null && originalValue.length() > 0){
                    value = originalValue;
                    field.setIsDefaultValueSet(true);
                } else {
                    value = "";
                }
            }
        }catch(Exception e){
            // A missing level in the lookup ends up here. Without a usable default, the field
            // keeps the value it already had.
            if (data.currentFormValuesId == 0 && uiData == null && originalValue != null && originalValue.length() > 0){
                value = originalValue;
                field.setIsDefaultValueSet(true);
            }
        }
        field.setValue(value);

        try{
            // The previous visit is looked up by getFieldNum, not currentFieldId. On any failure
            // the previous value is left unchanged.
            value = (String)(((Hashtable)(((Hashtable)(((Hashtable)(previousVisitData.get(currentTab)).get(currentTableUinId))).get(currentTableId))).get(currentRowUinId))).get(String.valueOf(field.getFieldNum()));
            field.setPrevVisitValue(value);
        }catch(Exception e){}
    }

    private boolean checkIfDataChanged(SimpleFormItem field, boolean currentCheckVal){
        boolean result = false;
        // Once an earlier field reported a change, the result stays true.
        if (currentCheckVal){
            result = true;
        } else if (field.isValueChanged()){
            result = true;
        }
        return result;
    }

    // moves the focus to the parent layout of the mandatory field that was not filled in
    private void setFocusOnMandatoryField() {
        if (notEditedMandatoryField != null) {
            View mandatoryTextView = notEditedMandatoryField.buildView(parentActivity);
            if (mandatoryTextView != null) {
                // A visible view that cannot take focus passes the request to its parent, which is
                // assumed to be a LinearLayout.
                if (mandatoryTextView.getVisibility() == View.VISIBLE && !mandatoryTextView.isFocusable()) {
                    ((LinearLayout) mandatoryTextView.getParent()).requestFocus();
                }
            }
        }
    }

}
