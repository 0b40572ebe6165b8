package pl.sellero.sfa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.reflector.Reflector;

import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.screens.CoachingMenuScreen;
import pl.sellero.sfa.screens.LoginScreen;
import pl.sellero.sfa.screens.MainScreen;
import pl.sellero.sfa.screens.SynchExchangeScreen;
import pl.sellero.sfa.screens.SynchParamsScreen;
import pl.sellero.sfa.system.ReportProgressTimer;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;
import syncserver.SyncServer;

/**
 * Shared fixture of the job tests. start() in @Before gives this test's Application a fresh
 * runtime and starts the sync-server stand-in (stubs/sync-server, seed data) with the app pointed
 * at it; stop() in @After. The jobs are driven through the app's own screens; AsyncTasks and
 * Retrofit calls run on real threads, and waitFor() runs the main looper until their results
 * arrive. stop() closes the test's screens and waits for its AsyncTasks and timers, so none of them
 * works on in the next test.
 */
public final class SfaTestSupport {

    /** Seed folder of the stand-in, from the project folder that the tests run in. */
    public static final Path SEED = Path.of("stubs/sync-server/seed");
    private static final long TIMEOUT_MILLIS = 60_000;

    /** The stand-in of the running test. */
    public static SyncServer server;
    /** One port per JVM: the cloud API base URL that the stand-in sends is read once (ApiKeys). */
    private static int port;

    /** Singletons that keep the previous test's context, database or settings. */
    private static final String[] SINGLETONS = {
        "pl.sellero.sfa.SFARuntime", "pl.sellero.sfa.data.SysRegistryUtils", "pl.sellero.sfa.data.DatabaseUtils",
        "pl.sellero.sfa.data.LogBook", "pl.sellero.sfa.data.CustomersList", "pl.sellero.sfa.data.ProductsList",
        "pl.sellero.sfa.data.MerchandiseList", "pl.sellero.sfa.data.RepCardManager",
        "pl.sellero.sfa.data.CustomerCardManager", "pl.sellero.sfa.api.RetrofitClient",
        "pl.sellero.sfa.system.synch.VisitSynchConditions", "pl.sellero.sfa.data.VisperaTokenSingleton",
        "pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData",
    };

    /** The AsyncTasks of the running test that have not ended yet. */
    private static final AtomicInteger TASKS = new AtomicInteger();
    /** The screens of the running test that are not destroyed yet: 1 created, 2 started, 3 resumed. */
    private static final Map<Activity, Integer> SCREENS = new LinkedHashMap<>();

    private SfaTestSupport() {
    }

    /** Fresh runtime for this test's Application, permissions granted, stand-in started. */
    public static SyncServer start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // room for the database and the downloaded files (SFARuntime and SynchronizationTask check it);
        // Robolectric's data directory (/data) doesn't exist, so the device's internal room is set
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        resetSingletons();
        followScreensAndTasks(app);
        // the spinner shadow of every test (robolectric.properties) starts telling its listener
        pl.sellero.sfa.sales.ShadowAbsSpinnerOnDevice.quiet = false;
        SFARuntime.init(app);
        Field internal = SFARuntime.class.getDeclaredField("internalMemoryAvailable");
        internal.setAccessible(true);
        internal.setFloat(SFARuntime.getInstance(), 4096f);
        SfaDatabase.DATABASE_PATH = SfaDatabase.getDbPath(app);
        callRetrofitBackOnTheMainThread();
        server = SyncServer.start(port, SEED);
        port = server.getPort();
        SFAPersistence settings = SFARuntime.getInstance().getSfaPersistence();
        settings.setString("server_address", "http://127.0.0.1");
        settings.setString("server_port", String.valueOf(port));
        return server;
    }

    /** Back on the changed form, and yes to saving it. */
    public static void saveOnLeaving(Activity form) {
        form.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog question = waitForAlert();
        assertEquals(form.getString(R.string.message_data_changed), alertMessage(question));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a table that the stand-in holds, to read what the server received. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> serverRows(String table) throws ReflectiveOperationException {
        Field data = SyncServer.class.getDeclaredField("data");
        data.setAccessible(true);
        Method rows = data.getType().getDeclaredMethod("rows", String.class);
        rows.setAccessible(true);
        return (List<Map<String, String>>) rows.invoke(data.get(server), table);
    }

    /** The test's screens closed as when the app closes, once its work has ended; then the stand-in stopped. */
    public static void stop() throws Exception {
        awaitTasks();
        List<Activity> screens = new ArrayList<>(SCREENS.keySet());
        Collections.reverse(screens);
        for (Activity screen : screens) {
            ActivityReflector lifecycle = Reflector.reflector(ActivityReflector.class, screen);
            if (SCREENS.get(screen) == 3) {
                lifecycle.performPause();
            }
            if (SCREENS.get(screen) >= 2) {
                lifecycle.performStop(true, "test ended");
            }
            lifecycle.performDestroy();
        }
        awaitTasks();
        stopTimers();
        if (server != null) {
            server.stop();
            server = null;
        }
        resetSingletons();
    }

    /**
     * Counts the test's AsyncTasks, run one after another as the app starts them (AsyncTask's serial
     * executor), and keeps how far each screen has come.
     */
    private static void followScreensAndTasks(Application app) {
        TASKS.set(0);
        SCREENS.clear();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            TASKS.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    TASKS.decrementAndGet();
                }
            });
        });
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                SCREENS.put(activity, 1);
            }
            @Override public void onActivityStarted(Activity activity) {
                SCREENS.put(activity, 2);
            }
            @Override public void onActivityResumed(Activity activity) {
                SCREENS.put(activity, 3);
            }
            @Override public void onActivityPaused(Activity activity) {
                SCREENS.put(activity, 2);
            }
            @Override public void onActivityStopped(Activity activity) {
                SCREENS.put(activity, 1);
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
            @Override public void onActivityDestroyed(Activity activity) {
                SCREENS.remove(activity);
            }
        });
    }

    /**
     * The app's timers go on after its screens close: the widget report's one-shot
     * (ReportProgressTimer, a singleton that keeps its timer) is cancelled, as the end of the app
     * would, and Shark Blue's poll (RecyclerMonitoringFragment) ends at its next tick once offline
     * reading is off. Then runs the main looper until no timer has a task left: only then does a
     * timer's thread wait without a time limit.
     */
    private static void stopTimers() throws ReflectiveOperationException {
        Field report = ReportProgressTimer.class.getDeclaredField("timer");
        report.setAccessible(true);
        Timer timer = (Timer) report.get(ReportProgressTimer.getInstance());
        if (timer != null) {
            timer.cancel();
            report.set(ReportProgressTimer.getInstance(), null);
        }
        BlueSharkOfflineVisitData.getInstance().setReadBlueSharkDataOffline(false);
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> !thread.isDaemon()
                && thread.getClass().getName().equals("java.util.TimerThread")
                && thread.getState() != Thread.State.WAITING));
    }

    /** Runs the main looper until the test's AsyncTasks have ended and their results are handed on. */
    private static void awaitTasks() {
        waitFor(() -> TASKS.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Robolectric's fresh Application per test: SFARuntime.init ignores a second call. */
    private static void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Field instance = Class.forName(name).getDeclaredField("instance");
            if (!Modifier.isFinal(instance.getModifiers())) {
                instance.setAccessible(true);
                instance.set(null, null);
            }
        }
        // FileProvider keeps the roots of the first test's storage folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Retrofit calls back on the main thread only where java.vm.name is Dalvik, as on a device;
     * its platform is chosen once, when the class loads.
     */
    private static void callRetrofitBackOnTheMainThread() throws ClassNotFoundException {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, SfaTestSupport.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The view of the form's open tab, or null while the form has added no tab yet (Robolectric's
     * TabHost.getCurrentView() throws then instead of returning null).
     */
    public static View openTab(TabHost tabs) {
        return tabs.getCurrentTabTag() == null ? null : tabs.getCurrentView();
    }

    /** The next alert (not a progress dialog) that the app shows. */
    public static AlertDialog waitForAlert() {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String alertMessage(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    /** Starts the activity that the given one started last, as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** LoginScreen with the login and password entered and OK pressed. */
    public static LoginScreen login(String login, String password) {
        Dialog left = ShadowDialog.getLatestDialog();
        if (left != null) {
            left.dismiss();
        }
        LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        ((TextView) screen.findViewById(R.id.loginUsernameTextView)).setText(login);
        ((TextView) screen.findViewById(R.id.loginPasswordTextView)).setText(password);
        screen.findViewById(R.id.loginOkButton).performClick();
        return screen;
    }

    /**
     * The first synchronization as a new user makes it: login with no database, yes to the
     * question, then in SynchParamsScreen the stand-in's address saved and "all" synchronized.
     * Returns SynchExchangeScreen after a successful synchronization.
     */
    public static SynchExchangeScreen firstSynchronization(String login, String password) {
        SynchExchangeScreen exchange = startFirstSynchronization(login, password);
        assertTrue(techInfo(exchange), awaitSynchronization(exchange));
        return exchange;
    }

    /** The first synchronization up to the start of SynchExchangeScreen. */
    public static SynchExchangeScreen startFirstSynchronization(String login, String password) {
        LoginScreen screen = login(login, password);
        AlertDialog noDatabase = waitForAlert();
        assertEquals(screen.getString(R.string.message_no_db_go_to_synch), alertMessage(noDatabase));
        noDatabase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        SynchParamsScreen params = next(screen, SynchParamsScreen.class);
        params.findViewById(R.id.synchParamsSaveButton).performClick();
        params.findViewById(R.id.synchParamsRadioAll).performClick();
        params.findViewById(R.id.synchParamsSynchronizeButton).performClick();
        return next(params, SynchExchangeScreen.class);
    }

    /** Starts a synchronization of the type (SynchronizationTask.SYNCH_*) as the menu does. */
    public static SynchExchangeScreen synchronize(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SynchExchangeScreen.class)
                .putExtra(SynchExchangeScreen.SYNCH_TYPE, type);
        return Robolectric.buildActivity(SynchExchangeScreen.class, intent).setup().get();
    }

    /** Waits for the end of the screen's synchronization; true when it succeeded. */
    public static boolean awaitSynchronization(SynchExchangeScreen exchange) {
        TextView info = exchange.findViewById(R.id.synchExchangeSystemInfoTextView);
        String success = exchange.getString(R.string.synch_m_i_result_success);
        String failure = exchange.getString(R.string.synch_m_i_result_failed);
        waitFor(() -> info.getText().toString().equals(success) || info.getText().toString().equals(failure));
        return info.getText().toString().equals(success);
    }

    public static String techInfo(SynchExchangeScreen exchange) {
        return ((TextView) exchange.findViewById(R.id.synchExchangeTechInfoTextView)).getText().toString();
    }

    /** A real login through LoginScreen (AuthorizationTask) after the first synchronization. */
    public static MainScreen loginToMainScreen(String login, String password) {
        LoginScreen screen = login(login, password);
        waitFor(() -> screen.isFinishing());
        return next(screen, MainScreen.class);
    }

    /** The coaching menu, opened by the main screen's button. */
    public static CoachingMenuScreen coachingMenu(MainScreen main) {
        main.findViewById(R.id.main_screen_coaching_btn).performClick();
        return next(main, CoachingMenuScreen.class);
    }
}
