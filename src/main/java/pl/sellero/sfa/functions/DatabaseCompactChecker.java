/*
 * Decides whether database compaction is due. It reads the last start time and the interval in
 * days, checking the user registry first and the system registry second. It adds the interval to
 * the last start and returns true only when that due time is strictly before now, at minute
 * precision. The static format is assigned inside isCompactNeeded and used by the helpers, so the
 * helpers rely on it having been called first.
 */
package pl.sellero.sfa.functions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class DatabaseCompactChecker {
    private static SimpleDateFormat format;
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    private static final String TAG = "DatabaseCompactChecker";

    private static final String LAST_START_DATE_REGISTRY_KEY = "database_compact_last_start";
    private static final String INTERVAL_DAYS_REGISTRY_KEY = "database_compact_interval_days";

    public static Boolean isCompactNeeded() {
        format = new SimpleDateFormat(DATE_FORMAT);
        // With the defaults (a long-past start and a 0-day interval), compaction is reported as
        // due.
        String lastDatabaseCompactionDate = getRegistryValue(LAST_START_DATE_REGISTRY_KEY, "1900-01-01 00:00");
        String intervalDays = getRegistryValue(INTERVAL_DAYS_REGISTRY_KEY, "0");
        // For example, a last start at 10:00 with interval 2 gives a due time of 10:00 two days
        // later. The result turns true from the minute after that.
        String lastDatabaseCompactionDatePlusInterval = addingDaysToDate(lastDatabaseCompactionDate, intervalDays);
        return dateCompareWithCurrentDate(lastDatabaseCompactionDatePlusInterval);
    }

    private static Boolean dateCompareWithCurrentDate(String dateToCompare) {
        String currentDateString = getCurrentDate();
        Date currentDate = null;
        Date dueDate = null;
        try {
            currentDate = format.parse(currentDateString);
            dueDate = format.parse(dateToCompare);
            // A due time equal to the current minute counts as not yet due.
            if (dueDate == null || dueDate.compareTo(currentDate) >= 0)
                return false;
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, e.getMessage());
            if (dueDate == null)
                Bpower2Logs.Companion.e(TAG, "Date to compare is null");
            return false;
        }
        return true;
    }

    private static String addingDaysToDate(String date, String days) {
        Calendar c = Calendar.getInstance();
        try {
            // If the stored date cannot be parsed, the calendar keeps the current time, so the
            // interval is counted from now.
            c.setTime(format.parse(date));
        } catch (ParseException e) {
            Bpower2Logs.Companion.e(TAG, e.getMessage());
        }
        // A non-numeric interval throws NumberFormatException here; it is not caught.
        c.add(Calendar.DATE, Integer.parseInt(days));
        return format.format(c.getTime());
    }

    private static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Looks the key up in USER_REGISTRY first, then SYS_REGISTRY, then falls back to the given
     * default.
     */
    private static String getRegistryValue(String registryKey, String defaultValue) {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT REU_ENTRY_VALUE FROM USER_REGISTRY WHERE REU_ENTRY_NAME = ?", new String[] {registryKey});
        if(cursor.moveToFirst()) {
            String registryValue = cursor.getString(0);
            cursor.close();
            return registryValue;
        }
        cursor.close();

        Cursor sysCursor;
        SQLiteDatabase sysDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

        sysCursor = sysDb.rawQuery("SELECT RES_ENTRY_VALUE FROM SYS_REGISTRY WHERE RES_ENTRY_NAME = ?", new String[] {registryKey});
        if(sysCursor.moveToFirst()) {
            defaultValue = sysCursor.getString(0);
        }
        sysCursor.close();
        return defaultValue;
    }


}
