/*
 * Polls for a remote scan response on a background thread, one attempt per task, and handles each
 * result on the UI thread by updating a shared communication log, showing or dismissing dialogs
 * and starting the next task. Each attempt waits and then asks the handler to fetch and save the
 * response. onPostExecute maps the returned code to a log state and then either finishes, retries
 * with the attempt count raised, or keeps polling at the same count while a no-connection or
 * attempts-exceeded dialog is up. Follow-up tasks are built through the private all-args
 * constructor, so they share the log object and the dialog references. The static lock is shared
 * by every instance: a cancel from either dialog sets it to 20, and all later results are ignored.
 */
package pl.sellero.sfa.utils.vispera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.internet.InternetUtils;
import pl.sellero.sfa.utils.logging.VisperaFileLogger;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.sql.Dictionary;
import pl.sellero.sfa.utils.vispera.VisperaLauncher.SharkBlueResponseHandler;
import pl.sellero.sfa.utils.visit.VisitContainerTable.NetworkBasicInfo;
import pl.sellero.sfa.utils.visit.VisitContainerTable.VisperaCommunicationLog;

import timber.log.Timber;

/**
 * The builder is the entry point. Follow-up tasks use the all-args constructor to pass on the log,
 * the dialog references and the shown-flags; the booleans are copied by value, so each task keeps
 * its own copy of the flags.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class FetchBlueSharkResponseAsyncTask extends AsyncTask<Integer, Void, Integer> {

    /**
     * Codes returned by doInBackground and read in onPostExecute. 100 ends the chain, 110 and 130
     * keep polling at the same attempt, 120 persists state 4, and any other code, such as 101 or
     * 140, goes through rerun().
     */
    public static final int RESULT_DATA_SAVED = 100;
    public static final int RESULT_DATA_NOT_SAVED = 101;
    public static final int RESULT_NO_INTERNET_CONNECTION = 110;
    public static final int RESULT_CONTEXT_GONE = 120;
    public static final int RESULT_GENERAL_ERROR = 130;
    public static final int RESULT_HOST_ERROR = 140;
    /**
     * These are static, so all tasks share them, and they are only read here. Once more than
     * maxTimeSeconds have passed since startTimeMilliseconds, doInBackground sets currentAttempt
     * to maxAttempts so that rerun() stops counting up.
     */
    public static long startTimeMilliseconds;
    public static long maxTimeSeconds;
    public static final String TAG = FetchBlueSharkResponseAsyncTask.class.getSimpleName();
    /**
     * 10 means results are handled. The cancel button in either dialog sets it to 20, and after
     * that onPostExecute skips all handling and no spot starts a new task; because it is static,
     * the change also reaches tasks already queued.
     */
    public static int lock = 10;
    @NonNull
    private final WeakReference<Activity> context;
    @NonNull
    private WeakReference<ProgressDialog> progressDialog;
    @NonNull
    private final long maxAttempts;
    @NonNull
    private final long maxAttemptsStep;
    @NonNull
    private long currentAttempt;
    @NonNull
    private final int delay;
    @NonNull
    private final String hour;
    @NonNull
    private final SharkBlueResponseHandler handler;
    @NonNull
    private final String startDate;

    /**
     * One record per chain, built by the first task and handed on to every follow-up.
     */
    private VisperaCommunicationLog log;
    private WeakReference<ProgressDialog> exceededAttemptsDialog;
    /**
     * The flags tell whether this chain's blocking dialogs are currently up; they decide whether a
     * dialog is built again and whether polling continues after attempts run out.
     */
    private boolean isExceededAttemptsDialogShown = false;
    private WeakReference<ProgressDialog> noInternetConnectionDialog;
    private boolean isNoInternetConnectionShown = false;
    private NetworkBasicInfo networkInfoOnFinish;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Timber.tag(TAG).i("Rerunning: %s / %s", currentAttempt, maxAttempts);
        // Only the first task builds the record, so connectionAttempt keeps the first task's
        // number and communicationStart keeps the chain's start date.
        if (log == null) {
            log = VisperaCommunicationLog.builder()
                    .communicationInterruptReason(0L)
                    .connectionAttempt(currentAttempt)
                    .errorMsg("")
                    .visitId(handler.getVisitId())
                    .communicationStart(startDate)
                    .connectionState(0L)
                    .build();
        }
    }

    /**
     * SneakyThrows lets the InterruptedException from Thread.sleep escape without a throws clause.
     */
    @SneakyThrows
    @Override
    protected Integer doInBackground(Integer... integers) {
        // A single argument adds extra milliseconds; follow-ups call execute() with no arguments,
        // get an empty array and sleep only delay. For example, delay 2000 with execute(3000)
        // sleeps 5000 ms.
        if (integers != null && integers.length == 1) {
            Thread.sleep(delay + integers[0]);
        } else {
            Thread.sleep(delay);
        }
        // The division is in whole seconds: with maxTimeSeconds 90, 90999 ms elapsed gives 90 and
        // does not trip, while 91000 ms gives 91 and forces the maximum attempt.
        if (((System.currentTimeMillis() - startTimeMilliseconds) / 1000) > maxTimeSeconds) {
            currentAttempt = maxAttempts;
        }
        // if context is not nullified
        if (context.get() != null) {
            // if no internet connection
            if (!InternetUtils.checkConnection(context.get()))
                return RESULT_NO_INTERNET_CONNECTION;
            // Any exception from the handler is logged and becomes 130, so the chain treats it
            // like a lost connection and keeps polling.
            try {
                return handler.saveResponse(hour, context.get());
            } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG, e.getMessage());
                return RESULT_GENERAL_ERROR;
            }
        } else {
            return RESULT_CONTEXT_GONE;
        }
    }

    @Override
    protected void onPostExecute(Integer i) {
        try {
            // Writes the code legend to the file log; a failure here is only printed and does not
            // stop the handling.
            VisperaFileLogger.getInstance().log("Async", String.format("Post processing code [%s]" +
                    "\n\t100=SUCCESS-DATA-SAVED" +
                    "\n\t101=SUCCESS-NO-DATA" +
                    "\n\t110=ERROR-NO-INTERNET" +
                    "\n\t120=ERROR-APP-CLOSED" +
                    "\n\t130=GENERAL-ERROR (REQUEST TIMEOUT MOST CASES)", i));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Timber.tag(TAG).i("Try:\t%s PRE-PROCESSING\nResult:\t%s\nLock:\t%s\nPD-!null:\t%s\nPD-!Show:\t%s\nID-Show:\t%s\nEA-Show:\t%s\n",
                currentAttempt,
                i,
                lock,
                progressDialog.get() != null,
                (progressDialog.get() != null ? !progressDialog.get().isShowing() : false),
                (noInternetConnectionDialog != null && noInternetConnectionDialog.get() != null ? noInternetConnectionDialog.get().isShowing() : false),
                (exceededAttemptsDialog != null && exceededAttemptsDialog.get() != null ? exceededAttemptsDialog.get().isShowing() : false)
        );
        // All handling needs a live, non-finishing activity and an unlocked chain; otherwise the
        // result is dropped and no follow-up starts.
        if (context.get() != null && !context.get().isFinishing() && lock == 10) {

            // Persists the error states for 110 and 130 before the branches below run.
            saveLog(i);

            Context ctx = context.get();
            Timber.tag(TAG).i("Result: %s", i);

            // For any code other than 110, the flag is cleared; if the no-connection dialog is
            // still showing, it is replaced by a fresh progress dialog.
            if (i != RESULT_NO_INTERNET_CONNECTION) {
                if (isNoInternetConnectionShown) {
                    isNoInternetConnectionShown = false;
                    if (noInternetConnectionDialog != null && noInternetConnectionDialog.get() != null && noInternetConnectionDialog.get().isShowing()) {
                        noInternetConnectionDialog.get().dismiss();
                        if (progressDialog.get() != null) {
                            progressDialog.get().dismiss();
                        }
                        progressDialog = new WeakReference<>(ProgressDialog.show(context.get(), context.get().getString(R.string.message_please_wait), context.get().getString(R.string.fetching_app_scan_result)));
                    }
                }
            }

            // Success path: persists state 0 with an empty message, refreshes the view, closes
            // both dialogs and flushes the file log. No follow-up is started, so the chain ends
            // here.
            if (i == RESULT_DATA_SAVED) {
                String communicationEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                log.setCommunicationEnd(communicationEnd);
                log.setConnectionState(0L);
                log.setErrorMsg("");
                log.persist(context.get(), SFARuntime.getInstance().getSfaDb());
                handler.refreshView();
                // Network end info is written only when this registry value is 1 and
                // loggingOnStop() also returns true.
                if (SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_log_gsm_params", 0) == 1) {
                    if (loggingOnStop()) {
                        networkInfoOnFinish.updateEnd(SFARuntime.getInstance().getSfaDb(), ctx, networkInfoOnFinish);
                    }
                }
                if (isExceededAttemptsDialogShown) {
                    if (exceededAttemptsDialog != null && exceededAttemptsDialog.get() != null) {
                        if (exceededAttemptsDialog.get().isShowing()) {
                            exceededAttemptsDialog.get().dismiss();
                        }
                    }
                }
                if (progressDialog.get() != null && progressDialog.get().isShowing()) {
                    progressDialog.get().dismiss();
                }
                try {
                    VisperaFileLogger.getInstance().saveLog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 110 and 130 both lead to the same no-connection dialog, and the file log labels
                // both as no connection.
                if (i == RESULT_NO_INTERNET_CONNECTION || i == RESULT_GENERAL_ERROR) {
                    try {
                        VisperaFileLogger.getInstance().log("ApiClient", "No internet connection.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (progressDialog.get() != null && progressDialog.get().isShowing()) {
                        progressDialog.get().dismiss();
                    }
                    // The dialog is built only while the flag is false. Its non-cancelable dialog
                    // offers a single button that ends the chain.
                    if (!isNoInternetConnectionShown) {
                        ProgressDialog pd = new ProgressDialog(this.context.get());
                        pd.setMessage(ctx.getString(R.string.no_internet_connection_msg_try_again));
                        pd.setCancelable(false);
                        pd.setTitle(this.context.get().getString(R.string.message_please_wait));
                        pd.setButton(DialogInterface.BUTTON_POSITIVE, this.context.get().getString(R.string.button_cancel_label), (dialog, b) -> {
                            if (b == DialogInterface.BUTTON_POSITIVE) {
                                dialog.dismiss();
                                final String communicationEnd1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                                log.setCommunicationEnd(communicationEnd1);
                                log.setConnectionState(3L);
                                log.persist(this.context.get(), SFARuntime.getInstance().getSfaDb());
                                // From here on, every queued or running task drops its result.
                                lock = 20;
                                if (SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_log_gsm_params", 0) == 1) {
                                    if (loggingOnStop()) {
                                        networkInfoOnFinish.updateEnd(SFARuntime.getInstance().getSfaDb(), ctx, networkInfoOnFinish);
                                    }
                                }
                                try {
                                    VisperaFileLogger.getInstance().log("ApiClient", "Canceled by user. More logs may appear after, but any result are being ignored from now on!");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        noInternetConnectionDialog = new WeakReference<>(pd);
                        // Only one blocking dialog stays up, so the attempts-exceeded dialog gives
                        // way to the no-connection dialog.
                        if (isExceededAttemptsDialogShown && exceededAttemptsDialog.get() != null && exceededAttemptsDialog.get().isShowing()) {
                            exceededAttemptsDialog.get().dismiss();
                            isExceededAttemptsDialogShown = false;
                        }
                        // The flag becomes true only if the dialog was really shown; otherwise the
                        // check below starts no follow-up.
                        if (context.get() != null && !context.get().isFinishing()) {
                            noInternetConnectionDialog.get().show();
                            isNoInternetConnectionShown = true;
                        }
                    }
                    // The follow-up keeps the same currentAttempt, so connection errors do not use
                    // up attempts; polling repeats every delay ms until another code arrives or
                    // the user cancels.
                    if (lock == 10 && isNoInternetConnectionShown) {
                        new FetchBlueSharkResponseAsyncTask(context, progressDialog, maxAttempts, maxAttemptsStep, currentAttempt, delay, hour, handler, startDate, log, exceededAttemptsDialog, isExceededAttemptsDialogShown, noInternetConnectionDialog, isNoInternetConnectionShown, networkInfoOnFinish).execute();
                    }
                } else {
                    if (i == RESULT_CONTEXT_GONE) {
                        // State 4 with "Context Gone." is persisted, and no follow-up is started.
                        String communicationEnd1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                        log.setErrorMsg("Context Gone.");
                        log.setCommunicationEnd(communicationEnd1);
                        log.setConnectionState(4L);
                        log.persist(context.get(), SFARuntime.getInstance().getSfaDb());
                    } else {
                        // Any other code, such as 101, counts as a spent attempt.
                        rerun();
                    }
                }
            }
        }
        // Once the chain is cancelled, results are dropped, but file log entries written since the
        // cancel are still saved.
        if (lock != 10) {
            try {
                VisperaFileLogger.getInstance().saveLog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Timber.tag(TAG).i("Try:\t%s POST-PROCESSING\nResult:\t%s\nLock:\t%s\nPD-!null:\t%s\nPD-!Show:\t%s\nID-Show:\t%s\nEA-Show:\t%s\n",
                currentAttempt,
                i,
                lock,
                progressDialog.get() != null,
                (progressDialog.get() != null ? !progressDialog.get().isShowing() : false),
                (noInternetConnectionDialog != null && noInternetConnectionDialog.get() != null ? noInternetConnectionDialog.get().isShowing() : false),
                (exceededAttemptsDialog != null && exceededAttemptsDialog.get() != null ? exceededAttemptsDialog.get().isShowing() : false)
        );
    }

    /**
     * Always sets communicationEnd in memory but persists only for 130 (state 1) and 110 (state
     * 2); for 100 the success branch persists after overwriting the state and message.
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLog(int i) {
        String communicationEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        log.setCommunicationEnd(communicationEnd);
        if (i == RESULT_GENERAL_ERROR) {
            log.setConnectionState(1L);
            log.setErrorMsg("Api timeout");
            log.persist(context.get(), SFARuntime.getInstance().getSfaDb());
        }
        if (i == RESULT_NO_INTERNET_CONNECTION) {
            log.setConnectionState(2L);
            log.setErrorMsg("No internet connection!");
            log.persist(context.get(), SFARuntime.getInstance().getSfaDb());
        }
    }

    private void rerun() {
        // With maxAttempts 5, attempt 4 starts attempt 5; at attempt 5, 6 exceeds 5, so the
        // attempts-exceeded dialog is shown instead.
        if ((currentAttempt + 1) <= maxAttempts && lock == 10) {
            new FetchBlueSharkResponseAsyncTask(context, progressDialog, maxAttempts, maxAttemptsStep, currentAttempt + 1, delay, hour, handler, startDate, log, exceededAttemptsDialog, isExceededAttemptsDialogShown, noInternetConnectionDialog, isNoInternetConnectionShown, networkInfoOnFinish).execute();
        } else {
            if (progressDialog.get() != null) {
                progressDialog.get().dismiss();
            }
            // Shown only when no blocking dialog is up yet. Its Yes button cancels the chain the
            // same way as the no-connection dialog, with state 3 and lock 20.
            if (context.get() != null && !isExceededAttemptsDialogShown && !isNoInternetConnectionShown && !context.get().isFinishing()) {
                Context ctx = context.get();
                ProgressDialog pd = new ProgressDialog(ctx);
                pd.setMessage(ctx.getString(R.string.vispera_no_result_msg));
                pd.setCancelable(false);
                pd.setTitle(ctx.getString(R.string.message_please_wait));
                pd.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getString(R.string.dialog_button_yes), (dialog, b) -> {
                    if (b == DialogInterface.BUTTON_POSITIVE) {
                        dialog.dismiss();
                        final String communicationEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                        log.setCommunicationEnd(communicationEnd);
                        log.setConnectionState(3L);
                        log.persist(context.get(), SFARuntime.getInstance().getSfaDb());
                        lock = 20;
                        if (SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_log_gsm_params", 0) == 1) {
                            if (loggingOnStop()) {
                                networkInfoOnFinish.updateEnd(SFARuntime.getInstance().getSfaDb(), context.get(), networkInfoOnFinish);
                            }
                        }
                        try {
                            VisperaFileLogger.getInstance().log("ApiClient", "Canceled by user. More logs may appear after, but any results are being ignored from now on!");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                if (context.get() != null && !context.get().isFinishing()) {
                    exceededAttemptsDialog = new WeakReference<>(pd);
                    isExceededAttemptsDialogShown = true;
                    exceededAttemptsDialog.get().show();
                }

            }
            // After attempts run out, polling continues at the same count while a dialog is up, so
            // a late success can still close it; with no dialog up, the chain ends here.
            if (lock == 10 && (isExceededAttemptsDialogShown || isNoInternetConnectionShown)) {
                new FetchBlueSharkResponseAsyncTask(context, progressDialog, maxAttempts, maxAttemptsStep, currentAttempt, delay, hour, handler, startDate, log, exceededAttemptsDialog, isExceededAttemptsDialogShown, noInternetConnectionDialog, isNoInternetConnectionShown, networkInfoOnFinish).execute();
            }
        }
    }

    /**
     * Lets the user pick a reason from the dictionary entries of category 453, shown in a spinner
     * 20 px high. OK persists state 2 and closes the progress dialog; the chosen entry's name and
     * id are written only to Timber, not to the log.
     */
    private void showCancelingDataDownloadDialog(final Context context) {
        Pair<List<Dictionary>, String[]> dictionary = Dictionary.getEntriesNamesArrayByCategoryId(SFARuntime.getInstance().getSfaDb(), 453L);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, dictionary.second);
        Spinner spinner = new Spinner(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 20);
        spinner.setLayoutParams(layoutParams);
        spinner.setAdapter(adapter);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(spinner)
                .setPositiveButton("OK", (dialog1, which) -> {
                    Timber.tag(TAG).i("Selected option: %s", dictionary.first.get(spinner.getSelectedItemPosition()).getName());
                    // The spinner position indexes dictionary.first because the adapter is built
                    // from dictionary.second.
                    final long id = dictionary.first.get(spinner.getSelectedItemPosition()).getId();
                    Timber.tag(TAG).i("Selected option id: %s", id);
                    final String communicationEnd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(Calendar.getInstance().getTime());
                    log.setCommunicationEnd(communicationEnd);
                    log.setConnectionState(2L);
                    log.persist(context, SFARuntime.getInstance().getSfaDb());
                    if (progressDialog.get() != null) {
                        progressDialog.get().dismiss();
                    }
                })
                .setTitle("Powód braku danych z Blue Shark")
                .create();
        dialog.show();
    }

    private boolean loggingOnStop() {
        // Returns true only for registry values 1 and 3; the default 0 and any other value give
        // false.
        int registryValue = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_gsm_logging_on_stop", 0);
        switch (registryValue) {
            case 1:
            case 3:
                return true;
        }
        return false;
    }
}
