package pl.sellero.sfa.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.SfaTestSupport;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.dummy.DummyPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.AndroidPerformanceMonitor;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;

/** The background work that the login and the main screen start, on ola's seed (integrations.json). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        SfaTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        ReportProgressTimer.getInstance().clearTimer();
    }

    @After
    public void tearDown() throws Exception {
        setPerformanceMonitor(DummyPerformanceMonitor.INSTANCE);
        ReportProgressTimer.getInstance().clearTimer();
        SfaTestSupport.stop();
    }

    /** MonitorPerformance=1 in settings_config.txt selects the monitor that writes to the database. */
    private static void setPerformanceMonitor(Object monitor) throws Exception {
        Field instance = SfaPerformanceMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, monitor);
    }

    /** The next service of the type that the app started, waiting for it. */
    public static Intent nextStartedService(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        SfaTestSupport.waitFor(() -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null && found[0] == null; i = shadowOf(app).getNextStartedService()) {
                found[0] = type.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private MainScreen olaOnTheMainScreen() {
        SfaTestSupport.firstSynchronization("ola", "ola123");
        return SfaTestSupport.loginToMainScreen("ola", "ola123");
    }

    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    @Test
    public void loginStartsTheServicesTracesAndCrashReports() throws Exception {
        SfaTestSupport.firstSynchronization("ola", "ola123");
        setPerformanceMonitor(AndroidPerformanceMonitor.INSTANCE);
        AndroidPerformanceMonitor.INSTANCE.init(app);
        MainScreen main = SfaTestSupport.loginToMainScreen("ola", "ola123");

        // the logbook service, with the default log limit in bytes
        Intent logbook = nextStartedService(LogbookService.class);
        assertEquals(750000, logbook.getIntExtra(LogbookService.MAX_LOG_SIZE, 0));
        assertNotNull(app.getPackageManager().resolveService(logbook, 0));

        // the main structure's trace: a task with an id from ola's range 172, its milestones, both queued for upload
        assertEquals(List.of("MAIN_DATA_STRUCT_BUILDING_190000001"), column("select PMT_NAME from PERFMON_TASK"));
        SfaTestSupport.waitFor(() -> column("select PMR_ACTION from PERFMON_TRACE").contains("END_TRACE"));
        List<String> milestones = column("select PMR_ACTION from PERFMON_TRACE where PMR_ID_TASK = 190000001 order by PMR_SEQUENCE");
        assertEquals("START_TRACE", milestones.get(0));
        assertEquals("END_TRACE", milestones.get(milestones.size() - 1));
        assertEquals(milestones.size() + 1, column("select type from scn_upload where table_name like 'PERFMON_%'").size());
        assertEquals(List.of(),
                column("select PMR_ACTION from PERFMON_TRACE where PMR_ID_TASK <> 190000001"));
        assertEquals(List.of("190000001"), column("select ZAK_MIN from ZAKRES where ZAK_TABELA = 172"));

        // crash reports carry the remote's name as the user id
        String remote = column("select name from scn_remote").get(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SfaTestSupport.waitFor(() -> remote.equals(prefs.getString("crashlytics_id", null)));
        assertEquals(remote, FirebaseCrashlytics.getInstance().getUserId());
        int recorded = FirebaseCrashlytics.getInstance().getRecordedExceptions().size();
        assertEquals(0, SFARuntime.getInstance().getSfaDb().selectCountQuery("NO_SUCH_TABLE", "1"));
        assertEquals(recorded + 1, FirebaseCrashlytics.getInstance().getRecordedExceptions().size());

        // the widget report's timer starts BarReportService after widget_task_exec_auto_refresh_period s
        Intent bar = nextStartedService(BarReportService.class);
        assertNotNull(app.getPackageManager().resolveService(bar, 0));
        Robolectric.buildIntentService(BarReportService.class, bar).create().get().onHandleIntent(bar);
        // ola's customers, then the nested script's until its failing statement; the statement after it never runs
        assertEquals(List.of("101", "102", "103"), column("select CUSTOMER_ID from WIDGET_PROGRESS order by 1"));
        assertFalse(SFARuntime.getInstance().getSfaPersistence()
                .getString(ReportProgressTimer.REPORT_PREF_LAST_PROG_GEN, "").isEmpty());
        assertFalse(ReportProgressTimer.getInstance().isBarReportExecuting());
        // and the refresh repeats
        nextStartedService(BarReportService.class);
    }

    @Test
    public void scheduledSynchronizationAlarmAsksAndSynchronizes() throws Exception {
        MainScreen main = olaOnTheMainScreen();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // autosync_mode 2: an alarm autosync_every_period (30) minutes from the login
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(30 * 60 * 1000, alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime(), 1000);

        // the alarm fires: the receiver declared in the manifest sets the flag and counts the prompt
        SharedPreferences pref = app.getSharedPreferences("synchronization_preferences_name", 0);
        fire(alarm, pref);
        assertEquals(1, pref.getInt(SynchronizationAlarmManager.REPEAT_COUNTER, 0));

        // back on the main screen the user is asked, and yes synchronizes
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        AlertDialog question = SfaTestSupport.waitForAlert();
        assertEquals(main.getString(R.string.message_want_synch), SfaTestSupport.alertMessage(question));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SynchExchangeScreen exchange = SfaTestSupport.next(main, SynchExchangeScreen.class);
        assertTrue(SfaTestSupport.techInfo(exchange), SfaTestSupport.awaitSynchronization(exchange));

        // leaving the screen clears the flag and the counter and sets the next alarm
        exchange.findViewById(R.id.synchExchangeActionButton).performClick();
        SfaTestSupport.waitFor(exchange::isFinishing); // after the data is read again
        assertFalse(pref.getBoolean("make_scheduled_synchronization", true));
        assertEquals(0, pref.getInt(SynchronizationAlarmManager.REPEAT_COUNTER, -1));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void declinedPromptArmsTheRetryUntilTheLimitThenAsksWhy() throws Exception {
        MainScreen main = olaOnTheMainScreen();
        SharedPreferences pref = app.getSharedPreferences("synchronization_preferences_name", 0);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // the regular alarm fires (counter 1); autosync_repeat_on_error 1: no arms the retry after autosync_repeat_pause (10) minutes
        fire(shadowOf(alarms).getNextScheduledAlarm(), pref);
        shadowOf(alarms).getScheduledAlarms().clear();
        assertFalse(SynchronizationSchedule.checkScheduledSync(main));
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pref.getBoolean("make_scheduled_synchronization", true));
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(10 * 60 * 1000, retry.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime(), 1000);

        // the retry fires (counter 2): past the limit, no means a reason, saved in the logbook (event 23) with the dictionary id
        fire(retry, pref);
        assertTrue(SynchronizationSchedule.isMaxRepeat());
        SynchronizationSchedule.checkScheduledSync(main);
        SfaTestSupport.waitForAlert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ReasonDialog reasons = (ReasonDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = reasons.findViewById(R.id.reason_spinner);
        assertEquals(2, spinner.getCount());
        reasons.findViewById(R.id.lm_reason_ok_button).performClick(); // the empty choice is refused
        assertTrue(reasons.isShowing());
        spinner.setSelection(1);
        reasons.findViewById(R.id.lm_reason_ok_button).performClick();
        SfaTestSupport.waitFor(() -> logBookDrained()
                && !column("select DZN_OPIS from DZIENNIK where DZN_ZDARZENIE = 23").isEmpty());
        assertEquals(List.of("19378"), column("select DZN_OPIS from DZIENNIK where DZN_ZDARZENIE = 23"));
        assertEquals(0, pref.getInt(SynchronizationAlarmManager.REPEAT_COUNTER, -1));
    }

    /** The alarm fires: the manifest's receiver sets the flag that asks for a synchronization. */
    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm, SharedPreferences pref) throws Exception {
        alarm.operation.send();
        SfaTestSupport.waitFor(() -> pref.getBoolean("make_scheduled_synchronization", false));
    }

    /** LogBook drains its queue every 100 ms of the main looper's clock. */
    private static boolean logBookDrained() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    @Test
    public void dateChangeIsLoggedWithThePreviousDate() {
        olaOnTheMainScreen();
        String sql = "select DZN_OPIS from DZIENNIK where DZN_ZDARZENIE = 8 and DZN_ID_REP = 19001 order by DZN_ID";
        // the receiver declared in the manifest logs the date of ola's newest logbook entry, none at first
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        SfaTestSupport.waitFor(() -> logBookDrained() && column(sql).size() == 1);
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        SfaTestSupport.waitFor(() -> logBookDrained() && column(sql).size() == 2);
        assertEquals(List.of("", column("select DZN_DATA from DZIENNIK where DZN_ZDARZENIE = 8 order by DZN_ID").get(0)), column(sql));
        // other broadcasts to the receiver log nothing
        new SystemDateChangedReceiver().onReceive(app, new Intent(Intent.ACTION_DATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, column(sql).size());
    }
}
