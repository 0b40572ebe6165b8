/*
 * Reads a stored form answer from a cursor row as text, using the first usable typed column, and
 * can turn a dictionary reference into its name. getValueByCursor makes the column choice and
 * calls getSloValue only in the UFP_SLO case, and only when READ_SLO_VALUE is passed.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pl.sellero.sfa.SFARuntime;

public class UiFormColumnsReader {

    private static final String EMPTY_VALUE = "";

    /**
     * Chooses whether a UFP_SLO value is returned as the raw id or resolved to its SLOWNIK name.
     */
    public enum ValueSloType {
        READ_SLO_VALUE,
        NOT_READ_SLO_VALUE
    }

    /**
     * The cursor must already be positioned on a row that has all five UFP columns. A column is
     * skipped when it is SQL NULL or holds the text null in any letter case. The result is
     * EMPTY_VALUE when all five are skipped.
     */
    public static String getValueByCursor(Cursor cursor, ValueSloType valueSloType){
        String value = EMPTY_VALUE;
        if (!cursor.isNull(cursor.getColumnIndex("UFP_INT")) && !cursor.getString(cursor.getColumnIndex("UFP_INT")).equalsIgnoreCase("null")) {
            value = cursor.getString(cursor.getColumnIndex("UFP_INT"));
        } else if (!cursor.isNull(cursor.getColumnIndex("UFP_DEC")) && !cursor.getString(cursor.getColumnIndex("UFP_DEC")).equalsIgnoreCase("null")) {
            // Decimals pass through double, so a stored 2 comes back as "2.0".
            value = cursor.getDouble(cursor.getColumnIndex("UFP_DEC")) + EMPTY_VALUE;
        } else if (!cursor.isNull(cursor.getColumnIndex("UFP_DATE")) && !cursor.getString(cursor.getColumnIndex("UFP_DATE")).equalsIgnoreCase("null")) {
            value = cursor.getString(cursor.getColumnIndex("UFP_DATE"));
        } else if (!cursor.isNull(cursor.getColumnIndex("UFP_TXT")) && !cursor.getString(cursor.getColumnIndex("UFP_TXT")).equalsIgnoreCase("null")) {
            value = cursor.getString(cursor.getColumnIndex("UFP_TXT"));
        } else if (!cursor.isNull(cursor.getColumnIndex("UFP_SLO")) && !cursor.getString(cursor.getColumnIndex("UFP_SLO")).equalsIgnoreCase("null")) {
            value = cursor.getString(cursor.getColumnIndex("UFP_SLO"));
            if(valueSloType == ValueSloType.READ_SLO_VALUE) {
                value = getSloValue(value);
            }
        }
        return value;
    }

    /**
     * When no SLOWNIK row matches, the id itself is returned, so an unknown id is shown as it is.
     */
    private static String getSloValue(String sloId) {
        String sloValue = sloId;
        SQLiteDatabase database = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        String query = "SELECT SLO_NAZWA FROM SLOWNIK WHERE SLO_ID = ?";
        String params[] = {
                sloId //0
        };

        Cursor cursor = database.rawQuery(query, params);
        try {
            if (cursor.moveToFirst()) {
                sloValue = cursor.getString(cursor.getColumnIndex("SLO_NAZWA"));
            }
        } finally {
            cursor.close();
        }

        return sloValue;
    }

}
