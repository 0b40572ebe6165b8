package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.View;
import android.widget.TextView;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import org.xmlpull.v1.XmlSerializer;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DaneTransBlob;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.PdfReportPojo;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.newforms.TableColumnContainer;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.functions.CompareAndHighlightDifference;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.ReportNotGeneratedException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Displays form based on given data.
 */
public class NewFormFragment extends BaseSupportFragment implements DialogFactoryListener,
        NewFormDataTask.FormDataTaskListener {

    private static final String TAG;

    /**
     * Is a field with mandatory flag set, but not filled if saved.
     */
    private SimpleFormItem notEditedMandatoryField = null;

    /**
     * 0 means there is no reference id for saved PDF blobs.
     */
    private int uiId = 0;

    private NewFormData data;

    /**
     * The structured form content elements, once parsed.
     */
    private Vector<FormTab> formContent;

    /**
     * Keyed by the ids of tabs that were already created.
     */
    private Hashtable<String, Boolean> wasTabCreatedData;

    private View fragmentView = null;

    private Activity parentActivity = null;

    /**
     * Function interface for performing various traversals over the underlying form structure.
     */
    interface NewFormFunction {
        void performFunctionOnField(SimpleFormItem item);
    }

    /**
     * Ids of recently focused fields.
     */
    private int[] focusedFieldIds = null;

    /**
     * Form id.
     */
    private int formId = -1;

    /**
     * Set when preparing a field's data for saving failed.
     */
    private boolean photoSavingException = false;

    private boolean addPdfToRepo(PdfReportPojo pojo, String objectId) {
        int repoId = getRepoId(pojo);
        boolean saved = false;
        // A repoId of 0 means no REPOZYTORIUM row matched, and nothing is inserted.
        if (repoId != 0) {
            ContentValues values = new ContentValues();
            values.put("RTL_ID_REPO", repoId);
            values.put("RTL_ID_AUTOR", SFARuntime.getInstance().getSfaPersistence().getRepId(false));
            values.put("RTL_ENUM_TYP", pojo.repoElType);
            values.put("RTL_WERSJA", 1);
            values.put("RTL_NAZWA", pojo.repoElName);
            values.put("RTL_OPIS", pojo.repoElDescription);
            values.put("RTL_SLO_RODZAJ", pojo.repoElDictionary);
            values.put("RTL_SORT", 1);
            values.put("RTL_AKTYW", 1);
            values.put("RTL_ENUM_OBIEKT", 3);
            values.put("RTL_ID_OBIEKT", objectId);
            // Only a return value of exactly 1 from the insert counts as saved.
            if (DatabaseUtils.getInstance().saveToTableWithRange("157", "REPO_ELEMENT", values, "RTL_ID") == 1) {
                saved = true;
            }
        }
        return saved;
    }

    private int getRepoId(PdfReportPojo pojo) {
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .query("REPOZYTORIUM", new String[]{"RTM_ID"}, "RTM_EXID=? AND RTM_ENUM_TYP=?",
                        new String[]{pojo.repoExid, pojo.repoEnum}, null, null, null);
        // Takes the first matching row, or 0 when there is none.
        int repoId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return repoId;
    }

    private boolean saveNewPdfInDb(String path) {
        DaneTransBlob blob = new DaneTransBlob(path, "pdf");
        blob.setCustomerId(data.customerId);
        blob.setEnumType(23);
        // A uiId of 0 means there is no reference, so the reference id is left unset.
        if (uiId != 0) {
            blob.setReferenceId(uiId);
        }
        // Any nonzero return from save counts as success.
        return blob.save() != 0;
    }

    private boolean updatePdfInDb(String path, int blobId) {
        DaneTransBlob blob = new DaneTransBlob(path, "pdf");
        blob.setId(blobId);
        return blob.update();
    }

    private int getSpecialFormDataId() {
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select FSW_ID from UI_FS_WYNIK where FSW_ID_REF = ? and FSW_ID_FORM  = ?",
                        new String[]{String.valueOf(data.formReferenceId), String.valueOf(data.formId)});
        // 0 means there is no UI_FS_WYNIK row for this form and reference id.
        int resultId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return resultId;
    }

    private void deleteTempFormData() {
        // Removes the rows stored under result id "0". UI_FS_WYNIK is deleted last, after the
        // UI_FS_WYNIK_POZ rows that point to it through FSP_ID_WYNIK.
        DatabaseUtils.getInstance().deleteFormTable("0", "UI_FS_DZIENNIK", "FSZ_ID_WYNIK");
        DatabaseUtils.getInstance().localDelete("DANE_TRANS_BLOB", new String[]{"DTB_ID"}, new String[]{"0"});
        DatabaseUtils.getInstance()
                .deleteFormTableWithMultipleKeys("DANE_TRANS_BLOB", new String[]{"DTB_ID_OBIEKT1", "DTB_ENUM_TYP"},
                        new String[]{"0", "11"}, false);
        DatabaseUtils.getInstance().localDelete("UI_FS_WYNIK_POZ", new String[]{"FSP_ID_WYNIK"}, new String[]{"0"});
        DatabaseUtils.getInstance().localDelete("UI_FS_WYNIK", new String[]{"FSW_ID"}, new String[]{"0"});
    }

    /**
     * Runs the "after data saved" actions of all field dependencies.
     *
     * @return false if a report could not be generated, true otherwise.
     */
    private boolean executeActionsAfterDataSaved() {
        boolean allReportsGenerated = true;
        for (FormTab tab : formContent) {
            for (TabGroup group : tab.getGroups()) {
                for (GroupTable table : group.getGroupTables()) {
                    for (TableRowContainer row : table.getTableRows()) {
                        for (SimpleFormItem item : row.getRowFields()) {
                            if (item.getDependantFieldsList() != null) {
                                for (SfiDependency dependency : item.getDependantFieldsList()) {
                                    // Dependencies with a null or empty actionAfterDataSaved are
                                    // skipped.
                                    if (dependency.actionAfterDataSaved != null
                                            && dependency.actionAfterDataSaved.length() > 0) {
                                        SfiFunction function = SfiFunctionFactory.getFunction(item, dependency,
                                                dependency.actionAfterDataSaved, getContext());
                                        try {
                                            function.executeFunction(
                                                    SfiFunctionParser.getArgString(dependency.actionAfterDataSaved));
                                        } catch (ReportNotGeneratedException e) {
                                            // Only a missing report changes the return value. The
                                            // loop still runs every remaining after-save action.
                                            allReportsGenerated = false;
                                        } catch (DependancyException | SfiFunctionParsingException e) {
                                            // other function errors do not affect the result
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return allReportsGenerated;
    }

    public void clearFocusIds() {
        this.focusedFieldIds = null;
    }

    public void setHeaderText(String headMsg) {
        // fragmentView must already be set, otherwise findViewById is called on null.
        TextView headTv = (TextView) this.fragmentView.findViewById(R.id.form_header_message);
        headTv.setText(headMsg);
        headTv.setVisibility(View.VISIBLE);
    }

    public int getFormId() {
        return formId;
    }

    private void showDifferenceFieldAlertDialog(final String value, final String valueHint) {
        // The first VALUE_KEY receives value and the second receives valueHint. replaceFirst reads
        // $ and \ in the replacement text as group syntax.
        final String dialogMessage = getString(R.string.difference_field_values_alert_dialog_label).
                replaceFirst("VALUE_KEY", value).
                replaceFirst("VALUE_KEY", valueHint);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        AlertDialog dialog = alertDialogBuilder
                .setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok_label), (dialog1, id) -> dialog1.cancel())
                .create();
        dialog.show();
    }

    private void compareAndHighlightDifferenceForAllFormItem() {
        List<SimpleFormItem> simpleFormItemList = getSimpleFormItemList();
        CompareAndHighlightDifference task = new CompareAndHighlightDifference(simpleFormItemList);
        task.execute();
    }

    private List<SimpleFormItem> getSimpleFormItemList() {
        // Flattens the form in tab, group, table, row and field order, the same order used when
        // the XML is built.
        return formContent.stream()
                .flatMap(formTab -> formTab.getGroups().stream())
                .flatMap(formGroup -> formGroup.getGroupTables().stream())
                .flatMap(groupTable -> groupTable.tableRows.stream())
                .flatMap(tableRowContainer -> tableRowContainer.getRowFields().stream())
                .collect(Collectors.toList());
    }

    /**
     * Check various events related to edit fields' data.
     */
    class DataChangedVerifier extends AsyncTask<Void, Void, Integer> {

        private boolean prepareData;

        private boolean savePhotos;

        private boolean checkMandatoryFields;


        /**
         * prepareData makes each field prepare its value for saving, and savePhotos is passed on
         * to that step. checkMandatoryFields turns on the mandatory-field check and lets its
         * result take priority.
         */
        public DataChangedVerifier(boolean prepareData, boolean savePhotos,
                                   boolean checkMandatoryFields) {
            this.prepareData = prepareData;
            this.savePhotos = savePhotos;
            this.checkMandatoryFields = checkMandatoryFields;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return isDataChanged();
        }

        /**
         * Builds the form XML and checks the fields. Returns 1 if some data
         * was changed, -1 if not or if an exception occurs, -3 if a field
         * marked as mandatory is not filled, -2 if the id range is exhausted,
         * or the negated result of a failed data preparation.
         *
         * @return result
         */
        private int isDataChanged() {
            XmlSerializer serializer = Xml.newSerializer();
            StringBuilder logSb = new StringBuilder();
            logSb.append(logMessage("Class DataChangedVerifier - prepareData: " + prepareData));
            int result = -1;
            int mandatoryCheckResult = 0;
            try (StringWriter writer = new StringWriter()) {
                serializer.setOutput(writer);
                serializer.startTag("", "UIFormularz");
                for (FormTab tab : formContent) {
                    serializer.startTag("", "UIZakladka");
                    int tabId = tab.getTabId();
                    serializer.attribute("", "id", String.valueOf(tabId));
                    Enumeration<String> keys = wasTabCreatedData.keys();
                    boolean wasContained = false;
                    // This scan compares each key with the tab id as a string. It finds the same
                    // thing as containsKey(String.valueOf(tabId)).
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        if (key.equals(String.valueOf(tab.getTabId()))) {
                            wasContained = true;
                            break;
                        }
                    }
                    Bpower2Logs.Companion.i(TAG, "SIZE:" + wasTabCreatedData.size());
                    if (wasContained) {
                        Bpower2Logs.Companion.i(TAG, "TAB WAS created:" + tab.getTabId());
                    } else {
                        Bpower2Logs.Companion.i(TAG, "TAB WAS NOT created:" + tab.getTabId());

                    }
                    for (TabGroup group : tab.getGroups()) {
                        serializer.startTag("", "UIGrupa");
                        serializer.attribute("", "id", String.valueOf(group.getGroupId()));
                        for (GroupTable table : group.getGroupTables()) {
                            serializer.startTag("", "UITabela");
                            serializer.attribute("", "id", String.valueOf(table.getTableId()));
                            for (TableRowContainer row : table.getTableRows()) {
                                serializer.startTag("", "Item");
                                serializer.attribute("", "id", String.valueOf(row.getRowId()));
                                for (int k = 0; k < row.getRowFields().size(); ++k) {

                                    SimpleFormItem formItem = row.getRowFields().get(k);
                                    // result is set to 1 but the loop keeps going, so every field
                                    // is still serialized, checked and prepared.
                                    if (formItem.isValueChanged()) {
                                        result = 1;
                                    }

                                    if (checkMandatoryFields) {
                                        if (formItem.isMandatory() && formItem.isVisible()) {
                                            // Only the first visible mandatory field that fails
                                            // the check is recorded, because later failures see
                                            // mandatoryCheckResult already set to -3.
                                            if (mandatoryCheckResult == 0 && !isMandatoryFieldCorrect(formItem)) {
                                                mandatoryCheckResult = -3;
                                                notEditedMandatoryField = formItem;
                                            }
                                        }
                                    }

                                    serializer.startTag("", "UIPole");
                                    int id = 0;
                                    if (table.getType() == 1) {
                                        id = formItem.getFieldNum();
                                    } else {
                                        // Except in type 1 tables, the field id is the id of the
                                        // column at the same index k. A row must therefore have no
                                        // more fields than its table has columns.
                                        TableColumnContainer column = table.getTableColumns().get(k);
                                        id = column.getColumnId();
                                    }
                                    serializer.attribute("", "id", String.valueOf(id));

                                    // if tab was never before created, set
                                    // values
                                    if (!wasContained) {
                                        setFieldValue(formItem,
                                                String.valueOf(group.getTabId()),
                                                String.valueOf(group.getGroupId()),
                                                String.valueOf(table.getTableId()),
                                                String.valueOf(row.getRowId()),
                                                id);

                                    }
                                    // A type 9 value that starts with "." is written with a
                                    // leading zero, so ".5" becomes "0.5". This branch comes
                                    // before the prepareData check, so such a field is never
                                    // passed to prepareDataForSaving.
                                    if (formItem.getType() == 9 &&
                                        formItem.getValue().indexOf(".") == 0) {
                                        serializer.text("0" + formItem.getValue());
                                    } else if (prepareData) {
                                        int res = formItem.prepareDataForSaving(savePhotos,
                                                String.valueOf(data.formId),
                                                "",
                                                String.valueOf(data.customerId),
                                                2);
                                        logSb.append(logMessage("Res value: " + res));
                                        if (res != -2) {
                                            if (res >= 0) {
                                                serializer.text(formItem.getValue());
                                                logSb.append(logMessage("Set value: " + formItem.getValue()));
                                            } else {
                                                photoSavingException = true;
                                                Bpower2Logs.Companion.i(TAG, "PREPARING_DATA_FOR_SAVING_ERROR: " + tab.getTabId());
                                                // Returns at once with the serializer still open, so
                                                // data.currentFormXml is left unchanged. A result of
                                                // -3 returns 3, and a result of -1 returns 1, the
                                                // same value used for changed data.
                                                // photoSavingException is set on this path.
                                                return -res;
                                            }
                                        } else {
                                            // A result of -2 from preparation shows the id-range
                                            // alert and stops before any further fields are
                                            // written.
                                            DialogFactory.getAlertDialog(parentActivity,
                                                    getString(R.string.message_id_range_max)).show();
                                            return -2;
                                        }
                                    } else {
                                        logSb.append(logMessage("NOT set value: " + formItem.getValue()));
                                    }
                                    serializer.endTag("", "UIPole");
                                }
                                serializer.endTag("", "Item");
                            }

                            serializer.endTag("", "UITabela");
                        }
                        serializer.endTag("", "UIGrupa");
                    }
                    serializer.endTag("", "UIZakladka");
                }
                serializer.endTag("", "UIFormularz");
                serializer.endDocument();

                BlueSharkOfflineLogSaver.surveyInfo(logSb.append(logMessage("Writer: " + writer)).toString());


                data.currentFormXml = writer.toString();
                Bpower2Logs.Companion.i(TAG, "xml:" + data.currentFormXml);
            } catch (Exception exception) {
                Bpower2Logs.Companion.e(TAG, "dataChanged error:" + exception.getMessage());
            }
            // return data changed only if check mandatory, otherwise result can
            // have another value
            Bpower2Logs.Companion.i(TAG, "dataChanged result: " + result);
            Bpower2Logs.Companion.i(TAG, "checkMandatoryFields: " + checkMandatoryFields + " mandatoryCheckResult " + mandatoryCheckResult);
            // The mandatory-field result wins over the changed-data result only when
            // checkMandatoryFields is set.
            if (checkMandatoryFields && mandatoryCheckResult != 0) {
                return mandatoryCheckResult;
            }

            return result;
        }

        private String logMessage(String message) {
            // A new formatter is built for each call. It uses the device's local time in the
            // yyyy-MM-dd HH:mm:ss pattern.
            String nowDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            return String.format("\n%s: [%s] -\t%s\n", nowDate, TAG, message);
        }
    }

}
