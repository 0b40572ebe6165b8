/*
 * Foreground service that runs one background fetch for a visit. onStartCommand decodes its
 * parameters from the intent action. For START it launches the fetch, records a processing result
 * for the visit and goes foreground with the start notification. Any other action unregisters the
 * receiver and leaves the foreground. The static flag wasClosedByTaskRemoveOrAppExit links this
 * service to onTaskRemoved, which sets the flag, and to the start helper in
 * SharkBlueRunningServiceSharedData, which clears it.
 */
package pl.sellero.sfa.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.visit.VisitContainerTable;
import pl.sellero.sfa.utils.vispera.NewFetchBlueSharkResponseAsyncTask;
import pl.sellero.sfa.utils.vispera.SharkBlueResponseHandler;
import pl.sellero.sfa.utils.vispera.VisperaLauncher;

import timber.log.Timber;

public class SharkBlueService extends Service {

    /**
     * When this is true, the next onStartCommand only clears it and tears down, without starting a
     * fetch.
     */
    public static boolean wasClosedByTaskRemoveOrAppExit = false;

    /**
     * Positions of the fields in the split intent action.
     */
    public static final int ACTION = 0;
    public static final int CLIENT_ID = 1;
    public static final int VISIT_ID = 2;
    private static final int FORM_ID = 3;
    private static final int START_DATE = 4;
    private SharkBlueServiceNotificationActionReceiver receiver;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    // The intent action is a comma-separated list: action, client id, visit id, form id, start date.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        String[] action = {};
        if (intent != null && !wasClosedByTaskRemoveOrAppExit) {
            registerBroadcastReceiver();

            // A null action throws NullPointerException. For START all five fields must be
            // present, or indexing throws ArrayIndexOutOfBoundsException.
            action = intent.getAction().split(",");

            // This comparison ignores case, so "start" is accepted here even though the
            // notification manager matches case-sensitively. startService then falls back to the
            // start notification.
            if (action[ACTION].equalsIgnoreCase("START")) {
                SharkBlueResponseHandler sbrh = new SharkBlueResponseHandler(null, String.valueOf(action[CLIENT_ID]), String.valueOf(action[VISIT_ID]), String.valueOf(action[FORM_ID]));
                VisperaLauncher.newBlueSharkFetch(SFARuntime.getInstance().getAppContext(), sbrh);
                // Long.valueOf throws NumberFormatException unless the visit id field is a decimal
                // long.
                VisitContainerTable.VisperaSharkBlueBackgroundProcessingResult.createForVisit(SFARuntime.getInstance().getSfaDb(), Long.valueOf(action[VISIT_ID]));
                Timber.i("Starting sharkblue service with params cId %s vId %s sD %s", action[CLIENT_ID], action[VISIT_ID], action[START_DATE]);
                return startService(action[ACTION], action[CLIENT_ID], action[VISIT_ID], action[FORM_ID], action[START_DATE]);
            } else if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
                stopForeground(true);
            } else {
                stopForeground(true);
            }
        } else if (wasClosedByTaskRemoveOrAppExit) {
            wasClosedByTaskRemoveOrAppExit = false;
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }
            stopForeground(true);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopForeground(true);
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        // Clears the shared run data and sets the flag, so a start command that arrives after the
        // task was removed is discarded by onStartCommand.
        SharkBlueRunningServiceSharedData.getInstance().setEmpty();
        NewFetchBlueSharkResponseAsyncTask.lock = 20;
        wasClosedByTaskRemoveOrAppExit = true;
    }

    private int startService(String action, String clientId, String visitId, String formId, String startDate) {
        SharkBlueNotificationManager sharkBlueNotificationManager = new SharkBlueNotificationManager(
                new SharkBlueNotificationFactory(SharkBlueNotificationManager.CHANNEL_ID, clientId),
                visitId,
                formId,
                clientId
        );
        int startMode = sharkBlueNotificationManager.getStartModeBaseOnAction(action);

        Timber.i("Received client id: %s", clientId);

        try {
            // The catch covers action names the manager does not know, such as a lower-case start,
            // and still goes foreground with the start notification. The extras built in the catch
            // are ignored by that builder.
            startForeground(SharkBlueNotificationManager.NOTIFICATION_ID, sharkBlueNotificationManager.getNotificationBasedOnAction(this, action));
        } catch (UnknownActionException e) {
            e.printStackTrace();

            Bundle extras = new Bundle();
            extras.putString(SharkBlueRunningServiceSharedData.CLIENT_ID, clientId);
            extras.putString(SharkBlueRunningServiceSharedData.VISIT_ID, visitId);
            extras.putString(SharkBlueRunningServiceSharedData.FORM_TO_OPEN, formId);
            extras.putString(SharkBlueRunningServiceSharedData.START_DATE, startDate);

            startForeground(SharkBlueNotificationManager.NOTIFICATION_ID, sharkBlueNotificationManager.getNotificationForStartAction(this, extras));
        }
        return startMode;
    }

    /**
     * Registers at most one receiver. onDestroy, onTaskRemoved and the non-START branches
     * unregister it and null the field, so a later start can register it again.
     */
    private void registerBroadcastReceiver() {
        if (receiver != null) {
            return;
        }
        receiver = new SharkBlueServiceNotificationActionReceiver();
        IntentFilter filterClose = new IntentFilter();
        registerReceiver(receiver, filterClose);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
}
