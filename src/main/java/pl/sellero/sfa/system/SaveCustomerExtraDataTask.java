/*
 * Background task that upserts one extra value for a customer into KLI_SLO, KLI_NUM or KLI_TXT,
 * chosen by a case-insensitive table name. Each branch looks for a row with the customer ID and
 * number, then has DatabaseUtils either update it or insert a new one, passing those two columns
 * as the key. Any other table name does nothing.
 */
package pl.sellero.sfa.system;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.DatabaseUtils;

public class SaveCustomerExtraDataTask extends AsyncTask<Void, Void, Void> {

    /**
     * All four fields are set once in the constructor and read only in doInBackground.
     */
    String tableName;
    String customerId;
    String primaryFieldValue;
    String value;

    public SaveCustomerExtraDataTask(String tableName, String customerId, String primaryFieldValue, String value){
        this.tableName = tableName;
        this.customerId = customerId;
        this.primaryFieldValue = primaryFieldValue;
        this.value = value;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null tableName throws NullPointerException here, on the background thread.
        if (tableName.equalsIgnoreCase("KLI_SLO")) {
            ContentValues values = new ContentValues();
            values.put("KLS_ID_KLIENT", customerId);
            values.put("KLS_NR", primaryFieldValue);
            values.put("KLS_SLO", value);
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            // Only whether a row exists matters, since the cursor's columns are never read. For
            // example, customer "17" with number "3" already stored leads to an update rather than
            // a second row.
            Cursor cursor = db.rawQuery("SELECT * FROM KLI_SLO WHERE KLS_ID_KLIENT = ? AND KLS_NR = ?", new String[]{String.valueOf(customerId), primaryFieldValue});
            if (cursor.moveToFirst()) {
                // The two key column names passed here are the same columns used in the lookup
                // above.
                DatabaseUtils.getInstance().updateInTableWithMultiplePids("KLI_SLO", values, new String[]{"KLS_ID_KLIENT", "KLS_NR"});
            } else {
                DatabaseUtils.getInstance().saveToTableWithoutRange("KLI_SLO", values, new String[]{"KLS_ID_KLIENT", "KLS_NR"});
            }
            cursor.close();
        } else if (tableName.equalsIgnoreCase("KLI_NUM")) {
            ContentValues values = new ContentValues();
            values.put("KLN_ID_KLIENT", customerId);
            values.put("KLN_NR", primaryFieldValue);
            values.put("KLN_NUM", value);
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM KLI_NUM WHERE KLN_ID_KLIENT = ? AND KLN_NR = ?", new String[]{customerId, primaryFieldValue});
            if (cursor.moveToFirst()) {
                DatabaseUtils.getInstance().updateInTableWithMultiplePids("KLI_NUM", values, new String[]{"KLN_ID_KLIENT", "KLN_NR"});
            } else {
                DatabaseUtils.getInstance().saveToTableWithoutRange("KLI_NUM", values, new String[]{"KLN_ID_KLIENT", "KLN_NR"});
            }
            cursor.close();
        } else if (tableName.equalsIgnoreCase("KLI_TXT")) {
            ContentValues values = new ContentValues();
            values.put("KLT_ID_KLIENT", customerId);
            values.put("KLT_NR", primaryFieldValue);
            values.put("KLT_TXT", value);
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM KLI_TXT WHERE KLT_ID_KLIENT = ? AND KLT_NR = ?", new String[]{customerId, primaryFieldValue});
            if (cursor.moveToFirst()) {
                DatabaseUtils.getInstance().updateInTableWithMultiplePids("KLI_TXT", values, new String[]{"KLT_ID_KLIENT", "KLT_NR"});
            } else {
                DatabaseUtils.getInstance().saveToTableWithoutRange("KLI_TXT", values, new String[]{"KLT_ID_KLIENT", "KLT_NR"});
            }
            cursor.close();
        }

        return null;
    }
}
