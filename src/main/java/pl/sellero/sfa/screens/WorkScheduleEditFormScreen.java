/*
 * Activity screen that loads one route-name row, shows its name and description in a generic form,
 * saves edits and can delete the route, queueing each change in scn_upload for synchronization.
 * onStart reads the route id and the deletable flag from the intent and, on first start only, runs
 * the background task in READ mode; when that finishes, the form is built. The back key submits
 * the form, and closeFormScreen then runs the task in UPDATE mode, while the delete button asks
 * for confirmation and runs DELETE mode. Both modes report through dataSaved, which finishes the
 * screen with RESULT_OK on success.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormAdapter;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/* Only TRASA_NAZWA records are edited in this form; deleting a route also removes
	its TRASA rows - see WorkScheduleFormDataTask
*/
public class WorkScheduleEditFormScreen extends SimpleFormScreen implements View.OnClickListener {
    public static final String WORK_SCHEDULE_ID = "work_schedule_id";
    public static final String WORK_SCHEDULE_IS_DELETABLE = "work_schedule_is_deletable";
    /**
     * Values compared with the deletable extra; only 1 adds the delete button.
     */
    public static final int WORK_SCHEDULE_IS_DELETABLE_YES = 1;
    public static final int WORK_SCHEDULE_IS_DELETABLE_NO = 0;
    /**
     * Stored in persistent settings under the work_schedule_is_deleted key after a successful
     * delete.
     */
    public static final int WORK_SCHEDULE_IS_DELETED = 1;
    private static final String TAG = WorkScheduleEditFormScreen.class.getSimpleName();
    private int workScheduleId;
    private ProgressDialog progressDialog;
    /**
     * Maps form field numbers to TRASA_NAZWA column names; rebuilt by buildColMap on first start.
     */
    private Vector<ColumnMap> colID2colName = new Vector<>();
    /**
     * Row keyed by lower-case column names; stays null when no row was read, e.g. for an id of 0.
     */
    Hashtable<String, String> workScheduleData = null;
    private Button buttonDelete;
    private Vector<SimpleFormItem> formItems;
    private int isDeletable = 0;
    private boolean firstStart = true;

    @Override
    protected void onStart() {
        super.onStart();
        // The extras are read on every start, but loading runs only once, so a restart keeps the
        // already loaded row and form.
        workScheduleId = getIntent().getIntExtra(WORK_SCHEDULE_ID, 0);
        isDeletable = getIntent().getIntExtra(WORK_SCHEDULE_IS_DELETABLE, 0);
        if (firstStart) {
            firstStart = false;
            progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
            colID2colName = buildColMap();    // inicjalizacja mapy
            WorkScheduleFormDataTask workScheduleFormDataTask = new WorkScheduleFormDataTask();
            // READ fills workScheduleData in the background, and onPostExecute then builds the
            // form.
            workScheduleFormDataTask.execute(WorkScheduleFormDataTask.READ);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back never leaves directly: it asks the adapter to submit, and closing then goes
            // through closeFormScreen.
            simpleFormAdapter.submitForm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void formBuilt() {
        progressDialog.dismiss();
    }

    @Override
    public void setFormItemValue(SimpleFormItem formItem) {
        if (workScheduleData != null) {
            // The field number is mapped to a column name and lower-cased to match the row keys;
            // an unmapped field gives the empty-string key.
            String colName = getColNameByFieldID(formItem.getFieldNum());
            formItem.setValue(workScheduleData.get(colName.toLowerCase()));
        } else {
            // Ustaw bieżącą datę domyślnie
            if (formItem.getType() == SimpleFormItem.TYPE_DATE) {
                Date now = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                formItem.setValue(sdf.format(now));
            }
        }
    }

    @Override
    public void closeFormScreen(Vector<SimpleFormItem> formItems) {
        if (formItems != null) {
            this.formItems = formItems;
            progressDialog = ProgressDialog.show(this, "", getString(R.string.message_saving), true);
            WorkScheduleFormDataTask workScheduleFormDataTask = new WorkScheduleFormDataTask();
            workScheduleFormDataTask.execute(WorkScheduleFormDataTask.UPDATE);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * On failure the screen stays open so the user can try again; on success the original intent
     * is returned as the result data.
     */
    private void dataSaved(boolean result) {
        if (result) {
            Toast.makeText(this, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK, getIntent());
            finish();
        } else {
            Toast.makeText(this, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Linear search of the column map that returns an empty string when no entry has the id; e.g.
     * 2 gives TRN_OPIS and 3 gives "".
     */
    private String getColNameByFieldID(int id) {
        String FieldName = "";
        for (int i = 0; i < colID2colName.size(); i++) {
            if (colID2colName.get(i).getID() == id) {
                FieldName = colID2colName.get(i).Name();
                break;
            }
        }
        return FieldName;
    }

    private Vector<ColumnMap> buildColMap() {
        Vector<ColumnMap> colMap = new Vector<>();
        colMap.add(new ColumnMap(1, "TRN_NAZWA"));
        colMap.add(new ColumnMap(2, "TRN_OPIS"));
        return colMap;
    }

    /**
     * The field numbers here must match the ids in buildColMap, or saveData and setFormItemValue
     * use the wrong column or the empty one. Only the name is mandatory, with lengths of 20 and
     * 40.
     */
    private Vector<SimpleFormItem> getFormItems() {
        Vector<SimpleFormItem> items = new Vector<>();
        SimpleFormItem item;

        // TRN_NAZWA
        item = new SimpleFormItem();
        item.setFieldNum(1);
        item.setLabel(getString(R.string.work_schedule_name_field_label));
        item.setEditable(true);
        item.setLen1(20);
        item.setMandatory(true);
        item.setVisible(true);
        item.setType(SimpleFormItem.TYPE_TEXT);
        item.setDefaultValue("");
        items.add(item);

        // TRN_OPIS
        item = new SimpleFormItem();
        item.setFieldNum(2);
        item.setLabel(getString(R.string.work_schedule_description_field_label));
        item.setEditable(true);
        item.setLen1(40);
        item.setVisible(true);
        item.setType(SimpleFormItem.TYPE_TEXT);
        items.add(item);

        return items;
    }

    @Override
    public void onClick(View v) {
        if (v == buttonDelete) {
            showDeleteDialog();
        }
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.work_schedule_delete_confirm).setCancelable(false).setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                WorkScheduleFormDataTask workScheduleFormDataTask = new WorkScheduleFormDataTask();
                // The task's onPreExecute shows the progress dialog again; the confirmation dialog
                // is closed right after the task starts.
                workScheduleFormDataTask.execute(WorkScheduleFormDataTask.DELETE);
                dialog.cancel();
            }
        }).setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Creates the adapter, hands it the field definitions, and appends the delete button to
     * mainLayout only for deletable routes.
     */
    private void showForm() {
        simpleFormAdapter = new SimpleFormAdapter(0, this);
        simpleFormAdapter.formReady(getFormItems());
        if (isDeletable == WORK_SCHEDULE_IS_DELETABLE_YES) {
            buttonDelete = new Button(this);
            buttonDelete.setText(getString(R.string.work_schedule_delete_button_label));
            buttonDelete.setOnClickListener(this);
            mainLayout.addView(buttonDelete);
        }
    }

    private class WorkScheduleFormDataTask extends AsyncTask<Integer, Void, Boolean> {
        public static final int RESULT_OK = 0;
        public static final int RESULT_ERROR = -1;
        public static final int RESULT_LIMIT_ERROR = -2;
        public static final int DELETE = 2;
        public static final int READ = 0;
        public static final int UPDATE = 1;

        private int result = RESULT_OK;
        private int mode;

        @Override
        protected void onPreExecute() {
            // Shows the dialog held in progressDialog again; for DELETE this is the dialog last
            // created by onStart or closeFormScreen.
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // The returned value is always true; the outcome is carried in the result field, which
            // onPostExecute reads.
            Boolean res = new Boolean(true);
            mode = params[0];
            switch (mode) {
                case READ:
                    readInputData();
                    break;
                case UPDATE:
                    saveData();
                    break;
                case DELETE:
                    deleteWorkSchedule();
                    break;
                default:
                    break;
            }
            return res;
        }

        private void deleteWorkSchedule() {
            // Starts as an error and becomes RESULT_OK only once the route-name row is deleted and
            // its upload entry is queued.
            result = RESULT_ERROR;
            String queryTra = "select TRA_ID_KLIENT from TRASA where TRA_ID_TRASA=" + workScheduleId;
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

            Cursor cursorTra = db.rawQuery(queryTra, null);
            boolean deleteOK = true;
            // Each client row of the route is deleted on its own and queued as an upload_delete
            // entry. A failed delete or queue insert marks the whole delete as failed, but the
            // loop still processes the remaining rows.
            while (cursorTra.moveToNext()) {
                String sqlWhere = "TRA_ID_TRASA=" + workScheduleId + " and TRA_ID_KLIENT=" + cursorTra.getString(0);
                if (SFARuntime.getInstance().getSfaDb().deleteRowQuery("TRASA", sqlWhere) > 0) {
                    ContentValues store = new ContentValues();
                    store.put("table_name", "TRASA");
                    // insert 1. delete from TRASA
                    store.put("fields", "TRA_ID_TRASA" + getString(R.string.synchronization_data_value_separator) + workScheduleId + "|TRA_ID_KLIENT" + getString(R.string.synchronization_data_value_separator) + cursorTra.getString(0));
                    store.put("type", "upload_delete");
                    if (SFARuntime.getInstance().getSfaDb().insertRowQuery("scn_upload", store) == -1) {
                        deleteOK = false;
                    }


                } else {
                    deleteOK = false;
                }
            }

            cursorTra.close();

            long ret=0;
            // The route-name row is removed only when every client row was removed and queued;
            // with no client rows, deleteOK stays true and the name row is deleted directly.
            if (deleteOK)
            {
                ret = SFARuntime.getInstance().getSfaDb().deleteRowQuery("TRASA_NAZWA", "TRN_ID=" + workScheduleId);
                if (ret > 0)
                {
                    result = RESULT_OK;
                    ContentValues store = new ContentValues();
                    store.put("table_name", "TRASA_NAZWA");
                    store.put("fields", "TRN_ID" + getString(R.string.synchronization_data_value_separator) + workScheduleId);
                    store.put("type", "upload_delete");
                    if (SFARuntime.getInstance().getSfaDb().insertRowQuery("scn_upload", store) == -1) {
                        result = RESULT_ERROR;
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean results) {
            // UPDATE and DELETE treat any result other than RESULT_ERROR as success.
            switch (mode) {
                case READ:
                    showForm();
                    break;
                case UPDATE:
                    progressDialog.dismiss();
                    if (result == RESULT_ERROR) {
                        dataSaved(false);
                    } else {
                        dataSaved(true);
                    }
                    break;
                case DELETE:
                    progressDialog.dismiss();
                    if (result == RESULT_ERROR) {
                        dataSaved(false);
                    } else {
                        // Records the deletion in persistent settings before the screen finishes.
                        SFARuntime.getInstance().getSfaPersistence().setInt(getString(R.string.work_schedule_is_deleted), WORK_SCHEDULE_IS_DELETED);
                        dataSaved(true);
                    }
                    break;

            }
        }

        private void readInputData() {
            // Only positive ids are looked up; otherwise workScheduleData stays null.
            if (workScheduleId > 0) {
                String query = "select * from TRASA_NAZWA where TRN_ID = " + workScheduleId;
                workScheduleData = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
            }
        }

        @SuppressWarnings("null")
        private void saveData() {
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
            // Both writes run in one transaction: unless setTransactionSuccessful is reached,
            // endTransaction in finally rolls back the row replace as well as the queue entry.
            db.beginTransaction();
            DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, "TRASA_NAZWA");
            DatabaseUtils.InsertHelper updateHelper = new DatabaseUtils.InsertHelper(db, "scn_upload");

            try {
                ContentValues cv = new ContentValues();
                // The full row is rebuilt from the loaded values because replace writes a whole
                // row, so a column left out would not keep its stored value.
                cv.put("TRN_ID", workScheduleId);
                cv.put("TRN_ID_REP", workScheduleData.get("trn_id_rep"));
                cv.put("TRN_NAZWA", workScheduleData.get("trn_nazwa"));
                cv.put("TRN_OPIS", workScheduleData.get("trn_opis"));
                cv.put("TRN_TYDZIEN", workScheduleData.get("trn_tydzien"));
                cv.put("TRN_DZIEN", workScheduleData.get("trn_dzien"));
                cv.put("TRN_DATA", workScheduleData.get("trn_data"));
                cv.put("TRN_SORT", workScheduleData.get("trn_sort"));
                cv.put("TRN_AKTYW", workScheduleData.get("trn_aktyw"));
                cv.put("TRN_RODZAJ", workScheduleData.get("trn_rodzaj"));
                cv.put("TRN_TYP_SORT", workScheduleData.get("trn_typ_sort"));
                cv.put("TRN_NUM1", workScheduleData.get("trn_num1"));
                cv.put("TRN_ILE_KLIENT", workScheduleData.get("trn_ile_klient"));

                // Form values overwrite the loaded name and description, keyed by the column names
                // from the map.
                for (int i = 0; i < formItems.size(); i++) {
                    SimpleFormItem item = formItems.get(i);
                    cv.put(getColNameByFieldID(item.getFieldNum()), item.getValue());
                }

                if (helper.replace(cv) == -1) {
                    result = RESULT_ERROR;
                } else {
                    // The saved row is read back as one string and queued as an upload_update
                    // entry with is_main_table set to "0".
                    String data = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from TRASA_NAZWA where TRN_ID =" + workScheduleId);

                    ContentValues values = new ContentValues();
                    values.put("table_name", "TRASA_NAZWA");
                    values.put("fields", data);
                    values.put("type", "upload_update");
                    values.put("is_main_table", "0");

                    if (updateHelper.replace(values) == -1) {
                        result = RESULT_ERROR;
                    } else {
                        db.setTransactionSuccessful();
                    }
                }
            } catch (java.lang.Exception ex) {
                // Any exception, including one caused by a null workScheduleData when no row was
                // loaded, leaves result as RESULT_ERROR and the transaction rolled back.
                result = RESULT_ERROR;
                Bpower2Logs.Companion.i(TAG, ex.getMessage());
            } finally {
                helper.close();
                updateHelper.close();
                db.endTransaction();
            }
        }
    }

    /**
     * Pairs a form field number with a TRASA_NAZWA column name, for lookup by getColNameByFieldID.
     */
    private class ColumnMap {
        private String colName;
        private int colID;

        public ColumnMap(int id, String name) {
            colID = id;
            colName = name;
        }

        public int getID() {
            return colID;
        }

        public String Name() {
            return colName;
        }
    }

}
