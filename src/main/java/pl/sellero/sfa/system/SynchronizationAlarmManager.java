/*
 * Schedules and receives alarm broadcasts that mark a scheduled synchronization as due. Two
 * actions exist: a period alarm set some minutes ahead on elapsed realtime, and an exact alarm at
 * a time of day on the wall clock. Both use request code 1. When a sync is due, onReceive only
 * raises make_scheduled_synchronization and increments the repeat counter in the shared preference
 * file. checkSyncAlarmOnAppStart and resetAlarms later read or clear those values. The registry
 * supplies the mode, period, retry limit and retry pause.
 */
package pl.sellero.sfa.system;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class SynchronizationAlarmManager extends BroadcastReceiver {
    /**
     * Preference key counting due alarms. It is compared against autosync_repeat_on_error before
     * each retry and set to zero by resetAlarms.
     */
    public static final String REPEAT_COUNTER = "synch_repeat_alarm_repeat_counter";

    /**
     * A raised flag means a sync is still pending, so a retry alarm is scheduled, bounded by the
     * repeat counter. Otherwise the regular schedule is restored.
     */
    public static void checkSyncAlarmOnAppStart(Context context) {
        SharedPreferences pref = context.getSharedPreferences("synchronization_preferences_name", Context.MODE_PRIVATE);
        boolean scheduledSync = pref.getBoolean("make_scheduled_synchronization", false);
        if (scheduledSync) {
            startRepeatingAlarm(context);
        } else {
            startNewAlarm(context);
        }
    }

    public static void startNewAlarm(Context context) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Matching depends on
        // the action, so each action is checked separately, and an existing alarm of either kind
        // blocks scheduling a second one.
        boolean alarmExists = PendingIntent.getBroadcast(context, 1, new Intent(context, SynchronizationAlarmManager.class).setAction("pl.sellero.sfa.system.period.synchronization"), PendingIntent.FLAG_NO_CREATE) != null ||
                PendingIntent.getBroadcast(context, 1, new Intent(context, SynchronizationAlarmManager.class).setAction("pl.sellero.sfa.system.exact.synchronization"), PendingIntent.FLAG_NO_CREATE) != null;

        if (!alarmExists) {
            int autoSyncMode = SysRegistryUtils.getInstance().getRegistryValue("autosync_mode", 0);
            System.err.println("test startNewAlarm " + autoSyncMode);
            // Mode 2 sets a period alarm of autosync_every_period minutes, only when that value is
            // positive. Mode 3 sets the exact alarm. Any other value schedules nothing.
            switch (autoSyncMode) {
                case 2:
                    int repeat = SysRegistryUtils.getInstance().getRegistryValue("autosync_every_period", 0);
                    if (repeat > 0) {
                        createPeriodAlarm(context, repeat);
                    }
                    break;

                case 3:
                    createExactTimer(context);
                    break;
            }
        }
    }

    public static void createExactTimer(Context context) {
        System.err.println("Test create exact timer");
        String timeArrString = SysRegistryUtils.getInstance().getStringRegistryValue("autosync_every_period", "");
        try {
            Date currentDateTime = new Date();
            // The registry value is read as comma-separated text here, with the alarm time in the
            // element after the comma. Example: "08:00,14:30" sets the alarm for 14:30. A missing
            // comma or a non-numeric hour or minute is caught and logged, and no alarm is set.
            String timeOfDay = timeArrString.split(",")[1];
            String[] split = timeOfDay.split(":");
            Calendar alarmCal = Calendar.getInstance();
            alarmCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(split[0]));
            alarmCal.set(Calendar.MINUTE, Integer.parseInt(split[1]));
            Date scheduledDateTime = alarmCal.getTime();

            // Seconds and milliseconds keep their current values. A time not later than now moves
            // one day ahead, and the lenient Calendar rolls 31 January to 1 February.
            if (!scheduledDateTime.after(currentDateTime)) {
                System.err.println("test set exact timer for tomorrow");
                alarmCal.set(Calendar.DAY_OF_MONTH, alarmCal.get(Calendar.DAY_OF_MONTH) + 1);
            }

            Date scheduledAlarmDate = new Date(alarmCal.getTimeInMillis());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            System.err.println("test set exact date " + sdf.format(scheduledAlarmDate));

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, SynchronizationAlarmManager.class);
            intent.setAction("pl.sellero.sfa.system.exact.synchronization");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
            // RTC uses wall-clock time and does not wake the device.
            alarmMgr.set(AlarmManager.RTC, alarmCal.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            Bpower2Logs.Companion.e("SynchronizationTimer", "createExactTimer ex " + e.getMessage());
        }
    }

    /**
     * Request code and action match any earlier period alarm. The PendingIntent is therefore
     * reused, and set replaces that alarm instead of adding a second.
     */
    public static void createPeriodAlarm(Context context, int period) {
        System.err.println("test createPeriodAlarm");
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SynchronizationAlarmManager.class);
        intent.setAction("pl.sellero.sfa.system.period.synchronization");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
        // Minutes are converted to milliseconds in int arithmetic, exact up to 35791 minutes.
        // Example: 15 gives 900000 ms after the current elapsed realtime.
        alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + period * 60 * 1000, pendingIntent);
    }

    /**
     * Returns true, meaning skip this sync, when the last sync is later than today's time from the
     * element before the comma. Example: "08:00" with a last sync today at 09:10 gives true. Any
     * parse or query failure leaves false, so the sync goes ahead.
     */
    private boolean checkLastSyncForExactAlarm() {
        Bpower2Logs.Companion.i("SyncAlarmManager", "on broadcast receive exact synchronization");

        boolean noSync = false;
        String timeString = SysRegistryUtils.getInstance().getStringRegistryValue("autosync_every_period", "");
        try {
            String timeOfDay = timeString.split(",")[0];
            String[] split = timeOfDay.split(":");
            Calendar alarmCal = Calendar.getInstance();
            alarmCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(split[0]));
            alarmCal.set(Calendar.MINUTE, Integer.parseInt(split[1]));

            String lastSyncDateString = null;
            SQLiteDatabase sfaDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            // Takes the earlier of the upload and download times as the last sync, from the first
            // row of scn_subscription only.
            Cursor cursor = sfaDb.rawQuery("SELECT CASE " +
                    "WHEN last_upload_time < last_download_time THEN last_upload_time " +
                    "ELSE last_download_time END AS last_synch " +
                    "FROM scn_subscription", null);
            if (cursor.moveToFirst()) {
                lastSyncDateString = cursor.getString(0);
            }
            cursor.close();

            Date lastSyncDate = null;
            if (lastSyncDateString != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    lastSyncDate = sdf.parse(lastSyncDateString);
                } catch (Exception e) {
                    Bpower2Logs.Companion.e("SyncAlarmManager", "onReceive exact alarm parsing last sync date ex " + e.getMessage());
                }
            }
            if (lastSyncDate != null) {
                if (lastSyncDate.after(alarmCal.getTime())) {
                    noSync = true;
                }
            }
        } catch (Exception e) {
            Bpower2Logs.Companion.e("SynchronizationTimer", "createExactTimer ex " + e.getMessage());
        }
        return noSync;
    }

    /**
     * Retries are scheduled while the counter is at most autosync_repeat_on_error, after
     * autosync_repeat_pause minutes. Example: with a limit of 2, counters 0, 1 and 2 schedule a
     * retry and 3 does not. The period action is used, so startNewAlarm sees the retry and
     * clearPeriodAlarm removes it.
     */
    public static void startRepeatingAlarm(Context context) {
        System.err.println("test startRepeatingAlarm");
        SharedPreferences pref = context.getSharedPreferences("synchronization_preferences_name", Context.MODE_PRIVATE);
        int repeatCounter = pref.getInt(REPEAT_COUNTER, 0);

        int synchRepeat = SysRegistryUtils.getInstance().getRegistryValue("autosync_repeat_on_error", 0);
        if (repeatCounter <= synchRepeat) {
            int repeat = SysRegistryUtils.getInstance().getRegistryValue("autosync_repeat_pause", 0);
            if (repeat > 0) {
                createPeriodAlarm(context, repeat);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        System.err.println("test onReceive");
        // The alarm has fired, so its PendingIntent no longer stands for a scheduled one.
        PendingIntent fired = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_NO_CREATE);
        // Otherwise startNewAlarm in the else branch below would still find this PendingIntent and
        // schedule nothing.
        if (fired != null) {
            fired.cancel();
        }
        boolean makeSync = true;
        // Only the exact alarm checks whether a sync has already happened after today's configured
        // time.
        if (intent.getAction().equals("pl.sellero.sfa.system.exact.synchronization")) {
            makeSync = !checkLastSyncForExactAlarm();
        }

        // A due sync only updates preferences here, and no alarm is scheduled. A skipped exact
        // sync goes through startNewAlarm, which in mode 3 sets the next occurrence.
        if (makeSync) {
            SharedPreferences pref = context.getSharedPreferences(
                    "synchronization_preferences_name", 0);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(REPEAT_COUNTER, pref.getInt(REPEAT_COUNTER, 0) + 1);
            editor.putBoolean("make_scheduled_synchronization", true);
            editor.apply();
        } else {
            startNewAlarm(context);
        }
    }

    /**
     * Cancels only the period-action alarm and its PendingIntent, so FLAG_NO_CREATE checks stop
     * finding it; the exact alarm is left in place.
     */
    public static void clearPeriodAlarm(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, SynchronizationAlarmManager.class).setAction("pl.sellero.sfa.system.period.synchronization"), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

    }

    public static void resetAlarms() {
        Context context = SFARuntime.getInstance().getAppContext();
        SharedPreferences pref = context.getSharedPreferences("synchronization_preferences_name", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(REPEAT_COUNTER, 0);
        editor.putBoolean("make_scheduled_synchronization", false);
        editor.apply();
        // Clearing must come before startNewAlarm, or the existing period alarm would make
        // startNewAlarm schedule nothing.
        clearPeriodAlarm(context);
        startNewAlarm(context);
    }
}
