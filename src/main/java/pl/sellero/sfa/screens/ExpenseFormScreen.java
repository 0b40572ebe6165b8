/*
 * Shows one expense row from the KOSZT table in a generic form and saves or updates it. onStart
 * reads the expense id and editability from the intent and switches to read-only when editing is
 * disallowed or no work day is registered. On the first start it loads the existing row in a
 * background task while the form adapter builds the form; setFormItemValue then fills each field
 * from that row, or presets date fields for a new expense. closeFormScreen starts a save or update
 * task, which takes a new id from the representative's ID range in ZAKRES, writes the row and
 * queues upload records in one transaction. A fixed field-number-to-column map links form items to
 * KOSZT columns in both directions.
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
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SimpleFormAdapter;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class ExpenseFormScreen extends SimpleFormScreen{
    private static final String TAG = "ExpenseFormScreen";

    private ProgressDialog progressDialog;

    /**
     * Maps form field numbers to KOSZT column names; rebuilt by buildColMap on every onStart and
     * searched linearly by getColNameByFieldID.
     */
    private Vector<ColumnMap> colID2colName = new Vector<ColumnMap>();
    /**
     * Items handed to closeFormScreen, kept here so the background save can copy their values into
     * the row.
     */
    private Vector<SimpleFormItem> formItems;
    /**
     * Makes the data load and form creation run once per instance, so a later onStart after the
     * screen returns to the foreground does not reload or rebuild the form.
     */
    private boolean firstStart = true;
    public static final String EXPENSE_ID = "expense_id";
    public static final String IS_EDITABLE = "is_editable";
    public static final String KOSZT_TABLE_NAME = "KOSZT";
    /**
     * The same string is compared with the dictionary's slo_num1 value and used as ZAK_TABELA in
     * the ZAKRES range queries.
     */
    public static final String KOSZT_TABLE_RANGE_ID = "4";
    /**
     * Zero means a new expense, which takes the SAVE path; a positive id means an existing row
     * that is loaded and then updated. SAVE overwrites it with the allocated id and resets it to 0
     * if the save fails.
     */
    private int expenseId;

    String repId = null;
    /**
     * The loaded expense row keyed by lowercase column name; stays null for a new expense, which
     * makes setFormItemValue use defaults.
     */
    Hashtable<String, String> expenseData = null;

    private final int MODE_EDIT = 0;
    private final int MODE_READONLY = 1;

    int mode = MODE_EDIT;


    public ExpenseFormScreen(){
    }

    protected void onStart(){
        super.onStart();
        getSupportActionBar().setTitle(getString(R.string.app_name) + " - " + getString(R.string.expenses_title_bar));

        // A missing extra gives 0, so the screen treats the expense as new.
        expenseId = getIntent().getIntExtra(EXPENSE_ID, 0);

        boolean isEditable = getIntent().getBooleanExtra(IS_EDITABLE, true);

        PresenceHandler presenceHandler = new PresenceHandler();
        boolean workDayRegistered = presenceHandler.isWorkDayRegistered(this);

        // Either the caller forbidding edits or no registered work day makes the screen read-only;
        // the toast tells the user why the fields are locked.
        if(!isEditable || !workDayRegistered){
            mode = MODE_READONLY;
            Toast.makeText(this, R.string.expenses_not_editable_info, Toast.LENGTH_SHORT).show();
        }

        // An empty string is used when no representative id is stored; the value is later
        // concatenated into the range and work-day queries.
        repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        colID2colName = buildColMap();

        if (firstStart) {
            firstStart = false;
            // This loading dialog stays up until formBuilt dismisses it.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
            new ExpenseFormDataTask().execute(ExpenseFormDataTask.READ);
            simpleFormAdapter = new SimpleFormAdapter(12, this);
            simpleFormAdapter.createForm(0);
        }
    }

    /**
     * In edit mode Back is consumed and submits the form instead of leaving, so changes go through
     * the save path; in read-only mode Back behaves normally and closes the screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(mode != MODE_READONLY){
                simpleFormAdapter.submitForm();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void formBuilt() {
        progressDialog.dismiss();
    }

    @Override
    public void setFormItemValue(SimpleFormItem formItem) {
        if(expenseData != null){
            formItem.setValue(expenseData.get(getColNameByFieldID(formItem.getFieldNum()).toLowerCase()));
        } else if (formItem.getType() == SimpleFormItem.TYPE_DATE) {
            Date now = new Date();
            formItem.setValue(new SimpleDateFormat("yyyy-MM-dd").format(now));
        }

        if(mode == MODE_READONLY){
            formItem.setEditable(false);
        }
    }

    /**
     * A null list means the form was cancelled, so the screen closes with RESULT_CANCELED.
     * Otherwise the items are kept for the task and the id picks the operation: 0 inserts a new
     * row with a freshly allocated id, anything else updates.
     */
    public void closeFormScreen(Vector<SimpleFormItem> formItems) {
        if (formItems != null) {
            this.formItems = formItems;
            progressDialog = ProgressDialog.show(this, "", getString(R.string.message_saving), true);
            if(expenseId == 0){
                new ExpenseFormDataTask().execute(ExpenseFormDataTask.SAVE);
            } else {
                new ExpenseFormDataTask().execute(ExpenseFormDataTask.UPDATE);
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    /**
     * On success the screen returns its own starting intent with RESULT_OK and closes; on failure
     * it only shows a toast and stays open, so the user can press Back again to retry.
     */
    private void dataSaved(boolean finished) {
        if (finished) {
            Toast.makeText(this, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK, getIntent());
            finish();
        } else {
            Toast.makeText(this, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shown when the ID range is used up or the range configuration does not check out; the screen
     * stays open after the user confirms.
     */
    private void showRangeMaxDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message_id_range_max)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Returns the first matching column name, or an empty string when no mapping has that field
     * number.
     */
    private String getColNameByFieldID(int fieldID){
        String ret = "";

        for(int i=0; i<colID2colName.size(); i++){
            if(colID2colName.get(i).getID() == fieldID){
                ret = colID2colName.get(i).Name();
                break;
            }
        }
        return ret;
    }


    /**
     * Field numbers 1 to 20 in column order; they must match the field numbers the form items
     * report, or values land in the wrong column.
     */
    private Vector<ColumnMap> buildColMap(){
        Vector<ColumnMap> map = new Vector<ExpenseFormScreen.ColumnMap>();
        map.add(new ColumnMap(1, "KSZ_ID"));
        map.add(new ColumnMap(2, "KSZ_ID_REP"));
        map.add(new ColumnMap(3, "KSZ_KWOTA_NETTO"));
        map.add(new ColumnMap(4, "KSZ_KWOTA_VAT"));
        map.add(new ColumnMap(5, "KSZ_NR_FAKTURY"));
        map.add(new ColumnMap(6, "KSZ_DATA_FAKTURY"));
        map.add(new ColumnMap(7, "KSZ_UWAGI"));
        map.add(new ColumnMap(8, "KSZ_NR_REJESTR"));
        map.add(new ColumnMap(9, "KSZ_LICZNIK"));
        map.add(new ColumnMap(10, "KSZ_NUM1"));
        map.add(new ColumnMap(11, "KSZ_NUM2"));
        map.add(new ColumnMap(12, "KSZ_DEC1"));
        map.add(new ColumnMap(13, "KSZ_DEC2"));
        map.add(new ColumnMap(14, "KSZ_DATA_CZAS1"));
        map.add(new ColumnMap(15, "KSZ_TEKST1"));
        map.add(new ColumnMap(16, "KSZ_ENUM_TYP_OBIEKTU"));
        map.add(new ColumnMap(17, "KSZ_ID_OBIEKTU"));
        map.add(new ColumnMap(18, "KSZ_TIMESTAMP"));
        map.add(new ColumnMap(19, "ML_LAST_MOD"));
        map.add(new ColumnMap(20, "ML_DEL_MARK"));
        return map;
    }

    private class ColumnMap{
        private int colID;
        private String colName;

        public ColumnMap(int ID, String name){
            colID = ID;
            colName = name;
        }

        public int getID(){
            return colID;
        }

        public String Name(){
            return colName;
        }
    }

    /**
     * Runs one operation per instance, chosen by the first parameter. The returned Boolean is
     * always false and onPostExecute ignores it; the outcome travels in the result field instead.
     */
    private class ExpenseFormDataTask extends AsyncTask<Integer, Void, Boolean> {

        public static final int READ = 0;
        public static final int UPDATE = 1;
        public static final int SAVE = 2;

        /**
         * Inside this class RESULT_OK names this 0 code, not the activity's result constant;
         * dataSaved, an outer method, still uses the activity's constant.
         */
        public static final int RESULT_OK = 0;
        public static final int RESULT_ERROR = -1;
        public static final int RESULT_LIMIT_ERROR = -2;

        private int result = RESULT_OK;
        /**
         * Shadows the screen's edit/read-only mode field and holds the operation code instead.
         */
        private int mode;


        @Override
        protected void onPreExecute() {

        }


        protected Boolean doInBackground(Integer... params) {
            Boolean ret = new Boolean(false);
            mode = params[0];
            switch (mode){
                case READ:
                    readInputData();
                    break;
                case UPDATE:
                case SAVE:
                    saveData();
                    break;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            // READ needs no step here because the loading dialog is closed by formBuilt. After a
            // failed SAVE the id goes back to 0, so the next attempt allocates again rather than
            // updating a row that was never written, e.g. a failed save that took id 101 is
            // retried as a new save.
            if(mode == SAVE || mode == UPDATE) {
                progressDialog.dismiss();
                if(mode == SAVE && result != RESULT_OK){
                    expenseId = 0;
                }
                if(result == RESULT_LIMIT_ERROR){
                    showRangeMaxDialog();
                } else if (result == RESULT_ERROR) {
                    dataSaved(false);
                } else {
                    dataSaved(true);
                }

            }
        }

        private void readInputData(){
            // Only an existing expense is read; for a new one expenseData stays null.
            if(expenseId > 0){
                String query = "select * from " + KOSZT_TABLE_NAME + " where KSZ_ID = " + expenseId;
                expenseData = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
            }
        }

        private void saveData(){
            // Before any write, an active dictionary entry in category 55 named KOSZT must exist
            // exactly once and its slo_num1 must equal the range table id; otherwise the save ends
            // as a limit error.
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursor = db.rawQuery("select slo_num1 from slownik where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?", new String[]{KOSZT_TABLE_NAME});

            // Zero matches or duplicates both count as a limit error.
            if(cursor.getCount() != 1){
                result = RESULT_LIMIT_ERROR;
            }

            if(result != RESULT_LIMIT_ERROR){
                cursor.moveToFirst();
                String num2value = cursor.getString(0);
                cursor.close();
                if(!num2value.equals(KOSZT_TABLE_RANGE_ID)){
                    result = RESULT_LIMIT_ERROR;
                }

                if(result != RESULT_LIMIT_ERROR){
                    // Reads the representative's range row for the expense table, giving the
                    // lowest used id and the upper bound.
                    String query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = " + repId
                            + " and ZAK_TABELA = " + KOSZT_TABLE_RANGE_ID;
                    Hashtable<String, String> row = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);

                    // A new expense gets ZAK_MIN + 1. With ZAK_MIN 100 and ZAK_MAX 199 the id is
                    // 101; with ZAK_MIN 199 it would be 200, which fails the ZAK_MAX check below.
                    // An update keeps its existing id but is still checked against ZAK_MAX.
                    if(mode == SAVE && !row.isEmpty()){
                        expenseId = Integer.parseInt(row.get("zak_min")) + 1;
                    }

                    // A missing range row is a generic error, not a limit error.
                    if(row.isEmpty()){
                        result = RESULT_ERROR;
                    } else if(expenseId > Integer.parseInt(row.get("zak_max"))){
                        result = RESULT_LIMIT_ERROR;
                    } else {

                        // The range update, the expense row and both upload records share one
                        // transaction, so they are either all kept or all rolled back.
                        SQLiteDatabase mDb = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
                        mDb.beginTransaction();

                        final String RANGE_TABLE_NAME = "ZAKRES";

                        DatabaseUtils.InsertHelper rangeIh = new DatabaseUtils.InsertHelper(mDb, RANGE_TABLE_NAME);
                        DatabaseUtils.InsertHelper expenseTableIh = new DatabaseUtils.InsertHelper(mDb, KOSZT_TABLE_NAME);
                        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(mDb, "scn_upload");

                        try{
                            long resId = 0;
                            if(mode == SAVE){
                                // Move the lower bound of the representative's ID range to the newly used ID
                                ContentValues values = new ContentValues();

                                values.put("ZAK_TABELA", row.get("zak_tabela"));
                                values.put("ZAK_ID_REP", repId);
                                values.put("ZAK_MIN", String.valueOf(expenseId));
                                values.put("ZAK_MAX", row.get("zak_max"));

                                // replace returns -1 when the row cannot be written, which is
                                // checked just below.
                                resId = rangeIh.replace(values);
                            }

                            if(mode == SAVE && resId == -1){
                                result = RESULT_ERROR;
                            } else {
                                // The representative's most recent work day, ordered by DZP_DATA,
                                // becomes the expense's KSZ_ID_OBIEKTU with object type 3; any
                                // exception while parsing it ends in the catch below with
                                // RESULT_ERROR.
                                String query4 = "select DZP_ID from DZIENPRACY where DZP_ID_REP = " + repId
                                        + " order by DZP_DATA desc limit 1";
                                int postID = Integer.parseInt((String) SFARuntime.getInstance().getSfaDb()
                                        .selectRowQuery(query4, null).get("dzp_id"));

                                // Every column first gets a default, then the form values
                                // overwrite the columns their field numbers map to, so fields
                                // missing from the form still have a value.
                                ContentValues values = new ContentValues();
                                values.put("KSZ_ID", expenseId);
                                values.put("KSZ_ID_REP", repId);
                                values.put("KSZ_KWOTA_NETTO", 0);
                                values.put("KSZ_KWOTA_VAT", 0);
                                values.put("KSZ_NR_FAKTURY", "");
                                values.put("KSZ_DATA_FAKTURY", "");
                                values.put("KSZ_UWAGI", "");
                                values.put("KSZ_NR_REJESTR", "");
                                values.put("KSZ_LICZNIK", 0);
                                values.put("KSZ_NUM1", 0);
                                values.put("KSZ_NUM2", 0);
                                values.put("KSZ_DEC1", 0);
                                values.put("KSZ_DEC2", 0);
                                values.put("KSZ_DATA_CZAS1", "1900-01-01");
                                values.put("KSZ_TEKST1", "");
                                values.put("KSZ_ENUM_TYP_OBIEKTU", 3);
                                values.put("KSZ_ID_OBIEKTU", postID);

                                for(int i=0; i<formItems.size();i++){
                                    SimpleFormItem item = formItems.get(i);
                                    values.put(getColNameByFieldID(item.getFieldNum()), item.getValue());
                                }

                                // A -1 result means the expense row was not written, so no upload
                                // records are queued.
                                long id = expenseTableIh.replace(values);
                                if(id == -1L){
                                    result = RESULT_ERROR;
                                } else {
                                    // Queue the saved expense and the updated range for upload
                                    String query2 = "select * from "  +  KOSZT_TABLE_NAME + " where KSZ_ID = " + expenseId;
                                    // The row is re-read as text after the write so the upload
                                    // record carries the stored values.
                                    String expense = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(query2);
                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("table_name", KOSZT_TABLE_NAME);
                                    contentValues.put("fields", expense);
                                    // A new expense is queued as an insert with is_main_table 1;
                                    // an edited one as an update with 0.
                                    if(mode == SAVE){
                                        contentValues.put("type", "upload_insert");
                                        contentValues.put("is_main_table", "1");
                                    } else {
                                        contentValues.put("type", "upload_update");
                                        contentValues.put("is_main_table", "0");
                                    }

                                    // The range row is queued as an update on both paths, so the
                                    // server gets the current ZAK_MIN along with the expense.
                                    String query3 = "select * from "  +  RANGE_TABLE_NAME + " where ZAK_ID_REP = " + repId + " and ZAK_TABELA = " + KOSZT_TABLE_RANGE_ID;
                                    String rang = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(query3);

                                    ContentValues contentValues2 = new ContentValues();
                                    contentValues2.put("table_name", RANGE_TABLE_NAME);
                                    contentValues2.put("fields", rang);
                                    contentValues2.put("type", "upload_update");
                                    contentValues2.put("is_main_table", "0");

                                    // Both upload records must be written before the transaction
                                    // is marked successful; otherwise everything in it is rolled
                                    // back.
                                    if(ih.replace(contentValues) != -1L && ih.replace(contentValues2) != -1L){
                                        mDb.setTransactionSuccessful();
                                    } else {
                                        result = RESULT_ERROR;
                                    }
                                }

                            }

                        }catch (Exception e){
                            // Any exception, such as a failed number parse, turns into a generic
                            // save error, and only the message is logged.
                            result = RESULT_ERROR;
                            Bpower2Logs.Companion.i(TAG, e.getMessage());
                        } finally{
                            // The helpers are closed and the transaction ended on every path;
                            // ending it without the success mark discards all writes above.
                            expenseTableIh.close();
                            rangeIh.close();
                            ih.close();
                            mDb.endTransaction();
                        }
                    }
                }
            }

            // Closes the cursor on the limit-error paths too, which skip the earlier close.
            cursor.close();
        }
    }
}
