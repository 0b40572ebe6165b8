/*
 * Polls for a visit response by running one AsyncTask per attempt. Each task sleeps, measures
 * elapsed time from the shared static start time, checks connectivity and asks the handler to save
 * the response. onPostExecute then records the attempt in a communication log, broadcasts status
 * actions to SharkBlueServiceNotificationActionReceiver and, while the static lock is 10, starts a
 * follow-up task on the same executor carrying this task's state forward. The first task comes
 * from the Lombok builder; successors use the private all-args constructor and share the same log
 * record, handler and executor. startTimeMilliseconds and maxTimeSeconds are static, so they must
 * be set before the first task runs.
 */
package pl.sellero.sfa.utils.vispera;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Executor;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.services.SharkBlueServiceNotificationActionReceiver;
import pl.sellero.sfa.utils.internet.InternetUtils;
import pl.sellero.sfa.utils.logging.VisperaFileLogger;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.visit.VisitContainerTable;

import timber.log.Timber;

import static pl.sellero.sfa.utils.vispera.ResponseHelper.RESULT_CONTEXT_GONE;
import static pl.sellero.sfa.utils.vispera.ResponseHelper.RESULT_DATA_NOT_SAVED;
import static pl.sellero.sfa.utils.vispera.ResponseHelper.RESULT_DATA_SAVED;
import static pl.sellero.sfa.utils.vispera.ResponseHelper.RESULT_GENERAL_ERROR;
import static pl.sellero.sfa.utils.vispera.ResponseHelper.RESULT_HOST_ERROR;
import static pl.sellero.sfa.utils.vispera.ResponseHelper.RESULT_NO_INTERNET_CONNECTION;
import static pl.sellero.sfa.utils.vispera.ResponseHelper.RESULT_NO_INTERNET_CONNECTION_SILENT;

@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class NewFetchBlueSharkResponseAsyncTask extends AsyncTask<Integer, Void, Integer> {

    /**
     * Tag used for Timber output and Bpower2Logs error entries.
     */
    public static final String TAG = NewFetchBlueSharkResponseAsyncTask.class.getSimpleName();

    /**
     * Seconds since startTimeMilliseconds after which an attempt is treated as the last one;
     * static, so every task in the process sees the same limit.
     */
    public static long maxTimeSeconds;
    /**
     * Start of the whole polling run; elapsed time is measured from here, not from when each task
     * starts.
     */
    public static long startTimeMilliseconds;
    /**
     * Static gate: 10 lets onPostExecute record results and schedule successors, and any other
     * value (20 after a forced stop) halts every chain in the process.
     */
    public static int lock = 10;

    /**
     * Held weakly so the retry chain does not keep the context alive; every use calls get() again
     * and checks for null.
     */
    @NonNull
    private final WeakReference<Context> context;
    /**
     * Upper bound for currentAttempt; reaching it switches results from silent to user-visible
     * codes.
     */
    @NonNull
    private final long maxAttempts;
    @NonNull
    private final long maxAttemptsStep;
    /**
     * Not final because doInBackground may jump it to maxAttempts once the time limit is exceeded.
     */
    @NonNull
    private long currentAttempt;
    /**
     * Seconds since startTimeMilliseconds after which forceStop is raised.
     */
    @NonNull
    private long selfStopTime;
    /**
     * Milliseconds slept before each attempt.
     */
    @NonNull
    private final int delay;
    /**
     * Passed to handler.saveResponse on every attempt.
     */
    @NonNull
    private final String hour;
    @NonNull
    private final VisperaLauncher.SharkBlueResponseHandler handler;
    /**
     * Written as the log's communicationStart and sent as the startDate extra in broadcasts.
     */
    @NonNull
    private final String startDate;
    /**
     * Carried along the chain so NO_INTERNET is sent once and a later result that is not a
     * connectivity loss can follow it with GO_ON or LONG_WAITING.
     */
    @NonNull
    private boolean isNoInternetMsgShown;

    /**
     * Set by rerun once attempts run out, so LONG_WAITING is broadcast from there only once, and
     * it picks LONG_WAITING over GO_ON after a connectivity loss.
     */
    @NonNull
    private boolean isLongWait;
    /**
     * Limits the HOST_ERROR broadcast to once per chain.
     */
    @NonNull
    private boolean isHostErrorMsgShown;
    private Executor executor;
    private boolean forceStop = false;
    /**
     * Built by the first task and handed to every successor, so each attempt updates and persists
     * the same record.
     */
    private VisitContainerTable.VisperaCommunicationLog log;
    /**
     * Supplied through the builder and passed along; updated through updateEnd on a saved result
     * when both registry settings allow it.
     */
    private VisitContainerTable.NetworkBasicInfo networkInfoOnFinish;

    /**
     * A successor already receives the log, so connectionAttempt records the attempt number of the
     * first task only.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Timber.tag(TAG).i("Rerunning: %s / %s", currentAttempt, maxAttempts);

        if ((log == null)) {
            log = VisitContainerTable.VisperaCommunicationLog.builder()
                    .communicationInterruptReason(0L)
                    .connectionAttempt(currentAttempt)
                    .errorMsg("")
                    .visitId(handler.getVisitId())
                    .communicationStart(startDate)
                    .connectionState(0L) // 0 - success 1 - api timeout 2 - no internet 4 appCTX null
                    .build();
        }
    }

    @SneakyThrows
    @Override
    protected Integer doInBackground(Integer... integers) {
        if (integers != null) {
            if (integers.length == 1) {
                // A single execute argument adds to the delay, e.g. delay 2000 and execute(3000)
                // sleeps 5000 ms; any other argument count is ignored.
                Thread.sleep(delay + integers[0]);
            } else {
                Thread.sleep(delay);
            }
        } else {
            Thread.sleep(delay);
        }

        long endTimestamp = System.currentTimeMillis();
        long triggerTimestamp = startTimeMilliseconds;
        // Integer division truncates, so 59999 ms counts as 59 seconds.
        long timeTakenSeconds = (endTimestamp - triggerTimestamp) / 1000;

        // Forcing the counter to the maximum makes later failures report their user-visible codes,
        // and rerun stops incrementing it.
        if (timeTakenSeconds > maxTimeSeconds)
            currentAttempt = maxAttempts;

        // The flag is acted on in onPostExecute, which broadcasts STOP and closes the gate.
        if (timeTakenSeconds > selfStopTime)
            forceStop = true;

        if (context.get() != null) {
            if (InternetUtils.checkConnection(context.get())) {
                try {
                    // The handler's code is returned unchanged and decides the branch taken in
                    // onPostExecute.
                    return handler.saveResponse(hour, context.get());
                } catch (Exception e) {
                    Bpower2Logs.Companion.e(TAG, e.getMessage());

                    // A failed save is retried quietly until the last attempt, where it becomes a
                    // general error that triggers a GENERAL_ERROR broadcast.
                    return currentAttempt == maxAttempts ? RESULT_GENERAL_ERROR : RESULT_DATA_NOT_SAVED;
                }
            }
            // With maxAttempts 5, losing connectivity on attempt 3 returns 115 (silent) and on
            // attempt 5 returns 110.
            return currentAttempt != maxAttempts ? RESULT_NO_INTERNET_CONNECTION_SILENT : RESULT_NO_INTERNET_CONNECTION;
        }
        return RESULT_CONTEXT_GONE;
    }

    /**
     * Runs on the main thread; the forced-stop check comes first so lock is already 20 when the
     * main block tests it, which then skips logging, broadcasts and retries.
     */
    @Override
    protected void onPostExecute(Integer result) {
        try {
            VisperaFileLogger.getInstance().log("Async", String.format("Post processing code [%s]\n\t100=SUCCESS-DATA-SAVED\n\t101=SUCCESS-NO-DATA\n\t110/115=ERROR-NO-INTERNET\n\t120=ERROR-APP-CLOSED\n\t130=GENERAL-ERROR (REQUEST TIMEOUT MOST CASES)", result));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (context.get() != null && forceStop) {
            // Static, so this stops other running chains too, not only this one.
            lock = 20;

            Intent intent = new Intent(context.get(), SharkBlueServiceNotificationActionReceiver.class);
            intent.putExtra("customer_id", handler.getCustomerId());
            intent.putExtra("visit_id", String.valueOf(handler.getVisitId()));
            intent.putExtra("form_to_open", String.valueOf(handler.getFormId()));
            intent.putExtra("startDate", startDate);
            intent.setAction("STOP");
            context.get().sendBroadcast(intent);
        }

        if (context.get() != null) {
            if (lock == 10) {
                Context appCtx = context.get();
                Timber.tag(TAG).i("Result: %s", result);
                // Persists the shared record only for codes 100, 130, 110, 115 and 120; other
                // codes just get an end time.
                this.saveLog(result, appCtx);
                // Any result other than a connectivity loss after NO_INTERNET was shown means
                // connectivity came back: LONG_WAITING if attempts already ran out, otherwise
                // GO_ON, and the flag is cleared so this fires once.
                if (!(result == RESULT_NO_INTERNET_CONNECTION || result == RESULT_NO_INTERNET_CONNECTION_SILENT)) {
                    if (isNoInternetMsgShown) {
                        if (isLongWait) {
                            Intent intent = new Intent(appCtx, SharkBlueServiceNotificationActionReceiver.class);
                            intent.putExtra("customer_id", handler.getCustomerId());
                            intent.putExtra("visit_id", String.valueOf(handler.getVisitId()));
                            intent.putExtra("form_to_open", String.valueOf(handler.getFormId()));
                            intent.putExtra("startDate", startDate);
                            intent.setAction("LONG_WAITING");
                            appCtx.sendBroadcast(intent);
                        } else {
                            Intent intent = new Intent(appCtx, SharkBlueServiceNotificationActionReceiver.class);
                            intent.putExtra("customer_id", handler.getCustomerId());
                            intent.putExtra("visit_id", String.valueOf(handler.getVisitId()));
                            intent.putExtra("form_to_open", String.valueOf(handler.getFormId()));
                            intent.putExtra("startDate", startDate);
                            intent.setAction("GO_ON");
                            appCtx.sendBroadcast(intent);
                        }
                        isNoInternetMsgShown = false;
                    }
                }

                // Success ends the chain here: no successor is scheduled.
                if (result == RESULT_DATA_SAVED) {
                    // Network info is updated only when log_gsm_params is 1 and logging_on_stop
                    // mode is 1 or 3.
                    if (SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_log_gsm_params", 0) == 1) {
                        if (this.loggingOnStop())
                            networkInfoOnFinish.updateEnd(SFARuntime.getInstance().getSfaDb(), appCtx, networkInfoOnFinish);
                    }

                    try {
                        VisperaFileLogger.getInstance().saveLog();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    Timber.i("Sending Action %s with data cId %s vId %s", "DOWNLOADED", handler.getCustomerId(), handler.getVisitId());

                    Intent intent = new Intent(appCtx, SharkBlueServiceNotificationActionReceiver.class);
                    intent.putExtra("customer_id", handler.getCustomerId());
                    intent.putExtra("visit_id", String.valueOf(handler.getVisitId()));
                    intent.putExtra("form_to_open", String.valueOf(handler.getFormId()));
                    intent.putExtra("startDate", startDate);
                    intent.setAction("DOWNLOADED");
                    appCtx.sendBroadcast(intent);
                } else if (result == RESULT_NO_INTERNET_CONNECTION || result == RESULT_GENERAL_ERROR || result == RESULT_HOST_ERROR) {

                    try {
                        VisperaFileLogger.getInstance().log("ApiClient", "No internet connection.");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    // Sent only on the final attempt and only once; e.g. with maxAttempts 5,
                    // attempts 1 to 4 return 115 and take the rerun path instead.
                    if (result == RESULT_NO_INTERNET_CONNECTION && !isNoInternetMsgShown && currentAttempt == maxAttempts) {
                        Intent intent = new Intent(appCtx, SharkBlueServiceNotificationActionReceiver.class);
                        intent.putExtra("customer_id", handler.getCustomerId());
                        intent.putExtra("visit_id", String.valueOf(handler.getVisitId()));
                        intent.putExtra("form_to_open", String.valueOf(handler.getFormId()));
                        intent.putExtra("startDate", startDate);
                        intent.setAction("NO_INTERNET");
                        appCtx.sendBroadcast(intent);
                        isNoInternetMsgShown = true;
                    } else {
                        // Unlike HOST_ERROR, GENERAL_ERROR is broadcast for every such result.
                        if (result == RESULT_GENERAL_ERROR) {
                            Intent intent = new Intent(appCtx, SharkBlueServiceNotificationActionReceiver.class);
                            intent.putExtra("customer_id", handler.getCustomerId());
                            intent.putExtra("visit_id", String.valueOf(handler.getVisitId()));
                            intent.putExtra("form_to_open", String.valueOf(handler.getFormId()));
                            intent.putExtra("startDate", startDate);
                            intent.setAction("GENERAL_ERROR");
                            appCtx.sendBroadcast(intent);
                        } else if (result == RESULT_HOST_ERROR && !isHostErrorMsgShown) {
                            Intent intent = new Intent(appCtx, SharkBlueServiceNotificationActionReceiver.class);
                            intent.putExtra("customer_id", handler.getCustomerId());
                            intent.putExtra("visit_id", String.valueOf(handler.getVisitId()));
                            intent.putExtra("form_to_open", String.valueOf(handler.getFormId()));
                            intent.putExtra("startDate", startDate);
                            intent.setAction("HOST_ERROR");
                            appCtx.sendBroadcast(intent);
                            isHostErrorMsgShown = true;
                        }
                    }
                    // Chains the next attempt with the counter plus one, without rerun's
                    // maxAttempts check, carrying the message flags just updated.
                    if (lock == 10)
                        new NewFetchBlueSharkResponseAsyncTask(context, maxAttempts, maxAttemptsStep, currentAttempt +
                                1, selfStopTime, delay, hour, handler, startDate, isNoInternetMsgShown, isLongWait, isHostErrorMsgShown, executor, forceStop, log, networkInfoOnFinish).executeOnExecutor(executor);
                } else if (result == RESULT_CONTEXT_GONE) {
                    // the app context is gone, so there is nothing to retry
                } else {
                    // Covers 101, 115 and any other code the handler returns.
                    rerun();
                }
            }
        }
        // When stopped, the success branch that normally flushes the file log is skipped, so it is
        // flushed here.
        if (lock != 10) {
            try {
                VisperaFileLogger.getInstance().saveLog();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        Timber.tag(TAG).i(String.format("Try:\t%s POST-PROCESSING\nResult:\t%s\nLock:\t%s", currentAttempt, result, lock));
    }

    /**
     * Maps results to connectionState: 0 saved, 1 general error (logged as an API timeout), 2
     * either no-internet code, 4 context gone; the end time uses local device time.
     */
    private void saveLog(int result, Context appCtx) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        String timestampEnd = dateFormat.format(cal.getTime());
        log.setCommunicationEnd(timestampEnd);
        if (result == RESULT_DATA_SAVED) {
            Timber.i("Saving log for result = %s", RESULT_DATA_SAVED);
            log.setConnectionState(0L);
            log.setErrorMsg("");
            log.persist(appCtx, SFARuntime.getInstance().getSfaDb());
        }
        if (result == RESULT_GENERAL_ERROR) {
            Timber.i("Saving log for result = %s", RESULT_GENERAL_ERROR);
            log.setConnectionState(1L);
            log.setErrorMsg("Api timeout");
            log.persist(appCtx, SFARuntime.getInstance().getSfaDb());
        }
        if (result == RESULT_NO_INTERNET_CONNECTION || result == RESULT_NO_INTERNET_CONNECTION_SILENT) {
            // Both no-internet codes are logged under the 110 value.
            Timber.i("Saving log for result = %s", RESULT_NO_INTERNET_CONNECTION);
            log.setConnectionState(2L);
            log.setErrorMsg("No internet connection!");
            log.persist(appCtx, SFARuntime.getInstance().getSfaDb());
        }
        if (result == RESULT_CONTEXT_GONE) {
            Timber.i("Saving log for result = %s", RESULT_CONTEXT_GONE);
            log.setErrorMsg("Context Gone.");
            log.setConnectionState(4L);
            log.persist(appCtx, SFARuntime.getInstance().getSfaDb());
        }
    }

    /**
     * Increments while the next number stays within maxAttempts; beyond that it broadcasts
     * LONG_WAITING once and keeps polling with the same counter, e.g. with maxAttempts 3 a 101 on
     * attempt 3 sends LONG_WAITING and the next task runs as attempt 3 again.
     */
    private void rerun() {
        if ((currentAttempt + 1) <= maxAttempts && lock == 10)
            new NewFetchBlueSharkResponseAsyncTask(context, maxAttempts, maxAttemptsStep, currentAttempt +
                    1, selfStopTime, delay, hour, handler, startDate, isNoInternetMsgShown, isLongWait, isHostErrorMsgShown, executor, forceStop, log, networkInfoOnFinish).executeOnExecutor(executor);
        else {
            // This LONG_WAITING broadcast carries only customer_id and visit_id, without
            // form_to_open or startDate.
            if (context.get() != null && !isLongWait) {
                Intent intent = new Intent(context.get(), SharkBlueServiceNotificationActionReceiver.class);
                intent.putExtra("customer_id", handler.getCustomerId());
                intent.putExtra("visit_id", String.valueOf(handler.getVisitId()));
                intent.setAction("LONG_WAITING");
                context.get().sendBroadcast(intent);
                isLongWait = true;
            }
            if (lock == 10)
                new NewFetchBlueSharkResponseAsyncTask(context, maxAttempts, maxAttemptsStep, currentAttempt, selfStopTime, delay, hour, handler, startDate, isNoInternetMsgShown, isLongWait, isHostErrorMsgShown, executor, forceStop, log, networkInfoOnFinish).executeOnExecutor(executor);
        }
    }

    /**
     * Modes 1 and 3 enable updating network info on stop; the default 0 and mode 2 do not.
     */
    private boolean loggingOnStop() {
        int mode = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_gsm_logging_on_stop", 0);
        return mode == 1 || mode == 3;
    }
}
