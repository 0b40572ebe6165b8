/*
 * Saves, updates or deletes rows of form data in the local SQLite database on a background thread,
 * and records each change in the scn_upload table. doInBackground picks one of five private
 * routines from the operation code and the constructor arguments, and onPostExecute hands the
 * resulting status code to the listener. Every routine opens one transaction on the writable
 * database and works through the outer vector row by row. It commits only if all rows succeed; the
 * first failure ends the transaction without marking it successful, so every earlier row of the
 * batch is rolled back as well. Inserts with a range take new ids from the ZAKRES row of the
 * current rep and advance it.
 */
package pl.sellero.sfa.system;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * The single task parameter is a batch in which each inner vector is one form row of
 * SimpleFormItem values; the Integer result is one of the RESULT_ codes.
 */
public class MultiFormSaveTask extends AsyncTask<Vector<Vector<SimpleFormItem>>, Void, Integer> {

    private static final String TAG = MultiFormSaveTask.class.getSimpleName();

    /**
     * Operation codes passed as make; doInBackground treats any value other than MAKE_DELETE and
     * MAKE_UPDATE as an insert.
     */
    public static final int MAKE_UPDATE = 0;
    public static final int MAKE_INSERT = 1;
    public static final int MAKE_DELETE = 2;
    /**
     * Read once when the class is initialized, with an empty string as the default, so a rep_id
     * changed later is not seen here; it is placed unquoted into the ZAKRES queries and written as
     * ZAK_ID_REP.
     */
    public static final String userId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");


    /**
     * Status codes returned from doInBackground; RESULT_LIMIT_ERROR marks an insert whose table
     * has no matching dictionary entry or whose id range is used up.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = -1;
    public static final int RESULT_LIMIT_ERROR = -2;


    /**
     * Receives the status code on the main thread once the background work has finished.
     */
    private MultiFormSaveTaskListener listener;
    private int make;
    private String mainTable = null;
    private String mainTableIdField = null;
    /**
     * Set only by the first constructor, from zakId. insertFields compares it with the dictionary
     * entry and uses it to select the ZAKRES row, while updateFields parses it as the index of the
     * id item in each row.
     */
    private String rangeNumber = null;
    /**
     * Key conditions for each row, as lists of {column, value} pairs, indexed in parallel with the
     * data rows; a non-null value switches updates and inserts to the composite-key routines.
     */
    private Vector<Vector<String[]>> keys = null;
    /**
     * Starts at -1; insertFields sets it to the id chosen for the latest row.
     */
    private int newRowId;


    /**
     * Used for inserts that take ids from a range and for updates that find a record by a single
     * id column; zakId becomes rangeNumber.
     */
    public MultiFormSaveTask(MultiFormSaveTaskListener listener, int make, int zakId, String table, String tableIdField) {
        this.listener = listener;
        this.make = make;
        this.rangeNumber = "" + zakId;
        this.mainTable = table;
        this.mainTableIdField = tableIdField;
        this.newRowId = -1;
    }

    /**
     * Leaves rangeNumber, mainTableIdField and keys null; deleteFields reads none of them and
     * needs only the table name.
     */
    public MultiFormSaveTask(MultiFormSaveTaskListener listener, int make, String table) {
        this.listener = listener;
        this.make = make;
        this.mainTable = table;
        this.newRowId = -1;
    }

    /**
     * Passing keys routes MAKE_UPDATE to updateFieldsWithCompositeKey and inserts to
     * insertFieldsWithoutRange; keys needs an entry for each data row, because row j reads
     * keys.get(j).
     */
    public MultiFormSaveTask(MultiFormSaveTaskListener listener, int make, String table, Vector<Vector<String[]>> keys) {
        this.listener = listener;
        this.make = make;
        this.mainTable = table;
        this.keys = keys;
        this.newRowId = -1;
    }

    @Override
    protected Integer doInBackground(Vector<Vector<SimpleFormItem> >... arg0) {
        // Only the first vararg is processed; any further batches given to execute are ignored.
        if (this.make == MAKE_DELETE) {
            return this.deleteFields(arg0[0]);
        } else if (this.make == MAKE_UPDATE) {
            if (keys == null)
                return this.updateFields(arg0[0]);
            else
                return this.updateFieldsWithCompositeKey(arg0[0]);
        } else {
            // An insert with no main table returns RESULT_ERROR without opening a transaction.
            if (mainTable != null) {
                if (keys == null)
                    return this.insertFields(arg0[0]);
                else
                    return this.insertFieldsWithoutRange(arg0[0]);
            } else
                return RESULT_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the main thread after doInBackground returns, so the listener can touch UI
        // directly.
        listener.multiSaveResult(result);
    }

    /**
     * Metoda wykorzystywana do wstawiania danych
     *
     * @param data - pole <Vector<Vector<SimpleFormItems>>, danymi są obiekty
     *             <ul><li> - <b>data</b> - pole <Vector<SimpleFormItems>, danymi są
     *             obiekty <li>- <b>SimpleFormItems</b>,w nim dane - wartości
     *             wypełnionych pól w formatce reprezentowane w postaci: <li><ul>
     *             <li> - tableName, fieldName, initValue, newValue </ul> </ul>
     * @return RESULT_OK, RESULT_ERROR lub RESULT_LIMIT_ERROR
     */
    private int insertFields(Vector<Vector<SimpleFormItem>> data) {
        // result starts as OK and each failing step replaces it; the row loop stops at the first
        // row that is not OK and the transaction is ended there without being marked successful.
        int result = RESULT_OK;
        SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
        database.beginTransaction();
        for (Vector<SimpleFormItem> row : data) {
            Cursor c = null;
            try {
                // The table needs exactly one active dictionary entry in category 55 whose name
                // matches mainTable through LIKE, which in SQLite ignores ASCII case; its slo_num1
                // must equal rangeNumber as text, otherwise the insert is refused.
                c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select slo_num1 from slownik where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?", new String[]{mainTable});
                if (c.getCount() == 1) {
                    c.moveToFirst();
                    String value = c.getString(0);
                    if (!value.equals(rangeNumber)) {
                        // Early returns end the transaction here; the finally block still closes
                        // the cursor after the return value has been chosen.
                        database.endTransaction();
                        return RESULT_LIMIT_ERROR;
                    }
                } else {
                    // Zero matching entries, or more than one, are treated the same as a mismatch.
                    database.endTransaction();
                    return RESULT_LIMIT_ERROR;
                }
            } catch (Exception ex) {
                database.endTransaction();
                return RESULT_ERROR;
            } finally {
                if (c != null) c.close();
            }

            // Reads the id range for this range number and the current rep; both values are joined
            // into the SQL unquoted.
            String query = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_TABELA = "
                    + rangeNumber
                    + " AND ZAK_ID_REP = "
                    + userId;
            Hashtable<String, String> rangeValues = SFARuntime.getInstance()
                    .getSfaDb().selectRowQuery(query, null);

            // The range columns are read back under lowercase keys.
            Bpower2Logs.Companion.i(TAG, "min:" + rangeValues.get("zak_min") + " max:" + rangeValues.get("zak_max") + " zak:" + rangeValues.get("zak_tabela"));


            int min;
            int max;
            try {
                // A null or non-numeric ZAK_MIN or ZAK_MAX makes parseInt throw, which rolls back
                // the batch and returns RESULT_ERROR.
                min = Integer.parseInt(rangeValues.get("zak_min"));
                max = Integer.parseInt(rangeValues.get("zak_max"));
            } catch (Exception ex) {
                Bpower2Logs.Companion.e(TAG, "insertFields error:" + ex.getMessage());
                database.endTransaction();
                return RESULT_ERROR;
            }

            // ZAK_MIN is treated as the last id used: with min 100 and max 200 the row gets 101
            // and ZAK_MIN is rewritten to 101 below, so the next row gets 102. Once min reaches
            // 200, newId 201 exceeds max and the row fails with RESULT_LIMIT_ERROR.
            int newId = min + 1;
            if (newId <= max) {
                // One helper each for the main table, the upload log and the range table; all
                // three are closed in the finally block whatever happens.
                DatabaseUtils.InsertHelper mainTableHelper = new DatabaseUtils.InsertHelper(database,
                        mainTable);
                DatabaseUtils.InsertHelper uploadTableHelper = new DatabaseUtils.InsertHelper(
                        database, "scn_upload");
                DatabaseUtils.InsertHelper rangeHelper = new DatabaseUtils.InsertHelper(
                        database, "ZAKRES");

                try {

                    ContentValues values = new ContentValues();
                    String whereStatement;
                    // main table row
                    for (int i = 0; i < row.size(); i++) {

                        SimpleFormItem item = row.get(i);

                        // if table name equals with main table name then collect main data
                        // else make separate insert
                        if (!item.getTableName().toLowerCase().equals(mainTable.toLowerCase())) {
                            // Each item of another table becomes its own row there, made of its
                            // field plus every where-clause pair, and a snapshot of that row is
                            // then logged with is_main_table "0".
                            DatabaseUtils.InsertHelper detailHelper = new DatabaseUtils.InsertHelper(database, item.getTableName());
                            ContentValues detailValues = new ContentValues();

                            detailValues.put(item.getFieldName(), item.getValue());

                            Vector<String[]> where_values = item.getWhereClause();
                            whereStatement = "";
                            // set where arguments, "?" is replaced with the new id
                            for (int j = 0; j < where_values.size(); j++) {
                                String[] to_process = where_values.get(j);
                                // The placeholder is overwritten inside the where-clause array
                                // itself. For example {"X","?"} with newId 101 becomes
                                // {"X","101"}, which gives the detail column X = 101 and the
                                // condition X = '101'.
                                if (to_process[1].equals("?"))
                                    to_process[1] = String.valueOf(newId);
                                detailValues.put(to_process[0], to_process[1]);
                                if (j > 0)
                                    whereStatement += " AND ";
                                // Values are quoted with sqlEscapeString and the pairs are joined
                                // with AND; column names go in as given.
                                whereStatement += to_process[0] + " = " + DatabaseUtils.sqlEscapeString(to_process[1]);
                            }

                            // replace returns the new row id, or -1 when the write fails.
                            if (detailHelper.replace(detailValues) > -1) {
                                // The detail row is read back through the same conditions, so the
                                // log holds the row as it was stored.
                                String detailData = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from " + item.getTableName() + " where " + whereStatement);

                                ContentValues updateValues = new ContentValues();
                                updateValues.put("table_name", item.getTableName());
                                updateValues.put("fields", detailData);
                                updateValues.put("type", "upload_insert");
                                updateValues.put("is_main_table", "0");
                                DatabaseUtils.InsertHelper uploadHelper = new DatabaseUtils.InsertHelper(
                                        database, "scn_upload");
                                long updateResult = uploadHelper.replace(updateValues);
                                uploadHelper.close();
                                if (updateResult < 0)
                                    result = RESULT_ERROR;
                                else
                                    Bpower2Logs.Companion.i(TAG, "insert data for " + item.getTableName() + " SUCCESS");

                            } else
                                result = RESULT_ERROR;
                            detailHelper.close();
                            // A failed detail stops the item loop; the main row is still written
                            // below, but result stays RESULT_ERROR, so the row's writes are rolled
                            // back.
                            if (result == RESULT_ERROR) {
                                Bpower2Logs.Companion.i(TAG, "insert data for " + item.getTableName() + " FAILED");
                                break;
                            }
                        } else {
                            // Main-table field names are uppercased; ContentValues keys are
                            // case-sensitive, so items that differ only in case collapse into the
                            // last one.
                            values.put(item.getFieldName().toUpperCase(), item.getValue());
                        }
                    }
                    // The id column is set after the item loop from newId, under the name exactly
                    // as given to the constructor.
                    values.put(mainTableIdField, String.valueOf(newId));

                    long id = mainTableHelper.replace(values);

                    if (id > -1) {
                        // Snapshot of the main row just written, logged as upload_insert with
                        // is_main_table "1".
                        String mainData = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from " + mainTable + " where " + mainTableIdField + " = " + String.valueOf(newId));
                        ContentValues updateValues = new ContentValues();
                        updateValues.put("table_name", mainTable);
                        updateValues.put("fields", mainData);
                        updateValues.put("type", "upload_insert");
                        updateValues.put("is_main_table", "1");
                        long updateResult = uploadTableHelper.replace(updateValues);
                        if (updateResult < 0)
                            result = RESULT_ERROR;
                    } else
                        result = RESULT_ERROR;

                    // The range is advanced only after the main row and its log entry have both
                    // been written.
                    if (result == RESULT_OK) {
                        Bpower2Logs.Companion.i(TAG, "insert data for " + mainTable + " SUCCESS");
                        ContentValues rangeValue = new ContentValues();
                        // Writes ZAK_MIN = newId for this rep and keeps ZAK_TABELA and ZAK_MAX
                        // from the row read earlier.
                        rangeValue.put("ZAK_TABELA", rangeValues.get("zak_tabela"));
                        rangeValue.put("ZAK_ID_REP", userId);
                        rangeValue.put("ZAK_MIN", String.valueOf(newId));
                        rangeValue.put("ZAK_MAX", rangeValues.get("zak_max"));
                        long rangeSaveResult = rangeHelper.replace(rangeValue);
                        if (rangeSaveResult > -1) {
                            // The stored range row is logged as upload_update without an
                            // is_main_table value.
                            String rangeData = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * from ZAKRES where ZAK_TABELA = "
                                    + rangeNumber
                                    + " AND ZAK_ID_REP = "
                                    + userId);
                            ContentValues rangeLogContentValue = new ContentValues();
                            rangeLogContentValue.put("table_name", "ZAKRES");
                            rangeLogContentValue.put("fields", rangeData);
                            rangeLogContentValue.put("type", "upload_update");
                            DatabaseUtils.InsertHelper uploadHelper = new DatabaseUtils.InsertHelper(
                                    database, "scn_upload");
                            if (uploadHelper.replace(rangeLogContentValue) < 0)
                                result = RESULT_ERROR;
                            else
                                Bpower2Logs.Companion.i(TAG, "insert data for scn_upload range SUCCESS");
                            uploadHelper.close();
                            Bpower2Logs.Companion.i(TAG, "update range SUCCESS");
                        } else {
                            Bpower2Logs.Companion.i(TAG, "update range FAILED");
                            result = RESULT_ERROR;
                        }
                    } else {
                        Bpower2Logs.Companion.i(TAG, "insert data for " + mainTable + " FAILED");
                    }
                } catch (Exception ex) {
                    Bpower2Logs.Companion.e(TAG, "insertFields error:" + ex.getMessage());
                    // Any exception while writing this row becomes RESULT_ERROR and leads to the
                    // rollback below.
                    result = RESULT_ERROR;
                } finally {
                    mainTableHelper.close();
                    uploadTableHelper.close();
                    rangeHelper.close();
                }
                // Placed after the try block, so it is assigned even when this row's writes
                // failed.
                newRowId = newId;
            } else {
                // A used-up range gives RESULT_LIMIT_ERROR and rolls back the batch.
                result = RESULT_LIMIT_ERROR;
            }
            if (result != RESULT_OK) {
                database.endTransaction();
                break;
            }
        }
        // Reached with RESULT_OK only when every row succeeded; an empty batch commits an empty
        // transaction. Failure paths have already ended the transaction, so it is never ended
        // twice.
        if (result == RESULT_OK) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return result;
    }

    /**
     * Inserts each row into mainTable as given, with no id allocation or dictionary check, and
     * logs it as upload_insert. The logged snapshot is found through keys.get(j), so those key
     * values must identify the row written from data.get(j).
     */
    private int insertFieldsWithoutRange(Vector<Vector<SimpleFormItem>> data) {
        int result = RESULT_OK;
        SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
        database.beginTransaction();
        for (int j = 0; j < data.size(); j++) {
            Vector<SimpleFormItem> row = data.get(j);
            DatabaseUtils.InsertHelper mainTableHelper = new DatabaseUtils.InsertHelper(database,
                    mainTable);
            DatabaseUtils.InsertHelper uploadTableHelper = new DatabaseUtils.InsertHelper(
                    database, "scn_upload");

            try {

                ContentValues values = new ContentValues();
                // main table row
                for (int i = 0; i < row.size(); i++) {

                    SimpleFormItem item = row.get(i);
                    // Every item goes to the main table whatever its own table name is; field
                    // names are uppercased.
                    values.put(item.getFieldName().toUpperCase(), item.getValue());
                }

                long id = mainTableHelper.replace(values);

                if (id > -1) {
                    // For example a keys entry {{"A","1"},{"B","x"}} builds select * from T where
                    // A = '1' and B = 'x'.
                    String query = "select * from " + mainTable + " where";
                    Vector<String[]> condition = keys.get(j);
                    for (int i = 0; i < condition.size(); i++) {
                        if (i > 0)
                            query += " and";
                        query += " "
                                + condition.get(i)[0]
                                + " = "
                                + DatabaseUtils.sqlEscapeString(condition.get(i)[1]);
                    }
                    String mainData = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString(query);

                    ContentValues updateValues = new ContentValues();
                    updateValues.put("table_name", mainTable);
                    updateValues.put("fields", mainData);
                    updateValues.put("type", "upload_insert");
                    updateValues.put("is_main_table", "1");
                    long updateResult = uploadTableHelper.replace(updateValues);
                    if (updateResult < 0)
                        result = RESULT_ERROR;
                } else {
                    result = RESULT_ERROR;
                }

                if (result == RESULT_OK)
                    Bpower2Logs.Companion.i(TAG, "insert data for " + mainTable + " SUCCESS");
                else
                    Bpower2Logs.Companion.i(TAG, "insert data for " + mainTable + " FAILED");
            } catch (Exception ex) {
                Bpower2Logs.Companion.e(TAG, "insertFields error:" + ex.getMessage());
                result = RESULT_ERROR;
            } finally {
                mainTableHelper.close();
                uploadTableHelper.close();
            }
            // The first failing row ends the transaction without marking it successful, which
            // discards all rows written before it.
            if (result != RESULT_OK) {
                database.endTransaction();
                break;
            }
        }
        if (result == RESULT_OK) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return result;
    }

    /**
     * Finds each record by the key pairs in keys.get(j), loads it, overlays the form values,
     * rewrites the whole row with replace and logs its new state as upload_update, reusing an
     * existing log entry for the same record when there is one.
     */
    private int updateFieldsWithCompositeKey(Vector<Vector<SimpleFormItem>> data) {
        int result = RESULT_OK;
        SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
        database.beginTransaction();

        for (int j = 0; j < data.size(); j++) {

            Vector<SimpleFormItem> row = data.get(j);

            DatabaseUtils.InsertHelper mainTableHelper = new DatabaseUtils.InsertHelper(database, mainTable);
            DatabaseUtils.InsertHelper uploadTableHelper = new DatabaseUtils.InsertHelper(database, "scn_upload");

            try {
                // Prepare query condition for selecting from main table
                String query = "select * from " + mainTable + " where";
                Vector<String[]> condition = keys.get(j);
                for (int i = 0; i < condition.size(); i++) {
                    if (i > 0)
                        query += " and";
                    query += " "
                            + condition.get(i)[0]
                            + " = "
                            + DatabaseUtils.sqlEscapeString(condition.get(i)[1]);
                }
                // Get content value for inserting through InsertHelper
                Hashtable<String, String> mainDataValues = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
                // Every loaded column is carried into values, so columns the form does not touch
                // keep their stored values when replace rewrites the row.
                ContentValues values = new ContentValues();

                // This local, also named keys, hides the field from here to the end of the try
                // block; keys.get(j) above still reads the field.
                Enumeration<String> keys = mainDataValues.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String value = mainDataValues.get(key);
                    values.put(key.toUpperCase(), value);
                }

                // Form values overwrite loaded ones under the same uppercased name.
                for (int i = 0; i < row.size(); i++) {
                    SimpleFormItem item = row.get(i);
                    values.put(item.getFieldName().toUpperCase(), item.getValue());
                }

                long updateResult = mainTableHelper.replace(values);

                if (updateResult > -1) {
                    // select existing data fields
                    Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select upload_id, table_name, fields, type from scn_upload", null);
                    String uploadId = "-1";
                    if (c.getCount() > 0) {
                        // a log entry is reused only if it matches every key condition
                        int found = condition.size();
                        // found counts key pairs not yet seen in the current entry. With pairs
                        // {{"A","1"},{"B","2"}} and fields A<sep>1|B<sep>2|C<sep>x, it drops from
                        // 2 to 0 and that entry's upload_id is taken.
                        while (found > 0 && c.moveToNext()) {
                            if (c.getString(3).equals("upload_update") && c.getString(1).equalsIgnoreCase(mainTable)) {
                                String[] logData = c.getString(2).split("\\|");
                                for (String data1 : logData) {
                                    Iterator<String[]> mainTableConditionIterator = condition.iterator();
                                    while (mainTableConditionIterator.hasNext()) {
                                        String[] keyCondition = mainTableConditionIterator.next();
                                        // Each field is split on the separator resource, which
                                        // String.split treats as a regular expression; names and
                                        // values are compared ignoring case.
                                        String[] tmpData = data1.split(SFARuntime.getInstance().getAppContext().getString(R.string.synchronization_data_value_separator));
                                        if (tmpData.length > 1 && tmpData[0].equalsIgnoreCase(keyCondition[0]) && tmpData[1].equalsIgnoreCase(keyCondition[1])) {
                                            found--;
                                        }
                                    }
                                }
                                if (found == 0) {
                                    uploadId = c.getString(0);
                                    break;
                                }
                                // Reset before the next log entry, so matches are never summed
                                // across entries.
                                found = condition.size();
                            }
                        }
                    }
                    c.close();

                    // Prepare query condition to load current data
                    query = "select * from " + mainTable + " where";
                    for (int i = 0; i < condition.size(); i++) {
                        if (i > 0)
                            query += " and";
                        query += " "
                                + condition.get(i)[0]
                                + " = "
                                + DatabaseUtils.sqlEscapeString(condition.get(i)[1]);
                    }
                    // select data for upload
                    mainDataValues = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
                    keys = mainDataValues.keys();
                    String mainData = "";
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        String value = mainDataValues.get(key);
                        // Pairs are joined with "|" in Hashtable enumeration order, which need not
                        // follow column order.
                        if (!mainData.equals("")) mainData += "|";
                        mainData += key.toUpperCase()
                                + SFARuntime.getInstance().getAppContext().getString(
                                R.string.synchronization_data_value_separator) + value;
                    }
                    values = new ContentValues();
                    values.put("table_name", mainTable);
                    values.put("fields", mainData);
                    values.put("type", "upload_update");
                    values.put("is_main_table", "0");
                    // With upload_id set, replace writes that existing log row's id instead of
                    // adding a new entry.
                    if (!uploadId.equals("-1"))
                        values.put("upload_id", uploadId);
                    updateResult = uploadTableHelper.replace(values);
                    if (updateResult > -1) {
                        Bpower2Logs.Companion.i(TAG, "upload log stored");
                    } else {
                        result = RESULT_ERROR;
                    }
                } else {
                    result = RESULT_ERROR;
                }
            } catch (Exception ex) {
                Bpower2Logs.Companion.e(TAG, "updateFields error:" + ex.getMessage());
                result = RESULT_ERROR;
            } finally {
                mainTableHelper.close();
                uploadTableHelper.close();
            }
            // The first failing row ends the transaction without marking it successful, which
            // discards all earlier rows of the batch.
            if (result != RESULT_OK) {
                database.endTransaction();
                break;
            }
        }
        if (result == RESULT_OK) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return result;
    }

    /**
     * Metoda wykorzystywana do edycji istniejących już rekordów
     *
     * @param data - pole <Vector<Vector<SimpleFormItems>>, danymi są obiekty
     *             <ul><li> - <b>data</b> - pole <Vector<SimpleFormItems>, danymi są
     *             obiekty <li>- <b>SimpleFormItems</b>,w nim dane - wartości
     *             wypełnionych pól w formatce reprezentowane w postaci: <li><ul>
     *             <li> - tableName, fieldName, initValue, newValue </ul> </ul>
     * @return RESULT_OK lub RESULT_ERROR
     */
    private int updateFields(Vector<Vector<SimpleFormItem>> data) {
        int result = RESULT_OK;
        SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
        database.beginTransaction();
        for (Vector<SimpleFormItem> row : data) {

            DatabaseUtils.InsertHelper mainTableHelper = new DatabaseUtils.InsertHelper(database,
                    mainTable);
            DatabaseUtils.InsertHelper uploadTableHelper = new DatabaseUtils.InsertHelper(
                    database, "scn_upload");
            // The item at index rangeNumber is the id column. remove takes it out of the caller's
            // row, so it is not written as an ordinary field, and its value locates the record;
            // with zakId 0 the first item holds the id.
            SimpleFormItem idColumn = row.remove(Integer.parseInt(rangeNumber));
            String idValue = idColumn.getValue();
            Bpower2Logs.Companion.i("Pending update item", "Id to pend - " + idValue);
            try {

                String query = "select * from " + mainTable + " where " + mainTableIdField + " = "
                        + DatabaseUtils.sqlEscapeString(idValue);
                // Pobiera nie tylko te wartości które należy uzupełnić na podstawie przekazanej kolekcji <Vector<SimpleFormItem>>row
                // ale wszystkie wartości rekordu
                Hashtable<String, String> mainDataValues = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
                ContentValues values = new ContentValues();

                Enumeration<String> keys = mainDataValues.keys();
                // przepisuje do values wszystkie dane
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    // timestamp columns are skipped
                    if (key.toUpperCase().endsWith("TIMESTAMP"))
                        continue;
                    String value = mainDataValues.get(key);
                    values.put(key.toUpperCase(), value);
                }
                // nadpisuje dane polami z Vector
                for (int i = 0; i < row.size(); i++) {
                    SimpleFormItem item = row.get(i);
                    String fieldName = item.getFieldName().toUpperCase();
                    // Form items are filtered by the same suffix as the loaded columns, so this
                    // path never writes a column whose name ends in TIMESTAMP.
                    if (fieldName.endsWith("TIMESTAMP"))
                        continue;
                    values.put(fieldName, item.getValue());
                }

                // replace rewrites the record from the merged values; the id column comes from the
                // loaded row, not from the removed item.
                long updateResult = mainTableHelper.replace(values);
                // jeżeli aktualizacja zakończona sukcesem wykonywane jest przygotowanie danych do logowania
                if (updateResult > -1) {
                    Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                            .rawQuery(
                                    "select upload_id, table_name, fields, type from scn_upload",
                                    null);
                    String uploadId = "-1";
                    if (c.getCount() > 0) {
                        // Stops at the first upload_update entry of mainTable whose fields contain
                        // the pair mainTableIdField<sep>idValue, ignoring case; that entry's
                        // upload_id is reused.
                        boolean found = false;
                        while (!found && c.moveToNext()) {
                            if (c.getString(3).equals("upload_update") && c.getString(1).equalsIgnoreCase(mainTable)) {
                                String[] logData = c.getString(2).split("\\|");
                                for (String data1 : logData) {
                                    String[] tmpData = data1.split(SFARuntime.getInstance().getAppContext().getString(
                                            R.string.synchronization_data_value_separator));
                                    if (tmpData.length > 1
                                            && tmpData[0].equalsIgnoreCase(mainTableIdField)
                                            && tmpData[1].equalsIgnoreCase(idValue)) {
                                        found = true;
                                        uploadId = c.getString(0);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    c.close();
                    // Zbiera dane do zalogowania od nowa, tak wygląda rekord po aktualizacji
                    query = "select * from " + mainTable + " where " + mainTableIdField + " = "
                            + DatabaseUtils.sqlEscapeString(idValue);
                    // select data for upload
                    mainDataValues = SFARuntime.getInstance().getSfaDb().selectRowQuery(query, null);
                    keys = mainDataValues.keys();
                    String mainData = "";
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        String value = mainDataValues.get(key);
                        if (!mainData.equals("")) mainData += "|";
                        mainData += key.toUpperCase()
                                + SFARuntime.getInstance().getAppContext().getString(
                                R.string.synchronization_data_value_separator) + value;
                    }
                    // values is rebuilt as the log row: full record snapshot, type upload_update,
                    // is_main_table "0".
                    values = new ContentValues();
                    values.put("table_name", mainTable);
                    values.put("fields", mainData);
                    values.put("type", "upload_update");
                    values.put("is_main_table", "0");
                    if (!uploadId.equals("-1"))
                        values.put("upload_id", uploadId);
                    // Reusing the found upload_id keeps one pending update per record where a
                    // matching entry exists.
                    updateResult = uploadTableHelper.replace(values);
                    if (updateResult > -1) {
                        Bpower2Logs.Companion.i(TAG, "upload log stored");
                    } else {
                        result = RESULT_ERROR;
                    }
                } else {
                    result = RESULT_ERROR;
                }
            } catch (Exception ex) {
                Bpower2Logs.Companion.e(TAG, "updateFields error:" + ex.getMessage());
                result = RESULT_ERROR;
            } finally {
                mainTableHelper.close();
                uploadTableHelper.close();
            }
            // The first failing row ends the transaction without marking it successful, which
            // discards all earlier rows of the batch.
            if (result != RESULT_OK) {
                database.endTransaction();
                break;
            }
        }
        if (result == RESULT_OK) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return result;
    }

    /**
     * Metoda wykorzystywana do usuwania rekordów
     *
     * @param data - pole <Vector<Vector<SimpleFormItems>>, danymi są obiekty
     *             <ul><li> - <b>data</b> - pole <Vector<SimpleFormItems>, danymi są
     *             obiekty <li>- <b>SimpleFormItems</b>,w nim dane - wartości
     *             wypełnionych pól w formatce reprezentowane w postaci: <li><ul>
     *             <li> - tableName, fieldName, initValue, newValue </ul> </ul>
     * @return RESULT_OK lub RESULT_ERROR
     */
    private int deleteFields(Vector<Vector<SimpleFormItem>> data) {
        int result = RESULT_OK;
        SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
        database.beginTransaction();
        for (Vector row : data) {
            int columns = row.size();
            try {
                String detailData = "";
                // Each item adds a condition on its field and escaped value; for example items X=7
                // and Y=A give "from T where X = '7' and Y = 'A'". The same fragment is prefixed
                // with select and delete, so both statements act on the same rows.
                String query = "from " + mainTable + " where";
                for (int i = 0; i < columns; i++) {
                    if (i > 0)
                        query += " and";
                    query += " "
                            + ((SimpleFormItem) row.get(i)).getFieldName()
                            + " = "
                            + DatabaseUtils.sqlEscapeString(((SimpleFormItem) row.get(i)).getValue());
                }

                Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * " + query, null);
                // A row with no match is skipped and still counts as success.
                if (c.getCount() > 0) {
                    // The snapshot is taken before the delete, so the upload_delete entry holds
                    // the data being removed.
                    detailData = SFARuntime.getInstance().getSfaDb().selectRowQueryAsString("select * " + query);
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("table_name", mainTable);
                    updateValues.put("fields", detailData);
                    updateValues.put("type", "upload_delete");
                    DatabaseUtils.InsertHelper uploadHelper = new DatabaseUtils.InsertHelper(database, "scn_upload");
                    long insertresult = uploadHelper.replace(updateValues);
                    if (insertresult < 0)
                        result = RESULT_ERROR;
                    else {
                        Bpower2Logs.Companion.i(TAG, "insert data for scn_upload SUCCESS");
                        // The delete runs only after its log entry has been stored.
                        database.execSQL("delete " + query);
                    }
                    c.close();
                    uploadHelper.close();
                } else
                    c.close();
            } catch (Exception ex) {
                // Exceptions are not logged here; they only set RESULT_ERROR, which rolls back the
                // batch.
                result = RESULT_ERROR;
            }
            if (result != RESULT_OK) {
                database.endTransaction();
                break;
            }
        }
        // Commits only when every row's log entry and delete succeeded, or when no row matched at
        // all.
        if (result == RESULT_OK) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        return result;
    }
}
