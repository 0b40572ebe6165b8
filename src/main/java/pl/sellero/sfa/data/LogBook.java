package pl.sellero.sfa.data;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Class used to save events to LogBook (@see DZIENNIK database table).<br/>
 * FIFO Queue is being periodically processed.
 * 
 */
public class LogBook {
    private static final String TAG = "LogBook";

    private static LogBook instance;

    /**
     * Constant for DZN_ZDARZENIE when App start/stop event
     */
    public static final String EVENT_APP_START_STOP = "1";
    /**
     * Constant for DZN_ZDARZENIE when Battery States (levels) event
     */
    public static final String EVENT_BATTERY_STATE = "2";
    /**
     * Constant for DZN_ZDARZENIE when Synchronization event
     */
    public static final String EVENT_SYNCHRONIZATION = "3";
    /**
     * Constant for DZN_ZDARZENIE when Customer List event
     */
    public static final String EVENT_CUSTOMER_LIST = "4";
    /**
     * Constant for DZN_ZDARZENIE when OLD_FORM_EDIT_TIME is changed
     */
    public static final String EVENT_OLD_FORM_EDIT_TIME = "7";
    /**
     * Constant for DZN_ZDARZENIE when system time is changed
     */
    public static final String EVENT_SYS_TIME_CHANGE = "8";

    /**
     * Pause in milliseconds between queue drains, and before the first one.
     */
    private long workerDelay = 100;

    private LinkedBlockingQueue<LogEvent> eventQueue = new LinkedBlockingQueue<LogEvent>();

    /**
     * Bound to the main looper, so every drain, including its database writes, runs on the UI
     * thread.
     */
    private Handler queueHandler = new Handler(Looper.getMainLooper());

    /**
     * Only the first worker is scheduled here; each worker then schedules the next, so draining
     * repeats for the life of the process.
     */
    private LogBook() {
        queueHandler.postDelayed(new QueueWorker(), workerDelay);
    }

    /**
     * Gets instance of this class
     * 
     * @return instance of this class
     */
    public static LogBook getInstance() {
        if (instance == null) {
            instance = new LogBook();
        }
        return instance;
    }

    /**
     * Stores one event to queue.<br/>
     * If time not set then current time is used
     * 
     * @param event
     *            DZN_ZDARZENIE
     * @param date
     *            DZN_DATA (can be null)
     * @param desc
     *            DZN_OPIS
     */
    public synchronized void storeLog(final String event, final String date, final String desc) {
        // A null date stays null until the worker saves the event, so the stored time is when it
        // is processed, not when it was logged.
        LogEvent logEvent = new LogEvent(event, date, desc);

        try {
            // The queue is unbounded, so put does not wait for space; a failure is only logged and
            // the event is dropped.
            eventQueue.put(logEvent);
        } catch (Exception e) {
            Bpower2Logs.Companion.i(TAG, "store log exception:" + e.getMessage());
        }
    }

    private class LogEvent {
        String event;
        String date;
        String desc;

        public LogEvent(final String eventCode, final String eventDate, final String description) {
            event = eventCode;
            date = eventDate;
            desc = description;
        }

        public String getEvent() {
            return event;
        }

        public String getDate() {
            return date;
        }

        public String getDesc() {
            return desc;
        }

    }

    private class QueueWorker implements Runnable {

        @Override
        public void run() {
            LogEvent event;
            boolean goOn = true;
            // Read once per drain; an empty string is written when no rep_id is stored.
            String empkod = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");

            // Drains every queued event in one pass and stops at the first empty poll.
            while (goOn) {
                event = eventQueue.poll();
                if (event != null) {
                    // Only events whose registry entry equals 1 are written; others are logged and
                    // discarded, not re-queued.
                    String date = event.getDate();
                    // check if event is to be saved
                    if (SysRegistryUtils.getInstance().getRegistryValue(
                            "system_log_monitor_event_" + event.getEvent(), 0) == 1) {
                        // save to DZIENNIK
                        if (date == null) {
                            Calendar cal = Calendar.getInstance();
                            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(cal
                                    .getTime());
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("DZN_ID_REP", empkod);
                        cv.put("DZN_ZDARZENIE", event.getEvent());
                        cv.put("DZN_DATA", date);
                        cv.put("DZN_OPIS", event.getDesc());
                        int result = DatabaseUtils.getInstance().saveToTableWithRange(
                                "5", "DZIENNIK", cv, "DZN_ID");
                        // -2 means the maximum id range has been reached
                        if (result == -2) {
                            // The flag reflects only the most recent save, so a later success
                            // clears it.
                            SFARuntime.getInstance().getSfaPersistence()
                                    .setBoolean("log_book_max_range_reached", true);
                        } else {
                            SFARuntime.getInstance().getSfaPersistence()
                                    .setBoolean("log_book_max_range_reached", false);
                        }

                        Bpower2Logs.Companion.i(TAG, "Saving log for event " + event.getEvent()
                                + " done with result " + result);
                    } else {
                        Bpower2Logs.Companion.i(TAG, "Saving log for event " + event.getEvent()
                                + " not active");
                    }
                } else {
                    // queue is empty
                    goOn = false;
                }
            }

            // Must stay last: this re-post keeps the queue polled, and without it events would
            // pile up unsaved.
            queueHandler.postDelayed(new QueueWorker(), workerDelay);
        }

    }
}
