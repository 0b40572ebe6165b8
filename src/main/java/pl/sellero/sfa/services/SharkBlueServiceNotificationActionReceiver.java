/*
 * Reacts to broadcast actions from the background download flow. It logs each received intent
 * against its visit. Stopping actions clear the shared running state and mark the visit
 * interrupted. The notification is then rebuilt for the action, or, for CLOSE, the action is
 * passed on to the service. SharkBlueRunningServiceSharedData is the state this receiver shares
 * with the service, and visit outcomes are written to the visit container table.
 */
package pl.sellero.sfa.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.visit.VisitContainerTable;
import pl.sellero.sfa.utils.vispera.NewFetchBlueSharkResponseAsyncTask;

import timber.log.Timber;

public class SharkBlueServiceNotificationActionReceiver extends BroadcastReceiver {

    /**
     * Intent action names are compared case-insensitively in updateNotification. ERROR and
     * GENERAL_ERROR both stop processing, but only ERROR skips posting a notification.
     */
    public static final String ACTION_START = "START";
    public static final String ACTION_GO_ON = "GO_ON";
    public static final String ACTION_STOP = "STOP";
    public static final String ACTION_STOP_USER_DEMAND = "STOP_ON_DEMAND";
    public static final String ACTION_CLOSE = "CLOSE";
    public static final String ACTION_DOWNLOADED = "DOWNLOADED";
    public static final String ACTION_NO_INTERNET = "NO_INTERNET";
    public static final String ACTION_LONG_WAITING = "LONG_WAITING";
    public static final String ERROR = "ERROR";
    public static final String GENERAL_ERROR = "GENERAL_ERROR";
    public static final String HOST_ERROR = "HOST_ERROR";

    private static final String TAG = SharkBlueServiceNotificationActionReceiver.class.getSimpleName();

    public SharkBlueServiceNotificationActionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharkBlueNotificationManager sharkBlueNotificationManager;
        if (intent != null) {
            // A new manager is built for each broadcast, so no notification state carries over
            // between broadcasts. Its content comes from the extras set in updateNotification.
            sharkBlueNotificationManager = new SharkBlueNotificationManager(
                    new SharkBlueNotificationFactory("SHARK_BLUE_BACKGROUND_API_DOWNLOAD"));
            updateNotification(context, intent, sharkBlueNotificationManager);
        } else {
            Timber.i("Received Action: %s", "null");
        }
    }

    private void updateNotification(Context context, Intent intent, SharkBlueNotificationManager sharkBlueNotificationManager) {
        try {
            // The intent is assumed to carry an action, since every branch below compares it
            // directly.
            final String action = intent.getAction();
            Timber.i("Received action %s", action);
            String client = intent.getStringExtra("customer_id");
            String visit = intent.getStringExtra("visit_id");
            String form = intent.getStringExtra("form_to_open");
            String startDate = intent.getStringExtra("startDate");
            Timber.i("Receiver data: cId %s vId %s fId: %s", client, visit, form);
            sharkBlueNotificationManager.setClientId(client);
            sharkBlueNotificationManager.setVisitId(visit);
            sharkBlueNotificationManager.setFormToOpen(form);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // A logging failure only goes to the log, so the notification still updates. For
            // example, a missing or non-numeric visit id makes parseLong throw.
            try {
                SharkBlueLogManager.addLogOnAction(context, action, Long.parseLong(visit), startDate);
            } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG, e.getMessage());
            }

            // This runs before the notification update, so stopping actions have already cleared
            // shared state and marked the visit interrupted.
            stopProcessingForAction(action, visit);

            if (!action.equalsIgnoreCase(ACTION_CLOSE)) {
                // A finished download is recorded both in memory and in the database for this
                // visit before its notification is shown.
                if (action.equalsIgnoreCase(ACTION_DOWNLOADED)) {
                    SharkBlueRunningServiceSharedData.getInstance().setDataDownloaded(true);
                    VisitContainerTable.VisperaSharkBlueBackgroundProcessingResult.markAsDownloadedForVisit(SFARuntime.getInstance().getSfaDb(), Long.valueOf(visit));
                }
                if (!action.equalsIgnoreCase(ERROR)) {
                    // Posting under the fixed NOTIFICATION_ID replaces the notification already
                    // shown instead of adding another one.
                    Notification notification = sharkBlueNotificationManager.getNotificationBasedOnAction(context, action);
                    notificationManager.notify(SharkBlueNotificationManager.NOTIFICATION_ID, notification);
                }
            } else {
                // CLOSE posts no notification. It empties the shared state and delivers CLOSE to
                // SharkBlueService through startService.
                Intent stopIntent = new Intent(context, SharkBlueService.class);
                stopIntent.setAction(ACTION_CLOSE);
                SharkBlueRunningServiceSharedData.getInstance().setEmpty();
                context.startService(stopIntent);
            }
        } catch (UnknownActionException e) {
            e.printStackTrace();
        }
    }

    private void stopProcessingForAction(String action, String visit) {
        // Other actions, such as DOWNLOADED or NO_INTERNET, leave processing state untouched.
        // CLOSE therefore clears the shared data both here and again in updateNotification.
        if (action.equalsIgnoreCase(ACTION_STOP) ||
                action.equalsIgnoreCase(ACTION_CLOSE) ||
                action.equalsIgnoreCase(ACTION_STOP_USER_DEMAND) ||
                action.equalsIgnoreCase(ERROR) ||
                action.equalsIgnoreCase(GENERAL_ERROR)) {
            NewFetchBlueSharkResponseAsyncTask.lock = 20;
            SharkBlueRunningServiceSharedData.getInstance().setEmpty();

            VisitContainerTable.VisperaSharkBlueBackgroundProcessingResult.setAsInterrupted(SFARuntime.getInstance().getSfaDb(), Long.valueOf(visit));
        }
    }
}
