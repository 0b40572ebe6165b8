/*
 * Starts the Shark Blue app for a visit's customer and later gathers its scan results for that
 * visit. launchSharkBlue picks a package name from registry entries and offers the store page when
 * nothing launchable is found. Otherwise preVisperaLaunch checks the internet connection, with
 * retry dialogs, before startBlueShark sends the open intent and records the start. The two fetch
 * methods first delete the visit's stored product prices on a background thread. Then, on the main
 * thread, they set static fields of a polling task and run it with attempt counts taken from
 * registry timings. fetchLastReport skips polling: it asks the handler to save an empty response
 * and refreshes the view.
 */
package pl.sellero.sfa.utils.vispera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.functions.BlueSharkOfflineVisitContainerTableSaver;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.utils.internet.InternetUtils;
import pl.sellero.sfa.utils.logging.VisperaFileLogger;
import pl.sellero.sfa.utils.visit.VisitContainerTable;

import timber.log.Timber;

@SuppressWarnings({"ResultOfMethodCallIgnored", "SpellCheckingInspection"})
public class VisperaLauncher {

    // Used as the log tag when getLastHourFromDb cannot parse the stored time.
    public static final String TAG = VisperaLauncher.class.getSimpleName();

    // Serves as the empty dialog title, the marker for "no time found" and "no installed package",
    // and the response string passed to saveResponse by fetchLastReport.
    private static final String EMPTY_VALUE = "";

    // Fallback package name, used only when none of the registry keys
    // interface_vispera_run_package_name1 to 9 holds a value.
    public static final String SHARK_BLUE_PACKAGE_NAME = "co.vispera.shark.blue";

    public static final String VISPERA_LOG_FILENAME = "sfa_applog.log";
    public static final String VISPERA_LOG_FILENAME_ZIP = "sfa_applog.zip";
    // Only this path is used here: both fetch methods pass it to VisperaFileLogger.initialize
    // before logging the customer and visit ids.
    public static final String VISPERA_LOG_FILENAME_PATH = "sfa_log/" + VISPERA_LOG_FILENAME;
    public static final String VISPERA_LOG_FILENAME_ZIP_PATH = "sfa_log/" + VISPERA_LOG_FILENAME_ZIP;
    public static final String VISPERA_BACKUP_LOG_FILENAME = "sfa_applog.tmp";
    public static final String VISPERA_BACKUP_LOG_FILENAME_PATH = "sfa_log/" + VISPERA_BACKUP_LOG_FILENAME;

    // Supplies the values the launcher needs: the customer id becomes store_code in the start URI,
    // and the visit id keys the price deletions, the start marker and the last-hour query;
    // saveResponse and refreshView are called by fetchLastReport.
    public interface SharkBlueResponseHandler {
        String getCustomerId();

        Long getVisitId();

        int saveResponse(String response, Context context) throws Exception;

        void refreshView();

        String getFormId();
    }

    // Callback run by startBlueShark as its last step, after the intent is sent and the start
    // marker is persisted.
    public interface AfterSharkBlueStartAction {
        void afterSharkBlueStartAction ();
    }

    // Passes no after-start callback and no result launcher, so startBlueShark falls back to
    // context.startActivity.
    public static void launchSharkBlue(FragmentActivity context, SharkBlueResponseHandler sharkBlueResponseHandler) {
        launchSharkBlue(context, sharkBlueResponseHandler, null, null);
    }

    // The launch intent from PackageManager only tests whether the chosen package has a launchable
    // activity; the app itself is opened by a separate VIEW intent built in startBlueShark.
    public static void launchSharkBlue(FragmentActivity context, SharkBlueResponseHandler sharkBlueResponseHandler, AfterSharkBlueStartAction afterSharkBlueStartAction, ActivityResultLauncher<Intent> startActivityLauncher) {
        final String blueSharkPackageName = getBlueSharkPackageName(context);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(blueSharkPackageName);
        if (intent == null) {
            DialogFactory.getYesNoAlertDialog(
                    context,
                    context.getString(R.string.vispera_not_found_alert_dialog_message),
                    0,
                    (dialog, which) -> {
                        // Only the positive answer opens the store page for the same resolved
                        // package name; any other answer just closes the dialog.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse("market://details?id=" + blueSharkPackageName));
                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(marketIntent);
                        }
                    }
            ).show();
        } else {
            // Counting starts at 1, so with the default of 3 retries, attempts 1 to 3 show the
            // plain "check internet" dialog and attempt 4 onward shows the variant with the manual
            // option.
            preVisperaLaunch(context, blueSharkPackageName, sharkBlueResponseHandler, 1, afterSharkBlueStartAction, startActivityLauncher);
        }
    }

    private static void preVisperaLaunch(FragmentActivity context, String blueSharkPackageName, SharkBlueResponseHandler sharkBlueResponseHandler, Integer attempts, AfterSharkBlueStartAction afterSharkBlueStartAction, ActivityResultLauncher<Intent> resultLauncher) {
        // Any nonzero value of this registry flag skips the connectivity check and starts the app
        // at once.
        if (SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_launch_bs_without_internet", 0) == 0) {
            if (InternetUtils.checkConnection(context)) {
                startBlueShark(context, blueSharkPackageName, sharkBlueResponseHandler, afterSharkBlueStartAction, resultLauncher);
            } else if (attempts <= SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_start_bs_app_retries", 3)) {
                DialogFactory.getCustomOptionsAlertDialog(
                        context,
                        EMPTY_VALUE,
                        context.getString(R.string.vispera_option_check_internet),
                        context.getString(R.string.vispera_no_internet_connection_alert),
                        1,
                        (dailog, which) -> {
                            // The negative button re-enters this method with attempts + 1, which
                            // runs the connectivity test again; any other button ends the flow
                            // without starting the app.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                preVisperaLaunch(context, blueSharkPackageName, sharkBlueResponseHandler, attempts + 1, afterSharkBlueStartAction, resultLauncher);
                            }
                        }
                ).show();
            } else {
                DialogFactory.getCustomOptionsAlertDialog(
                        context,
                        context.getString(R.string.vispera_option_by_hand),
                        context.getString(R.string.vispera_option_check_internet),
                        context.getString(R.string.vispera_no_internet_connection_alert_disposable),
                        1,
                        (dailog, which) -> {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                preVisperaLaunch(context, blueSharkPackageName, sharkBlueResponseHandler, attempts + 1, afterSharkBlueStartAction, resultLauncher);
                            }
                        }
                ).show();
            }
        } else {
            startBlueShark(context, blueSharkPackageName, sharkBlueResponseHandler, afterSharkBlueStartAction, resultLauncher);
        }
    }

    private static void startBlueShark(Context context, String blueSharkPackageName, SharkBlueResponseHandler sharkBlueResponseHandler, AfterSharkBlueStartAction afterSharkBlueStartAction, ActivityResultLauncher<Intent> startActivityLauncher) {
        // The customer id is appended to the query as it is; setPackage below limits the VIEW
        // intent to the resolved Shark Blue package.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("app://open.shark?store_code=" + sharkBlueResponseHandler.getCustomerId()));
        intent.setPackage(blueSharkPackageName);
        // the two-argument launchSharkBlue has no result launcher: its caller fetches the result
        // from the Vispera API, so Shark Blue is only started
        if (startActivityLauncher != null) {
            startActivityLauncher.launch(intent);
        } else {
            context.startActivity(intent);
        }
        // Offline logging of the start and of basic network info happens only when the
        // offline-read flag of BlueSharkOfflineVisitData is set.
        if (BlueSharkOfflineVisitData.getInstance().isReadBlueSharkDataOffline()) {
            BlueSharkOfflineLogSaver.saveStartBlueSharkOffline();
            BlueSharkOfflineVisitContainerTableSaver.saveNetworkBasicInfo(context);
        }
        // The start marker for the visit is written whichever way the intent was launched.
        new VisitContainerTable.VisperaSharkBlueOnlyStartDataSaver(sharkBlueResponseHandler.getVisitId()).persist(SFARuntime.getInstance().getSfaDb());

        if (afterSharkBlueStartAction != null) {
            afterSharkBlueStartAction.afterSharkBlueStartAction();
        }
    }

    public static void blueSharkFetch(final Activity context, final SharkBlueResponseHandler sharkBlueResponseHandler) {

        // With the defaults, 120 s of waiting at a 2 s interval gives maxAttempts = 60 and a delay
        // of 2000 ms between requests.
        final int maxWaitingTime = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_max_waiting_time", 120);
        final int rerunDesirableInterval = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_request_interval", 2);
        final int maxAttempts = maxWaitingTime / rerunDesirableInterval;
        // The start stamp is formatted in the device's default time zone.
        final String startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        try {
            VisperaFileLogger.initialize(VisperaLauncher.VISPERA_LOG_FILENAME_PATH);
            // A failure to set up the file logger is only printed, so the fetch still proceeds.
            VisperaFileLogger.getInstance().log(VisperaLauncher.class.getSimpleName(), String.format("Starting communication!\n\tCustomer Id/Store code: %s\tVisit Id: %s", sharkBlueResponseHandler.getCustomerId(), sharkBlueResponseHandler.getVisitId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Both the visit's own-product and alien-product price rows are removed off the
                // main thread before polling begins, so the task starts from no stored prices for
                // this visit.
                VisitContainerTable.VisperaSharkBlueProductPrice.deleteAll(SFARuntime.getInstance().getSfaDb(), sharkBlueResponseHandler.getVisitId());
                VisitContainerTable.VisperaSharkBlueAlienProductPrice.deleteAll(SFARuntime.getInstance().getSfaDb(), sharkBlueResponseHandler.getVisitId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                final int logState = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_log_gsm_params", 0);
                Timber.i("Checking GSM: %s", logState);
                final VisitContainerTable.NetworkBasicInfo fvNetworkBasicInfo;
                // Network info is captured only when log_gsm_params is 1 and the on-start setting
                // is 1 or 3; otherwise the task receives null for networkInfoOnFinish.
                if (logState == 1 && loggingOnStart()) {
                    Timber.i("Logging network state");
                    fvNetworkBasicInfo = new VisitContainerTable.NetworkBasicInfo().createPair(SFARuntime.getInstance().getSfaDb(), sharkBlueResponseHandler.getVisitId(), context);
                } else {
                    fvNetworkBasicInfo = null;
                }
                // These static fields must be set before the task is built and executed; being
                // static, they are shared, so a later fetch overwrites the start time and limit of
                // an earlier one.
                FetchBlueSharkResponseAsyncTask.lock = 10;
                FetchBlueSharkResponseAsyncTask.startTimeMilliseconds = System.currentTimeMillis();
                FetchBlueSharkResponseAsyncTask.maxTimeSeconds = maxWaitingTime;
                // Runs in onPostExecute, on the main thread, so the progress dialog can be shown
                // here; the task holds both the activity and the dialog through WeakReferences.
                FetchBlueSharkResponseAsyncTask.builder()
                        .context(new WeakReference<>(context))
                        // the task dismisses and replaces this dialog (a required field of its builder)
                        .progressDialog(new WeakReference<>(ProgressDialog.show(context, context.getString(R.string.message_please_wait), context.getString(R.string.fetching_app_scan_result))))
                        .currentAttempt(1L)
                        .delay(rerunDesirableInterval * 1000)
                        .handler(sharkBlueResponseHandler)
                        .maxAttempts(maxAttempts)
                        .maxAttemptsStep(maxAttempts)
                        .hour(getLastHourFromDb(sharkBlueResponseHandler.getVisitId()))
                        .networkInfoOnFinish(fvNetworkBasicInfo)
                        .startDate(startDate)
                        .build()
                        .execute();
            }
        }.execute();
    }

    /**
     * Starts the asynchronous task that fetches the Blue Shark response.
     */
    public static void newBlueSharkFetch(final Context context, final SharkBlueResponseHandler sharkBlueResponseHandler) {

        // Unlike blueSharkFetch, this accepts any Context, shows no progress dialog, and adds a
        // self-stop time (default 300 s) plus flags for long waiting and the no-internet message,
        // both starting false.
        final int selfStopTime = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_background_max_waiting_time", 300);

        final int maxWaitingTime = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_max_waiting_time", 120);
        final int rerunDesirableInterval = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_request_interval", 2);
        // Same derivation as in blueSharkFetch: the default 120 / 2 gives 60 attempts.
        final int maxAttempts = maxWaitingTime / rerunDesirableInterval;
        final String startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        try {
            VisperaFileLogger.initialize(VisperaLauncher.VISPERA_LOG_FILENAME_PATH);
            VisperaFileLogger.getInstance().log(VisperaLauncher.class.getSimpleName(), String.format("Starting communication!\n\tCustomer Id/Store code: %s\tVisit Id: %s", sharkBlueResponseHandler.getCustomerId(), sharkBlueResponseHandler.getVisitId()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                VisitContainerTable.VisperaSharkBlueProductPrice.deleteAll(SFARuntime.getInstance().getSfaDb(), sharkBlueResponseHandler.getVisitId());
                VisitContainerTable.VisperaSharkBlueAlienProductPrice.deleteAll(SFARuntime.getInstance().getSfaDb(), sharkBlueResponseHandler.getVisitId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                final int logState = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_log_gsm_params", 0);
                Timber.i("Checking GSM: %s", logState);
                final VisitContainerTable.NetworkBasicInfo fvNetworkBasicInfo;
                if (logState == 1 && loggingOnStart()) {
                    Timber.i("Logging network state");
                    fvNetworkBasicInfo = new VisitContainerTable.NetworkBasicInfo().createPair(SFARuntime.getInstance().getSfaDb(), sharkBlueResponseHandler.getVisitId(), context);
                } else {
                    fvNetworkBasicInfo = null;
                }
                // As above, the static fields of NewFetchBlueSharkResponseAsyncTask are filled
                // before the builder runs and are shared by all instances.
                NewFetchBlueSharkResponseAsyncTask.lock = 10;
                NewFetchBlueSharkResponseAsyncTask.startTimeMilliseconds = System.currentTimeMillis();
                NewFetchBlueSharkResponseAsyncTask.maxTimeSeconds = maxWaitingTime;
                // Each call creates its own single-thread pool; the task receives it through the
                // builder and is also run on it, rather than on AsyncTask's default executor.
                ExecutorService executor = Executors.newFixedThreadPool(1);
                NewFetchBlueSharkResponseAsyncTask.builder()
                        .context(new WeakReference<Context>(context))
                        .currentAttempt(1L)
                        .delay(rerunDesirableInterval * 1000)
                        .handler(sharkBlueResponseHandler)
                        .maxAttempts(maxAttempts)
                        .maxAttemptsStep(maxAttempts)
                        .hour(getLastHourFromDb(sharkBlueResponseHandler.getVisitId()))
                        .networkInfoOnFinish(fvNetworkBasicInfo)
                        .startDate(startDate)
                        .isLongWait(false)
                        .selfStopTime(selfStopTime)
                        .isNoInternetMsgShown(false)
                        .executor(executor)
                        .build()
                        .executeOnExecutor(executor);
            }
        }.execute();
    }

    public static void fetchLastReport(final Context context, final SharkBlueResponseHandler sharkBlueResponseHandler) {
        // The progress dialog is shown immediately, on the calling thread, and stays up until the
        // nested task has saved and refreshed.
        final ProgressDialog progress = ProgressDialog.show(context, context.getString(R.string.message_please_wait), context.getString(R.string.fetching_app_scan_result));
        final TimeZone timeZone = TimeZone.getTimeZone("UTC");
        final SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(timeZone);
        format.format(Calendar.getInstance(timeZone).getTime());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Same clearing of the visit's price rows as in the fetch methods, done before any
                // response is saved.
                VisitContainerTable.VisperaSharkBlueProductPrice.deleteAll(SFARuntime.getInstance().getSfaDb(), sharkBlueResponseHandler.getVisitId());
                VisitContainerTable.VisperaSharkBlueAlienProductPrice.deleteAll(SFARuntime.getInstance().getSfaDb(), sharkBlueResponseHandler.getVisitId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Started from onPostExecute, so the save runs only after the deletions have
                // finished.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    // SneakyThrows lets the InterruptedException from sleep and the checked
                    // Exception from saveResponse leave doInBackground without being declared.
                    @SneakyThrows
                    @Override
                    protected Void doInBackground(Void... params) {
                        // A fixed one-second pause comes before the save.
                        Thread.sleep(1000);
                        // No API polling happens here; the handler is given an empty response and
                        // decides what to store from it.
                        sharkBlueResponseHandler.saveResponse(EMPTY_VALUE, context);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // The view is refreshed before the dialog is dismissed, both on the main
                        // thread.
                        sharkBlueResponseHandler.refreshView();
                        progress.dismiss();
                    }

                }.execute();
            }
        }.execute();
    }

    // Takes WKT_CZAS1 of the row with the highest WKT_ID_OBIEKT1 among the visit's rows whose
    // WKT_ENUM_TYP is "106", then shifts it by the negated local offset. For example, 14:30:00
    // stored on a +02:00 device becomes "12:30".
    private static String getLastHourFromDb(Long visitId) {
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("SELECT " +
                        "WKT_CZAS1" +
                        " FROM " +
                        "WIZYTA_KONTENER" +
                        " WHERE " +
                        "WKT_ID_WIZYTA" + " = ?" +
                        " AND " +
                        "WKT_ENUM_TYP" + " = ?" +
                        " ORDER BY " +
                        "WKT_ID_OBIEKT1" +
                        " DESC"
                , new String[]{String.valueOf(visitId), "106"});

        String time = EMPTY_VALUE;
        // With no matching row, time stays empty, parsing fails below, and the method returns an
        // empty string.
        if (cursor.moveToFirst()) {
            time = cursor.getString(cursor.getColumnIndex("WKT_CZAS1"));
        }
        cursor.close();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastHour = EMPTY_VALUE;
        try {
            // The stored text is parsed in the default zone, so adding the negated whole-hour
            // offset and formatting again in that zone yields the UTC clock time.
            Date ld = dateFormat.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ld.getTime());
            calendar.add(Calendar.HOUR, getNumberOfHoursToSubtracted());
            lastHour = new SimpleDateFormat("HH:mm").format(calendar.getTime());
        } catch (ParseException e) {
            // A parse failure is only logged; the caller then gets an empty hour string.
            Log.d(TAG, e.getMessage());
        }
        return lastHour;
    }

    // The offset is taken for the current instant, not for the stored time being shifted.
    private static int getNumberOfHoursToSubtracted() {
        // Reads the current offset of the default zone, daylight saving included.
        int offsetMillis = TimeZone.getDefault().getOffset(Calendar.getInstance(TimeZone.getDefault()).getTimeInMillis());
        // Keeps whole hours only, for example +02:00 gives 2, so minutes of the offset are not
        // used.
        int hours = offsetMillis / (60 * 60 * 1000);
        // An offset of +02:00 gives 2, so -2 is returned.
        return -hours;
    }

    // Prefers the first configured package that is installed. With entries "a" and "b" where only
    // "b" is installed, "b" is returned; with neither installed, "a" is returned, and
    // launchSharkBlue then offers the store page for "a".
    public static String getBlueSharkPackageName(Context context){
            List<String> packageNames = getPackageNameList();
            if (packageNames.isEmpty()) {
                return SHARK_BLUE_PACKAGE_NAME;
            }
            else{
                String installedPackageName = getInstalledBlueSharkPackageName(context, packageNames);
                return installedPackageName.isEmpty() ? packageNames.get(0) : installedPackageName;
            }
    }

    // Reads keys suffixed 1 through 9, keeping their order and skipping empty values, so gaps are
    // allowed: only key 3 being set yields a one-element list.
    private static List<String> getPackageNameList(){
        List<String> result = new ArrayList<>();
        for(int packageNumber = 1; packageNumber<10; packageNumber++){
            String packageName = SysRegistryUtils.getInstance().getStringRegistryValue("interface_vispera_run_package_name" + packageNumber, "");

            if(!packageName.isEmpty()){
                result.add(packageName);
            }
        }
        return result;
    }

    // Each non-installed name resets the result to empty, so the value returned is either the
    // first installed name or an empty string, including for an empty list.
    private static String getInstalledBlueSharkPackageName(Context context, List<String> packageNameList){
        String installedPackageName = "";
        for (String packageName : packageNameList){
            installedPackageName = isPackageInstalled(context, packageName) ? packageName : EMPTY_VALUE;
            if(!installedPackageName.isEmpty()) {
                break;
            }
        }
        return installedPackageName;
    }

    // getPackageInfo with flags 0 only checks that the package is known to PackageManager;
    // NameNotFoundException is the not-installed case.
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    // Only registry values 1 and 3 enable capturing network info at the start of a fetch; 0, 2 or
    // any other value disable it.
    private static boolean loggingOnStart() {
        final int loggingOnStart = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_gsm_logging_on_start", 0);
        return loggingOnStart == 1 || loggingOnStart == 3;
    }
}
