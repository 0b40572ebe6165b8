/*
 * Saves a filled-in form in the background and reports the outcome to the listener on the UI
 * thread. doInBackground first records a customer visit for a top-level form that has no reference
 * yet. It then uses the registry value "system_save_ui_form_result" to choose where to save: the
 * form XML goes to PRODINFO_FORM, and the collected table rows go to UI_FORM_WYNIK. On success it
 * saves or updates a signature image. The field data is set at the start of doInBackground and
 * read by both save helpers, which also fill prodInfo and uiFormWynikId for the getters.
 */
package pl.sellero.sfa.system;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.ProgressListener;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.TableDataContainer;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.presentation.newform.FormUtils;

public class NewFormDataTask extends AsyncTask<NewFormData, Void, Integer> {

    /**
     * PIF_ID of the saved PRODINFO_FORM row, or -1 when that id cannot be parsed; it stays 0 until
     * saveProdinfo runs.
     */
    private int prodInfo;

    /**
     * Stays null until saveUiFormData finds an existing row or stores a saved one.
     */
    private Integer uiFormWynikId;

    private FormDataTaskListener formListener;

    private NewFormData data;

    /**
     * A nonzero value makes doInBackground update the signature instead of saving a new one.
     */
    private int uiDataId;

    /**
     * Null means no signature is saved; set it through setSignaturePath before execute.
     */
    private String signaturePath = null;

    public NewFormDataTask(FormDataTaskListener listener) {
        this(listener, 0, false);
    }

    /**
     * When true, both save helpers insert new rows even if matching rows already exist.
     */
    private boolean isFromReportScreen;

    public NewFormDataTask(FormDataTaskListener listener, int uiDataId, boolean isFromReportScreen) {
        formListener = listener;
        this.uiDataId = uiDataId;
        this.isFromReportScreen = isFromReportScreen;
    }

    @Override
    protected void onPreExecute() {
        if (null != formListener) {
            formListener.showProgress();
        }
    }

    @Override
    protected Integer doInBackground(NewFormData... params) {
        // Only the first argument is used; it is kept in a field because the save helpers read it.
        data = params[0];
        // The result stays -1 when the XML is null or empty, or when the registry value is not 0,
        // 1 or 2, so the failure toast is shown.
        int result = -1;
        // The signature location defaults to the PRODINFO enum and switches to the UI enum only in
        // case 2.
        int locationEnum = FormSignatureSaveTask.NEW_FORM_PRODINFO_ENUM;
        int savedProdInfo = 0;
        if (null != data.currentFormXml && !data.currentFormXml.isEmpty()) {

            int isStartError = 0;
            //save visit and time first
            if (!data.isSubform && data.formReferenceId == 0) {
                CustomerVisit visit = new CustomerVisit(data.customerId, data.merchantId);
                isStartError = visit.addVisit(data.startDate);
                data.formReferenceId = visit.getVisitId();
                data.tableData.add(0, new TableDataContainer("UI_FORM_WYNIK", "UFW_ID", null, FormUtils.prepareTableContentValues(data), true));
            }

            // A nonzero error from addVisit skips all saving and becomes the result itself.
            boolean canSaveDataFurther = isStartError == 0;
            if (canSaveDataFurther) {
                // 0 saves only PRODINFO_FORM and 2 saves only UI_FORM_WYNIK. 1 saves PRODINFO_FORM
                // and then UI_FORM_WYNIK, but only when the first save returned 1.
                int uiFormAction = SysRegistryUtils.getInstance().getRegistryValue("system_save_ui_form_result", 0);
                switch (uiFormAction) {
                    case 0: {
                        result = saveProdinfo();
                        savedProdInfo = prodInfo;
                        break;
                    }
                    case 2: {
                        List<Integer> uiFormWynikIds = new ArrayList<Integer>();
                        result = saveUiFormData(uiFormWynikIds);
                        locationEnum = FormSignatureSaveTask.NEW_FORM_UI_ENUM;
                        // row id of the new or updated UI_FORM_WYNIK row, filled in saveUiFormData()
                        savedProdInfo = uiFormWynikIds.get(0);
                        break;
                    }
                    case 1: {
                        result = saveProdinfo();
                        if (result == 1) {
                            List<Integer> uiFormWynikIds = new ArrayList<Integer>();
                            result = saveUiFormData(uiFormWynikIds);
                        }
                        // In case 1 the signature is still keyed to the PRODINFO_FORM id and enum,
                        // even though UI data was saved too.
                        savedProdInfo = prodInfo;
                        break;
                    }
                    default: {
                        // do nothing
                        break;
                    }
                }
            } else {
                result = isStartError;
            }
        }
        // A signature is stored only after full success. It is new when both currentFormValuesId
        // and uiDataId are 0; otherwise the existing one keyed by savedProdInfo is updated.
        if (result == 1 && signaturePath != null) {
            if (data.currentFormValuesId == 0 && uiDataId == 0) {
                FormSignatureSaveTask.saveNewSignature(signaturePath, locationEnum, savedProdInfo, 0, data.customerId);
            } else {
                FormSignatureSaveTask.updateSignature(signaturePath, savedProdInfo, 0, locationEnum);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (null != formListener) {
            formListener.dismissProgress();
            if (result == 1) {
                Toast.makeText(formListener.getFormDataTaskContext(), R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
                formListener.closeScreen(true);
            } else {
                // -2 gets a dialog about the id range limit; every other failure gets a long
                // toast.
                if (result == -2) {
                    DialogFactory.getAlertDialog(formListener.getFormDataTaskContext(), formListener.getFormDataTaskContext().getString(R.string.message_id_range_max)).show();
                } else {
                    Toast.makeText(formListener.getFormDataTaskContext(), R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private int saveProdinfo() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ContentValues values = new ContentValues();
        values.put("PIF_ENUM_REF", data.locationEnum);
        values.put("PIF_ID_REF", data.formReferenceId);
        values.put("PIF_ID_FORM", data.formId);
        values.put("PIF_DATA_CZAS", sdf.format(new Date()));
        values.put("PIF_WARTOSC", data.currentFormXml);
        values.put("PIF_SLO_STATUS", "0");
        values.put("PIF_SORT", "0");
        int result;
        // When there is no existing values row, or when saving from the report screen, a row is
        // inserted with an id from range "116". Otherwise the row currentFormValuesId is updated.
        if (data.currentFormValuesId == 0 || isFromReportScreen) {
            BlueSharkOfflineLogSaver.surveyInfo("Save data: " + data.currentFormXml);
            result = DatabaseUtils.getInstance().saveToTableWithRange("116", "PRODINFO_FORM", values, "PIF_ID");
        } else {
            BlueSharkOfflineLogSaver.surveyInfo("Update data: " + data.currentFormXml);
            result = DatabaseUtils.getInstance().updateInTable(data.currentFormValuesId, "PRODINFO_FORM", values, "PIF_ID");
        }
        try {//values contains now value of id generated
            // If PIF_ID is absent, getAsString yields null and Integer.valueOf throws
            // NumberFormatException, so prodInfo becomes -1.
            prodInfo = Integer.valueOf(values.getAsString("PIF_ID"));
        } catch (NumberFormatException nfe) {
            prodInfo = -1;
        }
        return result;
    }

    public int getProdInfo() {
        return prodInfo;
    }

    public Integer getUiFormWynikId() {
        return uiFormWynikId;
    }

    /**
     * @param savedFormRowId in/out param. Outputs (adds) newly added or updated UI_FORM_WYNIK PRIMARY KEY value
     * @return result of the database operation
     */
    private int saveUiFormData(List<Integer> savedFormRowId) {
        int save;
        List<TableDataContainer> collectedData = data.tableData;
        // A top-level form reuses the UI_FORM_WYNIK row that matches its reference, form and
        // location enum.
        if (!data.isSubform) {
            // look for an existing UI_FORM_WYNIK row for [data.formReferenceId, data.formId, data.locationEnum]
            String idQuery = "select UFW_ID from UI_FORM_WYNIK where UFW_ID_REF = ? and UFW_ID_FORM  = ? AND UFW_ENUM_REF = ?";
            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery(idQuery, new String[]{String.valueOf(data.formReferenceId), String.valueOf(data.formId),String.valueOf(data.locationEnum)});
            if (c.moveToFirst()) {
                uiFormWynikId = c.getInt(0); // row already exists
            }

            // An existing row is updated and its id reported. With no match, or from the report
            // screen, a new set of rows is inserted in range "151" and the helper fills the id
            // list.
            if (null != uiFormWynikId && !isFromReportScreen) {
                save = DatabaseUtils.getInstance().updateMultipleTablesWithRange(collectedData, uiFormWynikId);
                savedFormRowId.add(uiFormWynikId);
            } else {
                save = DatabaseUtils.getInstance().insertToMultipleTablesWithRange(collectedData, savedFormRowId, "151");
            }
            // The cursor is closed on both branches, after the lookup result has been used.
            c.close();
        } else {
            // A subform links its main-table row to the parent through UFW_ID_REF, stored as a
            // string.
            for (TableDataContainer container : collectedData) {
                if (container.isMainTable) {
                    container.rowValues.put("UFW_ID_REF", "" + data.formReferenceId);
                }
            }
            // A positive uiFormWynikId updates that row; otherwise rows are inserted and the first
            // id returned counts as the UI_FORM_WYNIK row.
            if (data.uiFormWynikId > 0) {
                save = DatabaseUtils.getInstance().updateMultipleTablesWithRange(collectedData, data.uiFormWynikId);
                uiFormWynikId = data.uiFormWynikId;
            } else {
                List<Integer> insertedTableRowIds = new ArrayList<Integer>();
                save = DatabaseUtils.getInstance().insertToMultipleTablesWithRange(collectedData, insertedTableRowIds, "151");
                uiFormWynikId = insertedTableRowIds.get(0);
            }
            // The subform path always adds exactly one id, which is the one that doInBackground
            // reads with get(0).
            savedFormRowId.add(uiFormWynikId);
        }
        return save;
    }

    /**
     * This must be called before execute, because doInBackground reads signaturePath.
     */
    public void setSignaturePath(String agreementImagePath) {
        signaturePath = agreementImagePath;
    }

    /**
     * The context serves the toasts and the dialog; closeScreen receives true after a successful
     * save.
     */
    public interface FormDataTaskListener extends ProgressListener {
        void closeScreen(boolean isSentSuccessfully);

        Context getFormDataTaskContext();
    }
}
