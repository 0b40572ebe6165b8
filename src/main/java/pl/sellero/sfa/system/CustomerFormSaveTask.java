package pl.sellero.sfa.system;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.LogBook;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Saves one customer form on a background thread, either by updating existing rows or by inserting
 * a new customer. Every row it writes is also recorded in scn_upload, and all table writes of one
 * run share a single transaction.
 */
public class CustomerFormSaveTask extends AsyncTask<Vector<CustomerFormItem>, Void, Integer> {
    /* Listener for result */
    private CustomerFormSaveTaskListener listener;
    /* Constants for result codes from processing */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = -1;
    /**
     * RESULT_LIMIT_ERROR means the customer ID range is inactive or used up.
     * RESULT_LOG_BOOK_LIMIT_ERROR means the logbook range (ZAK_TABELA 5) is used up or missing.
     */
    public static final int RESULT_LIMIT_ERROR = -2;
    public static final int RESULT_LOG_BOOK_LIMIT_ERROR = -3;
    /* Constants for action on data */
    public static final int MAKE_UPDATE = 0;
    /**
     * Any value other than MAKE_UPDATE runs the insert path.
     */
    public static final int MAKE_INSERT = 1;
    /* Variable for work mode */
    private int make;
    /* Tag for logging */
    private static final String TAG = "CustomerFormSaveTask";
    /* Name of table in slownik */
    public final static  String KLIENT_TABLE_NAME = "KLIENT";
    /* ID of KLIENT_TABLE_NAME range in ZAKRES */

    public final static  String KLIENT_RANGE_ID = "1";
    /* Table name in DB for insert data */
    private String mainTable = null;
    /* ID field name for get next ID to insert */
    private String mainTableIdField = null;
    /* Current customer ID */
    private String customerId = "0";

    /**
     * Constructor with listener for result and mode and customer id
     * @param listener
     * @param make
     * @param customerId
     */
    public CustomerFormSaveTask(CustomerFormSaveTaskListener listener, int make, String customerId){
        // Update-mode constructor. mainTable stays null, so pairing it with MAKE_INSERT ends in
        // RESULT_ERROR. customerId is reported back unchanged.
        this.listener = listener;
        this.make = make;
        this.customerId = customerId;
    }

    /**
     * Constructor with listener for result and mode
     * @param listener
     * @param make
     * @param mainTable
     * @param mainTableIdField
     */
    public CustomerFormSaveTask(CustomerFormSaveTaskListener listener, int make, String mainTable, String mainTableIdField){
        // Insert-mode constructor. customerId starts as "0" and is replaced only by the ID of a
        // newly inserted customer.
        this.listener = listener;
        this.make = make;
        this.mainTable = mainTable;
        this.mainTableIdField = mainTableIdField;
    }

    /**
     * In background execute proper process
     * @param voids
     * @return
     */
    @Override
    protected Integer doInBackground(Vector<CustomerFormItem>... voids) {
        // Only the first vector passed to execute() is processed.
        int result;
        if (make == MAKE_UPDATE) {
            result = updateFields(voids[0]);
        } else {
            if (mainTable != null) {
                // The logbook range is checked before anything is written, so a full logbook
                // blocks the insert even when customer IDs remain.
                if (checkIfLogBookRangeAvailable()) {
                    result = insertFields(voids[0]);
                } else {
                    result = RESULT_LOG_BOOK_LIMIT_ERROR;
                }
            } else {
                result = RESULT_ERROR;
            }
        }
        return result;
    }

    /**
     * After execute on UI thread send result to listener and send customer ID
     * @param integer
     */
    @Override
    protected void onPostExecute(Integer integer) {
        // Runs on the UI thread. With no listener the result is dropped.
        if (listener != null) {
            listener.savingResult(integer, customerId);
        }
    }

    /**
     * For all elements in vector execute update and store data to upload table
     * @param itemVector
     * @return result code
     */
    private int updateFields(Vector<CustomerFormItem> itemVector) {
        // Stays RESULT_OK when no item changed. The empty transaction then commits, and the list
        // and logbook are still updated.
        int result = RESULT_OK;

        /* Prepare to work on transaction to get full process to store data */
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
        db.beginTransaction();

        /* Update all items */
        for (int i = 0; i < itemVector.size(); i ++) {
            CustomerFormItem item = itemVector.get(i);
            // Unchanged items are skipped and produce no upload row.
            if (item.isValueChanged()) {
                /* if empty string set proper default value */
                if (item.getValue().equals("")) {
                    // Empty values of these types get a placeholder of their type. Other types
                    // keep the empty string.
                    if (item.getType() == CustomerFormItem.TYPE_BOOL || item.getType() == CustomerFormItem.TYPE_DEC || item.getType() == CustomerFormItem.TYPE_INTEGER) {
                        item.setValue("0");
                    } else if (item.getType() == CustomerFormItem.TYPE_DATE_TIME) {
                        item.setValue("1900-01-01");
                    } else if (item.getType() == CustomerFormItem.TYPE_TIME) {
                        item.setValue("00:00:00");
                    }
                }
                /* prepare to update table with new data */
                ContentValues cvUpdate = new ContentValues();
                cvUpdate.put(item.getFieldName(), item.getValue());
                /* check if need to set timestamp for this tables and if set current time */
                String timestamp = TimeStampNameChecker.getTimeStampNameByTableNameHashMap().get(item.getTableName().toUpperCase());
                if (timestamp != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    Date dateNow = new Date();
                    cvUpdate.put(timestamp, sdf.format(dateNow));
                }
                /* construct where clause */
                String whereClause = "";
                for (int j = 0; j < item.getWhereClause().size(); j ++) {
                    if (j > 0) {
                        whereClause += " AND ";
                    }
                    // Each where entry is a {column, value} pair. Values are escaped and quoted,
                    // while column names go in as they are. Example: {"KLI_ID","7"} becomes KLI_ID
                    // = '7'.
                    whereClause += item.getWhereClause().get(j)[0] + " = " + DatabaseUtils.sqlEscapeString(item.getWhereClause().get(j)[1]);
                }
                /* execute update */
                long updated = db.update(item.getTableName(), cvUpdate, whereClause, null);
                // Zero matched rows counts as failure. The loop stops and the transaction is
                // rolled back, undoing earlier items too.
                if (updated > 0) {
                    Bpower2Logs.Companion.i(TAG, item.getTableName() + " " + item.getFieldName() + " " + item.getValue() + " updated:" + updated);
                    /* store data to upload table */
                    String sqlString = "select * from " + item.getTableName() + " where " + whereClause;
                    Hashtable<String, String> ht = SFARuntime.getInstance().getSfaDb().selectRowQuery(sqlString, null);
                    String fields = "";
                    for (Enumeration<String> e = ht.keys(); e.hasMoreElements();) {
                        String key = e.nextElement();
                        String value = ht.get(key);
                        if (!fields.equals("")) {
                            fields += "|";
                        }
                        // Each column is written as key, separator, value, and columns are joined
                        // with "|". Example: two columns give "A<sep>1|B<sep>2". Hashtable gives
                        // no fixed column order.
                        fields += key + SFARuntime.getInstance().getAppContext().getString(R.string.synchronization_data_value_separator) + value;
                    }

                    ContentValues cvUpload = new ContentValues();
                    cvUpload.put("table_name", item.getTableName());
                    cvUpload.put("fields", fields);
                    cvUpload.put("type", "upload_update");

                    long inserted = db.insert("scn_upload", null, cvUpload);
                    if (inserted > 0) {
                        result = RESULT_OK;
                        Bpower2Logs.Companion.i(TAG, "upload log stored");
                    } else {
                        result = RESULT_ERROR;
                        break;
                    }
                } else {
                    result = RESULT_ERROR;
                    break;
                }
            }
        }
        /* if everything is OK store to DB */
        if (result == RESULT_OK) {
            // Without this call endTransaction rolls back everything done since beginTransaction.
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        /* update customer data list and customer logbook */
        if (result == RESULT_OK) {
            // Done only after the commit, so the list and logbook never reflect rolled-back data.
            CustomersList.getInstance().addNewCustomerToList(customerId);
            LogBook.getInstance().storeLog("4", null, "update, " + customerId);
        }

        return result;
    }

    /**
     * insert data for all items, insert data for R1KLI_REP and update ranges for KLIENT
     * @param itemVector all data to insert
     * @return result code
     */
    private int insertFields(Vector<CustomerFormItem> itemVector) {
        int result = RESULT_OK;
        // LIKE without wildcards matches the name exactly, except that SQLite ignores ASCII case.
        // Only exactly one active row whose slo_num1 is "1" lets the insert proceed.
        String sqlQuery = "select slo_num1 from slownik where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?";
        Cursor c = null;
        try {
            /* now check if range for KLIENT is active */
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sqlQuery, new String[]{KLIENT_TABLE_NAME});
            // Zero rows and several rows both count as range not available.
            if (c.getCount() == 1) {
                c.moveToFirst();
                if (!c.getString(0).equals("1")) {
                    /* if range not active insert process is canceled */
                   return RESULT_LIMIT_ERROR;
                }
            } else {
                /* no or to much results for range - insert process is canceled */
                return RESULT_LIMIT_ERROR;
            }
        } catch (Exception e) {
            // This also covers a null slo_num1, which throws on equals.
            return RESULT_ERROR;
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        /* get active range for KLIENT */
        String rep = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");

        // rep is concatenated unquoted, so it must hold a numeric rep ID.
        String query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = " + rep + " and ZAK_TABELA = '1'";
        Bpower2Logs.Companion.i(TAG, "rangeQuery:" + query);
        Hashtable<String, String> ht = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
        Bpower2Logs.Companion.i(TAG, "min:" + ht.get("zak_min") + " max:" + ht.get("zak_max") + " zak:" + ht.get("zak_tabela"));

        /* if range is OK, set next ID and update insert to current note */
        int nextKlientId;
        int maxKlientId;
        try {
            nextKlientId = Integer.parseInt(ht.get("zak_min")) + 1;
            maxKlientId = Integer.parseInt(ht.get("zak_max"));
        } catch (NumberFormatException e) {
            Bpower2Logs.Companion.e(TAG, "insertFields range error:" + e.getMessage());
            return RESULT_LIMIT_ERROR;
        }
        // ZAK_MIN holds the last ID handed out. The next ID is min + 1 and must not exceed
        // ZAK_MAX. Example: min 100, max 105 gives ID 101 and stores min 101. Once min reaches 105
        // the range is full.
        if (nextKlientId <= maxKlientId) {
            /* prepare to work on transaction to get full process to store data */
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
            db.beginTransaction();
            /* for insert table prepare InsertHelpers */
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, mainTable);
            DatabaseUtils.InsertHelper ihUpload = new DatabaseUtils.InsertHelper(db, "scn_upload");
            DatabaseUtils.InsertHelper ihRange = new DatabaseUtils.InsertHelper(db, "ZAKRES");
            DatabaseUtils.InsertHelper ihR1KLI_REP = new DatabaseUtils.InsertHelper(db, "R1KLI_REP");
            /* store data for update range for KlIENT */
            ContentValues cvRange = new ContentValues();
            // cvRange is built now but written only after every other row succeeded, so a failed
            // insert never consumes an ID.
            cvRange.put("ZAK_TABELA", ht.get("zak_tabela"));
            cvRange.put("ZAK_ID_REP", rep);
            cvRange.put("ZAK_MIN", String.valueOf(nextKlientId));
            cvRange.put("ZAK_MAX", ht.get("zak_max"));

            try {
                /* process all items to insert - if data is For main table store in same vector to insert
                   in one query, else for other tables do insert immediately
                 */
                ContentValues cvMain = new ContentValues();
                for (int j = 0; j < itemVector.size(); j ++) {
                    CustomerFormItem item = itemVector.get(j);
                    /* if empty string set proper default value */
                    if (item.getValue().equals("")) {
                        if (item.getType() == CustomerFormItem.TYPE_BOOL || item.getType() == CustomerFormItem.TYPE_DEC || item.getType() == CustomerFormItem.TYPE_INTEGER) {
                            item.setValue("0");
                        } else if (item.getType() == CustomerFormItem.TYPE_DATE_TIME) {
                            item.setValue("1900-01-01");
                        } else if (item.getType() == CustomerFormItem.TYPE_TIME) {
                            item.setValue("00:00:00");
                        }
                    }
                    // Table names compare case-insensitively. Main-table fields are collected and
                    // written as one row at the end, while other tables get a row each right away.
                    if (item.getTableName().toLowerCase().equals(mainTable.toLowerCase())) {
                        /* if table name is Main table name - store data except for ID field in transaction
                           and prepare it to insert
                         */
                        cvMain.put(item.getFieldName().toUpperCase(), item.getValue());
                    } else {
                        /* store data immediately */
                        DatabaseUtils.InsertHelper ihInsert = new DatabaseUtils.InsertHelper(db, item.getTableName());
                        ContentValues cvInsert = new ContentValues();
                        cvInsert.put(item.getFieldName(), item.getValue());

                        /* construct where clause */
                        String whereClause = "";
                        Vector<String[]> whereVector = item.getWhereClause();
                        for (int i = 0; i < whereVector.size(); i++) {
                            /* check if for where clause there is ID field and if set id of current note */
                            String[] where = whereVector.get(i);
                            // "?" marks the column that takes the new customer ID. This changes
                            // the item's where array in place, so the same items cannot be run
                            // again to get another ID.
                            if (where[1].equals("?")) {
                                where[1] = String.valueOf(nextKlientId);
                            }
                            // Where pairs are also stored as column values, so the inserted row is
                            // the one the where clause later selects.
                            cvInsert.put(where[0], where[1]);
                            if (i > 0) {
                                whereClause += " AND ";
                            }
                            whereClause += where[0] + " = " + DatabaseUtils.sqlEscapeString(where[1]);
                        }
                        /* store data */
                        long inserted = ihInsert.replace(cvInsert);
                        // InsertHelper.replace returns the new row ID, or -1 on failure.
                        if (inserted > -1) {
                            /* if insert is done OK, store current record data to upload table */
                            sqlQuery = "select * from " + item.getTableName() + " where " + whereClause;
                            String fields = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(sqlQuery);
                            ContentValues cvUpload = new ContentValues();
                            cvUpload.put("table_name", item.getTableName());
                            cvUpload.put("fields", fields);
                            cvUpload.put("type", "upload_insert");
                            cvUpload.put("is_main_table", "0");
                            DatabaseUtils.InsertHelper ihItemUpload = new DatabaseUtils.InsertHelper(db, "scn_upload");
                            inserted = ihItemUpload.replace(cvUpload);
                            if (inserted >= 0) {
                                result = RESULT_OK;
                                Bpower2Logs.Companion.i(TAG, "insert data for " + item.getTableName() + " SUCCESS");
                            } else {
                                result = RESULT_ERROR;
                            }
                            ihInsert.close();
                            ihItemUpload.close();
                            if (result == RESULT_ERROR) {
                                Bpower2Logs.Companion.i(TAG, "insert data for " + item.getTableName() + " FAILED");
                                break;
                            }
                        } else {
                            result = RESULT_ERROR;
                            Bpower2Logs.Companion.i(TAG, "insert data for " + item.getTableName() + " FAILED");
                            break;
                        }
                    }
                }
                /* get currect ID and store in variable */
                cvMain.put(mainTableIdField, String.valueOf(nextKlientId));
                // After a break in the loop result is already RESULT_ERROR. The steps below can
                // never set it back to OK, so the transaction ends rolled back.
                long inserted = ih.replace(cvMain);
                if (inserted > -1) {
                    /* store main table data to upload table */
                    String fields = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from " + mainTable + " where " + mainTableIdField + " = " + String.valueOf(nextKlientId));
                    Bpower2Logs.Companion.i(TAG, "KLIENT data:" + fields);
                    ContentValues cvUpload = new ContentValues();
                    cvUpload.put("table_name", mainTable);
                    cvUpload.put("fields", fields);
                    cvUpload.put("type", "upload_insert");
                    cvUpload.put("is_main_table", "1");
                    if (ihUpload.replace(cvUpload) > -1) {
                        /* assign new customer to current rep */
                        ContentValues cvR1KLI_REP = new ContentValues();
                        cvR1KLI_REP.put("R1KR_ID_KLIENT", String.valueOf(nextKlientId));
                        cvR1KLI_REP.put("R1KR_ID_REP", rep);
                        cvR1KLI_REP.put("R1KR_SORT", "0");
                        // Links the new customer to the current rep with sort order 0.
                        if (ihR1KLI_REP.replace(cvR1KLI_REP) > -1) {
                            fields = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from R1KLI_REP where R1KR_ID_KLIENT = " + String.valueOf(nextKlientId) + " AND R1KR_ID_REP = " + rep);
                            ContentValues cvUploadR1KLI_REP = new ContentValues();
                            cvUploadR1KLI_REP.put("table_name", "R1KLI_REP");
                            cvUploadR1KLI_REP.put("fields", fields);
                            cvUploadR1KLI_REP.put("type", "upload_insert");
                            cvUploadR1KLI_REP.put("is_main_table", "0");
                            DatabaseUtils.InsertHelper ihR1KLI_REPUpload = new DatabaseUtils.InsertHelper(db, "scn_upload");
                            if (ihR1KLI_REPUpload.replace(cvUploadR1KLI_REP) >= 0) {
                                LogBook.getInstance().storeLog("4", null, "insert, " + nextKlientId);
                            } else {
                                result = RESULT_ERROR;
                            }
                            ihR1KLI_REPUpload.close();
                        } else {
                            result = RESULT_ERROR;
                        }
                    } else {
                        result = RESULT_ERROR;
                    }
                } else {
                    result = RESULT_ERROR;
                }

                if (result == RESULT_OK) {
                    // This is the ID onPostExecute passes to the listener.
                    customerId = String.valueOf(nextKlientId);
                    Bpower2Logs.Companion.i(TAG, "insert data for " + mainTable + " SUCCESS");
                    /* prepare to store range to insert */
                    inserted = ihRange.replace(cvRange);
                    if (inserted > -1) {
                        /* each range update is stored to upload table */
                        String sqlInsertRange = "select * from ZAKRES";
                        sqlInsertRange += " where ZAK_ID_REP = " + rep;
                        sqlInsertRange += " AND ZAK_TABELA = " + ht.get("zak_tabela");

                        sqlInsertRange = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(sqlInsertRange);
                        ContentValues cvUploadRange = new ContentValues();
                        cvUploadRange.put("table_name", "ZAKRES");
                        cvUploadRange.put("fields", sqlInsertRange);
                        cvUploadRange.put("type", "upload_insert");
                        cvUploadRange.put("is_main_table", "0");
                        DatabaseUtils.InsertHelper ihRangeUpload = new DatabaseUtils.InsertHelper(db, "scn_upload");
                        inserted = ihRangeUpload.replace(cvUploadRange);
                        if (inserted > -1) {
                            Bpower2Logs.Companion.i(TAG, "update range SUCCESS");
                            // The commit is marked only after the range and its upload row are
                            // stored. Any earlier failure leaves the whole insert to be rolled
                            // back in the finally block.
                            db.setTransactionSuccessful();
                            CustomersList.getInstance().addNewCustomerToList(String.valueOf(nextKlientId));
                        } else {
                            Bpower2Logs.Companion.i(TAG, "update range FAILED");
                            result = RESULT_ERROR;
                        }
                        ihRangeUpload.close();
                    } else {
                        Bpower2Logs.Companion.i(TAG, "update range FAILED");
                        result = RESULT_ERROR;
                    }
                } else {
                    /* if error */
                    Bpower2Logs.Companion.i(TAG, "insert data for " + mainTable + " FAILED");
                }
            } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG, "insertFields error:" + e.getMessage());
                /* in exception return error */
                return RESULT_ERROR;
            } finally {
                /* in finally close all insert helpers */
                ih.close();
                ihR1KLI_REP.close();
                ihRange.close();
                ihUpload.close();
                // Commits if setTransactionSuccessful was called, otherwise rolls back. This also
                // runs on the early return from the catch.
                db.endTransaction();
            }
        } else {
            /* range for KlIENT is full */
            result = RESULT_LIMIT_ERROR;
        }

        return result;
    }

    /**
     * Check if current rep has logbook range available.
     * @return
     */
    private boolean checkIfLogBookRangeAvailable() {
        String query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = " + SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        query += " and ZAK_TABELA = 5";
        Hashtable<String, String> ht = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
        boolean checkResult = false;
        try {
            // The range is available while min <= max, whereas the customer range needs min + 1 <=
            // max. A missing row or a non-numeric bound throws, is caught, and yields false.
            if (Integer.parseInt(ht.get("zak_min")) <= Integer.parseInt(ht.get("zak_max"))) {
                checkResult = true;
            }
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "checkIfLogBookRangeAvailable exception: " + e.getMessage());
        }
        return checkResult;
    }
}
