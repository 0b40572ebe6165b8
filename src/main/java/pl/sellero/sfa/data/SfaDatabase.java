/*
 * Wraps an SQLiteOpenHelper around one SQLite file in the app's data directory and offers
 * string-built queries, row helpers and maintenance. The schema is not built in onCreate:
 * importCleanDatabase copies a prepared asset over the file and then adds the scn_upload table,
 * which onUpgrade also rebuilds for version 2. The static DATABASE_PATH is filled in only when the
 * helper opens the file, so isDatabaseExists needs an earlier open, and importCleanDatabase opens
 * the database first. Several helpers log failures and return default values (an empty table, 0 or
 * -1) instead of throwing.
 */
package pl.sellero.sfa.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Database object
 */
public class SfaDatabase extends SQLiteOpenHelper {
    private static final String TAG = SfaDatabase.class.getSimpleName();

    /**
     * Name of the prepared database in the app assets that importCleanDatabase copies over the
     * live file.
     */
    private static final String CLEAN_DATABASE_NAME = "FuxSFA.db";
    public static final String DATABASE_NAME = "sfa_db";

    /**
     * Raising this makes the helper call onUpgrade on existing files, but onUpgrade only acts when
     * the new version is 2.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Static and mutable: the wrapper in the constructor assigns it each time it opens the file,
     * and it is null before that. getDbPath's trailing slash lets callers append DATABASE_NAME
     * directly.
     */
    public static String DATABASE_PATH;
    public static final String DATABASE_EXTERNAL_PATH = Environment.getExternalStorageDirectory() + "/SFA/";

    /**
     * upload_id is an INTEGER PRIMARY KEY, so SQLite treats it as the rowid alias and assigns it
     * when an insert omits it. The statement has no IF NOT EXISTS, so running it on a database
     * that already holds the table throws.
     */
    private static final String SCN_UPLOAD_QUERY = "create table scn_upload(is_main_table NUMERIC DEFAULT 0, type varchar(32), upload_id integer PRIMARY KEY, table_name varchar(32), fields TEXT," +
            "scnu_timestamp timestamp default current_timestamp," +
            "last_upload_time varchar(32) default ''" +
            ")";

    private final Context appContext;

    /**
     * Constructor.
     */
    public SfaDatabase(Context context) {
        // The wrapper redirects the context's openOrCreateDatabase. When the helper opens its file
        // through it, the file sits in the data directory's databases folder, which is created on
        // demand, and opens with CREATE_IF_NECESSARY, ignoring the mode and factory arguments.
        super(new ContextWrapper(context){
            @Override
            public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
                DATABASE_PATH = getDbPath(context);

                File file = new File(DATABASE_PATH);
                if (!file.exists()) {
                    file.mkdirs();
                }

                // getDbPath already ends in a slash, so this path has a doubled separator. It
                // still names the same file that other methods reach as DATABASE_PATH +
                // DATABASE_NAME.
                return SQLiteDatabase.openDatabase(DATABASE_PATH + "/" + DATABASE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            }
        }, DATABASE_NAME, null, DATABASE_VERSION);
        // Kept for string resources and for the assets that importCleanDatabase reads.
        appContext = context;
    }

    public static String getDbPath(Context context) {
        return context.getApplicationInfo().dataDir + "/databases/";
    }

    /**
     * Gets default value separator in SCN json field.
     *
     * @return value separator
     */
    public String getDefaultScnSeparator() {
        return appContext.getString(R.string.synchronization_data_value_separator);
    }

    /**
     * Creates nothing; the tables come from the asset copy made by importCleanDatabase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Bpower2Logs.Companion.i(SfaDatabase.class.getSimpleName(), "onUpgrade SFADB from:" + oldVersion + " to:" + newVersion);
        // Only the step to version 2 is handled, and it drops and rebuilds scn_upload empty, so
        // its rows are lost. Errors are logged and swallowed, so the version change still goes
        // through.
        if (newVersion == 2) {
            try {
                db.execSQL("drop table if exists scn_upload");
                db.execSQL(SCN_UPLOAD_QUERY);
            } catch (Exception e) {
                Bpower2Logs.Companion.e(SfaDatabase.class.getSimpleName(), "error during creating scn_upload table:" + e.getMessage());
            }
        }
    }

    /**
     * Opens its own read-only connection at DATABASE_PATH + DATABASE_NAME and checks for a table
     * named scn_user. A missing file, a failed open or an absent table all give false.
     */
    public boolean isDatabaseExists() {
        try {
            SQLiteDatabase m_db = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
            Cursor cursor = m_db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='scn_user'", new String[]{});
            if (cursor.getCount() > 0) {
                cursor.close();
                m_db.close();
                return true;
            }

            cursor.close();
            m_db.close();
        } catch (SQLiteException e) {
            Bpower2Logs.Companion.i(SfaDatabase.class.getSimpleName(), "isDatabaseExists (SQLiteException) :" + e.getMessage());
            return false;
        } catch (Exception e) {
            Bpower2Logs.Companion.i(SfaDatabase.class.getSimpleName(), "isDatabaseExists (Exception) :" + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * Imports clean database from assets.
     *
     * @return true, if clean database were imported.
     */
    public boolean importCleanDatabase() {
        // Turns true only once the whole asset has been copied; the scn_upload step afterwards
        // does not change it.
        boolean result = false;

        // init DB
        try {
            // Opening through the helper runs the wrapper, which sets DATABASE_PATH and creates
            // the databases folder. On a first run, the output path below would otherwise start
            // with "null". Closing releases the helper's connection before the file is
            // overwritten.
            SQLiteDatabase m_db = getReadableDatabase();
            if (m_db != null) {
                Bpower2Logs.Companion.i(SfaDatabase.class.getSimpleName(), "empty db created succesfully");
                m_db.close();
            }
        } catch (Exception e) {
            Bpower2Logs.Companion.e(SfaDatabase.class.getSimpleName(), "error during opening empty DB after copy:" + e.getMessage());
        }

        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = appContext.getAssets().open(CLEAN_DATABASE_NAME);

            String outFileName = DATABASE_PATH + DATABASE_NAME;
            myOutput = new FileOutputStream(outFileName);

            // Copies in 1 KB chunks until read returns -1 at end of stream, which fully overwrites
            // any existing database file.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
            result = true;

            Bpower2Logs.Companion.i(SfaDatabase.class.getSimpleName(), "database put successfuly");
        } catch (IOException e) {
            Bpower2Logs.Companion.e(SfaDatabase.class.getSimpleName(), "error during db init:" + e.getMessage());
        } finally {
            // Closing again here covers the case where an IOException stopped the copy before the
            // explicit closes above.
            if (myInput != null) {
                try {
                    myInput.close();
                } catch (IOException e) {
                    Bpower2Logs.Companion.e(TAG, e.getMessage());
                }
            }

            if (myOutput != null) {
                try {
                    myOutput.flush();
                    myOutput.close();
                } catch (IOException e) {
                    Bpower2Logs.Companion.e(TAG, e.getMessage());
                }
            }
        }

        // ensure that scn_upload table will be created
        try {
            // Creates scn_upload in the copied database. If the asset already has the table,
            // CREATE TABLE fails and the error is only logged.
            SQLiteDatabase m_db = getReadableDatabase();
            m_db.execSQL(SCN_UPLOAD_QUERY);
            m_db.close();
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "error during creating scn_upload table:" + e.getMessage());
        }

        return result;
    }

    /**
     * Makes a simple select.
     *
     * @param query the query
     * @return data of the first row as Hashtable.
     */
    public Hashtable selectRowQuery(String query, Vector<Class> resultTypes) {
        return selectRowQuery(query, resultTypes, null);
    }

    /**
     * Makes a simple select.
     *
     * @param query the query
     * @return data of the first row as Hashtable.
     */
    public Hashtable selectRowQuery(String query, Vector<Class> resultTypes, String[] whereArgs) {
        Hashtable result = new Hashtable();

        // whereArgs bind the ? placeholders in query. Try-with-resources closes the cursor, and
        // any exception is logged, so no rows or a failure both return an empty table.
        try (Cursor cursor = getReadableDatabase().rawQuery(query, whereArgs);) {
            if (cursor.moveToFirst()) {
                // Without types, every column is read as text under its lowercased name. A SQL
                // NULL makes Hashtable.put throw, so the catch stores "NULL" instead.
                if (resultTypes == null) {
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        try {
                            result.put(cursor.getColumnName(i).toLowerCase(), cursor.getString(i));
                        } catch (Exception e) {
                            result.put(cursor.getColumnName(i).toLowerCase(), "NULL");
                        }
                    }
                } else {
                    // resultTypes are matched to columns by position, and keys keep the column
                    // name's case here. Types other than Integer, String and Long are skipped.
                    // Listing more types than columns makes getColumnName throw, and the entries
                    // already put are returned.
                    for (int i = 0; i < resultTypes.size(); i++) {
                        if (resultTypes.get(i) == Integer.class) {
                            result.put(cursor.getColumnName(i), cursor.getInt(i));
                        } else if (resultTypes.get(i) == String.class) {
                            // Hashtable rejects null values, so a SQL NULL is stored as the text
                            // "NULL", as in the untyped branch above.
                            String value = cursor.getString(i);
                            result.put(cursor.getColumnName(i), value != null ? value : "NULL");
                        } else if (resultTypes.get(i) == Long.class) {
                            result.put(cursor.getColumnName(i), cursor.getLong(i));
                        }
                    }
                }
            }

        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, e.getMessage());
        }

        return result;
    }

    /**
     * Selects multiple rows query.
     *
     * @param query query
     * @return list of all rows
     */
    public List<String> selectMultipleRowsAsString(String query) {
        List<String> result = new ArrayList<>();
        // Each row becomes COLUMN<sep>value pairs joined by "|", with the resource separator as
        // <sep>. For example, columns id=5 and name=abc give "ID<sep>5|NAME<sep>abc". A SQL NULL
        // appears as the text null, and errors from rawQuery propagate to the caller.
        String separator = SFARuntime.getInstance().getAppContext().getString(R.string.synchronization_data_value_separator);
        Cursor cursor = getReadableDatabase().rawQuery(query, null);

        // The cursor starts before the first row, so moveToNext visits each row once, and an empty
        // result gives an empty list.
        while (cursor.moveToNext()) {
            String row = "";
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (!row.equals("")) {
                    row += "|";
                }
                row += cursor.getColumnName(i).toUpperCase() + separator + cursor.getString(i);
            }

            result.add(row);
        }

        cursor.close();
        return result;
    }

    /**
     * Makes a simple select.
     *
     * @param query the query
     * @return data of the first row as String
     */
    public String selectRowQueryAsString(String query) {
        // Same format as selectMultipleRowsAsString, but for the first row only; no rows gives the
        // empty string.
        String result = "";
        String separator = SFARuntime.getInstance().getAppContext().getString(R.string.synchronization_data_value_separator);
        Cursor cursor = getReadableDatabase().rawQuery(query, null);

        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (!result.equals("")) {
                    result += "|";
                }
                result += cursor.getColumnName(i).toUpperCase() + separator + cursor.getString(i);
            }
        }

        cursor.close();
        return result;
    }

    /**
     * Selects count result. For simple query with count() only. No params, no subqueries
     *
     * @param fromPart  join query
     * @param wherePart condition
     * @return count value or 0 as default/error value.
     */
    public int selectCountQuery(String fromPart, String wherePart) {
        // Both parts are pasted in as raw SQL: fromPart "t" and wherePart "t.done=1" give "select
        // count(*) from t where t.done=1". wherePart cannot be empty, since "where " alone is
        // invalid SQL and ends in the catch.
        String query = "select count(*) from " + fromPart + " where " + wherePart;
        int result = 0;

        // A failure is reported to Crashlytics, and the method returns 0, the same value as a real
        // zero count.
        try (Cursor cursor = getReadableDatabase().rawQuery(query, null)) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;
    }

    /**
     * Performs insert query.
     *
     * @param tableName table name
     * @param values    colum values
     * @return inserted row Id or -1 on error
     */
    public long insertRowQuery(String tableName, ContentValues values) {
        long id = -1;

        try {
            // SQLiteDatabase.insert itself also returns -1 when it fails without throwing.
            id = getWritableDatabase().insert(tableName, null, values);
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "insertRowQuery error:" + e.getMessage());
        }

        return id;
    }

    /**
     * Updates the row
     *
     * @param tableName   table name to update
     * @param values      values
     * @param whereClause select clause
     * @return number of modified rows or 0 on error
     */
    public long updateRowQuery(String tableName, ContentValues values, String whereClause) {
        long rowId = 0;

        try {
            // No selection args are passed, so whereClause must hold literal values, and a null
            // whereClause updates every row.
            rowId = getWritableDatabase().update(tableName, values, whereClause, null);
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "updateRowQuery error:" + e.getMessage());
        }

        return rowId;
    }

    /**
     * Deletes the row.
     *
     * @param tableName   table name to update
     * @param whereClause select clause
     * @return number of deleted rows or -1 on error
     */
    public long deleteRowQuery(String tableName, String whereClause) {
        long rowId = -1;

        try {
            // A null whereClause deletes every row. -1 comes only from an exception; no matching
            // rows returns 0.
            rowId = getWritableDatabase().delete(tableName, whereClause, null);
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "insertRowQuery error:" + e.getMessage());
        }

        return rowId;
    }

    /**
     * Gets primary key for specified table.
     *
     * @param table table name.
     * @return primary keys vector or empty vector
     */
    public Vector<String> getPrimaryKeysFromTable(String table) {
        Vector<String> result = new Vector<String>();
        // table_info returns one row per column, with the name at index 1 and the key position at
        // index 5 (0 for non-key columns). Keys come out in column order, and an unknown table
        // yields an empty vector.
        String query = "pragma table_info(" + table + ")";

        Cursor cur = getReadableDatabase().rawQuery(query, null);
        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                if (cur.getInt(5) > 0) {
                    result.add(cur.getString(1));
                }
                cur.moveToNext();
            }
        }

        cur.close();
        return result;
    }

    public boolean compactDb() {
        Bpower2Logs.Companion.i(TAG, "Compacting DB");

        boolean result = false;
        try {
            // check current database size and registry limit
            long dbSize = new File(this.getReadableDatabase().getPath()).length();
            // The registry value counts megabytes of 1,000,000 bytes, so 50 gives a
            // 50,000,000-byte limit. A value of 0, the default passed here, makes any non-empty
            // file exceed the limit.
            long limit = 1000000 * SysRegistryUtils.getInstance().getRegistryValue("database_compact_filesize_limit_mb", 0);
            Bpower2Logs.Companion.i(TAG, "Compacting DB - current DB size:" + dbSize + " limit:" + limit);

            if (dbSize > limit) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The start time is saved before VACUUM runs, so it is recorded even if VACUUM
                // then throws.
                DatabaseUtils.getInstance().saveUserRegistryData("database_compact_last_start", sdf.format(Calendar.getInstance().getTime()));

                // VACUUM rebuilds the whole file to drop free pages and needs a writable
                // connection. result becomes true only if it completes without an exception.
                this.getWritableDatabase().execSQL("VACUUM");
                result = true;

                Bpower2Logs.Companion.i(TAG, "Compacting DB - success");
            } else {
                Bpower2Logs.Companion.i(TAG, "Compacting DB - not needed, limit not reached");

            }
        } catch (Exception ex) {
            Bpower2Logs.Companion.i(TAG, "Compacting DB - exception:" + ex.getMessage());
        }

        return result;
    }
}
