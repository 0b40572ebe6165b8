/*
 * Chooses which notification the background fetch service shows in each state of its lifecycle.
 * The current client, visit and form ids are stored here and copied into a fresh bundle on each
 * request. That bundle goes to the action buttons, so the notification action receiver knows which
 * visit they concern. getNotificationBasedOnAction maps an action name to one of the per-state
 * builders, and each builder asks the shared factory for a notification with its own title,
 * content and buttons. Only the DOWNLOADED state also gets a click intent, which opens the
 * customer card for the stored client and form.
 */
package pl.sellero.sfa.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import pl.sellero.sfa.R;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;

import timber.log.Timber;

public class SharkBlueNotificationManager {

    /**
     * The service also passes this to the factory as the notification channel id.
     */
    public static final String CHANNEL_ID = "SHARK_BLUE_BACKGROUND_API_DOWNLOAD";
    /**
     * The id is fixed, so each startForeground call that uses it replaces the notification already
     * shown instead of adding another.
     */
    public static final Integer NOTIFICATION_ID = 101;

    private final SharkBlueNotificationFactory notificationFactory;

    private String visitId;
    private String formToOpen;
    private String clientId;

    public SharkBlueNotificationManager(SharkBlueNotificationFactory notificationFactory,
                                        String visitId,
                                        String formToOpen,
                                        String clientId) {
        this.notificationFactory = notificationFactory;
        this.visitId = visitId;
        this.formToOpen = formToOpen;
        this.clientId = clientId;
    }

    /**
     * Visit, form and client ids stay null until their setters run, so the bundle and click intent
     * carry nulls until then.
     */
    public SharkBlueNotificationManager(SharkBlueNotificationFactory notificationFactory) {
        this.notificationFactory = notificationFactory;
    }

    public SharkBlueNotificationFactory getNotificationFactory() {
        return notificationFactory;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public void setFormToOpen(String formToOpen) {
        this.formToOpen = formToOpen;
    }

    /**
     * Unlike the other setters, this also forwards the id to the factory, which formats it into
     * the notification content. Assigning only the field would leave the displayed text out of
     * step.
     */
    public void setClientId(String clientId) {
        Timber.i("Setting clientId: %s", clientId);
        this.clientId = clientId;
        notificationFactory.setClientId(this.clientId);
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it. The branches only group the known actions.
     */
    public int getStartModeBaseOnAction(String action) {
        switch (action) {
            case "STOP":
                return Service.START_NOT_STICKY;
            case "DOWNLOADED":
            case "STOP_ON_DEMAND":
                return Service.START_NOT_STICKY;
            case "START":
            case "GO_ON":
                return Service.START_NOT_STICKY;
            default:
                return Service.START_NOT_STICKY;
        }
    }

    /**
     * Action names are matched case-sensitively. An unknown name, including a lower-case "start",
     * throws UnknownActionException; the service catches it and shows the start notification
     * instead.
     */
    public Notification getNotificationBasedOnAction(Context context, String action) throws UnknownActionException {
        Notification notification;
        // A new bundle is made on each call, so the buttons carry the ids that are current at this
        // moment.
        Bundle bundle = new Bundle();
        bundle.putString(SharkBlueRunningServiceSharedData.CLIENT_ID, clientId);
        bundle.putString(SharkBlueRunningServiceSharedData.VISIT_ID, visitId);
        bundle.putString(SharkBlueRunningServiceSharedData.FORM_TO_OPEN, formToOpen);

        Timber.i("Bundle: VisitId: %s | CustomerId: %s", visitId, clientId);
        switch (action) {
            case "START":
                notification = getNotificationForStartAction(context, bundle);
                break;
            case "GO_ON":
                notification = getNotificationForStartAction(context, bundle);
                break;
            case "STOP":
                notification = getNotificationForStopAction(context, bundle);
                break;
            case "STOP_ON_DEMAND":
                notification = getNotificationForStopOnUserDemandAction(context, bundle);
                break;
            case "DOWNLOADED":
                notification = getNotificationForDownloadedAction(context, bundle);
                break;
            case "LONG_WAITING":
                notification = getNotificationForLongWaitingAction(context, bundle);
                break;
            case "NO_INTERNET":
                notification = getNotificationForNoInternetAction(context, bundle);
                break;
            case "GENERAL_ERROR":
                notification = getNotificationForGeneralError(context, bundle);
                break;
            case "HOST_ERROR":
                notification = getNotificationForHostError(context, bundle);
                break;
            default:
                throw new UnknownActionException(String.format("Unknown action %s", action));
        }

        return notification;
    }

    /**
     * The bundle is not used: the start notification has no buttons and no click intent, and it is
     * neither ongoing nor auto-cancelling.
     */
    public Notification getNotificationForStartAction(Context context, Bundle bundle) {
        return notificationFactory.getNotification(context,
                R.string.shark_blue_notification_start_action_title,
                R.string.shark_blue_notification_start_action_content,
                false,
                null);
    }

    /**
     * Both stop variants offer only a CLOSE button. They differ only in their title and content
     * resources.
     */
    public Notification getNotificationForStopAction(Context context, Bundle bundle) {
        return notificationFactory.getNotification(context,
                R.string.shark_blue_notification_interrupted_by_user_action_title,
                R.string.shark_blue_notification_interrupted_by_user_action_content,
                false,
                null,
                SharkBlueNotificationFactory.ActionWrapper.createAction(context, bundle, "CLOSE",
                        R.string.shark_blue_notification_close_action_button_name,
                        R.drawable.ic_baseline_close_24));
    }

    public Notification getNotificationForStopOnUserDemandAction(Context context, Bundle bundle) {
        return notificationFactory.getNotification(context,
                R.string.shark_blue_notification_interrupted_by_user_demand_title,
                R.string.shark_blue_notification_interrupted_by_user_demand_content,
                false,
                null,
                SharkBlueNotificationFactory.ActionWrapper.createAction(context, bundle, "CLOSE",
                        R.string.shark_blue_notification_close_action_button_name,
                        R.drawable.ic_baseline_close_24));
    }

    /**
     * This is the only auto-cancelling notification: tapping it opens the customer card through
     * getDefaultOnClickAction and also dismisses it.
     */
    public Notification getNotificationForDownloadedAction(Context context, Bundle bundle) {
        return notificationFactory.getAutoCancelNotification(context,
                R.string.shark_blue_notification_downloaded_title,
                R.string.shark_blue_notification_downloaded_content,
                false,
                getDefaultOnClickAction(context),
                SharkBlueNotificationFactory.ActionWrapper.createAction(context, bundle, "CLOSE",
                        R.string.shark_blue_notification_close_action_button_name,
                        R.drawable.ic_baseline_close_24));
    }

    /**
     * This state and the error states below give a button that sends STOP_ON_DEMAND, which lets
     * the user end the fetch from the notification.
     */
    public Notification getNotificationForLongWaitingAction(Context context, Bundle bundle) {
        return notificationFactory.getNotification(context,
                R.string.shark_blue_notification_long_waiting_title,
                R.string.shark_blue_notification_long_waiting_content,
                false,
                null,
                SharkBlueNotificationFactory.ActionWrapper.createAction(context, bundle, "STOP_ON_DEMAND",
                        R.string.shark_blue_notification_stop_action_button_name,
                        R.drawable.ic_baseline_close_24));
    }

    public Notification getNotificationForNoInternetAction(Context context, Bundle bundle) {
        return notificationFactory.getNotification(context,
                R.string.shark_blue_notification_no_internet_title,
                R.string.shark_blue_notification_no_internet_content,
                false,
                null,
                SharkBlueNotificationFactory.ActionWrapper.createAction(context, bundle, "STOP_ON_DEMAND",
                        R.string.shark_blue_notification_stop_action_button_name,
                        R.drawable.ic_baseline_close_24));
    }

    /**
     * Reuses the interrupted-by-user-demand title, paired with a general error content string.
     */
    public Notification getNotificationForGeneralError(Context context, Bundle bundle) {
        return notificationFactory.getNotification(context,
                R.string.shark_blue_notification_interrupted_by_user_demand_title,
                R.string.shark_blue_notification_general_error,
                false,
                null,
                SharkBlueNotificationFactory.ActionWrapper.createAction(context, bundle, "STOP_ON_DEMAND",
                        R.string.shark_blue_notification_stop_action_button_name,
                        R.drawable.ic_baseline_close_24));
    }

    public Notification getNotificationForHostError(Context context, Bundle bundle) {
        return notificationFactory.getNotification(context,
                R.string.shark_blue_notification_host_error_title,
                R.string.shark_blue_notification_host_error_label,
                false,
                null,
                SharkBlueNotificationFactory.ActionWrapper.createAction(context, bundle,
                        "STOP_ON_DEMAND",
                        R.string.shark_blue_notification_stop_action_button_name,
                        R.drawable.ic_baseline_close_24));
    }

    /**
     * Builds the intent from clientId and formToOpen as they are when this runs, so both must be
     * set first. Request code 0 with FLAG_UPDATE_CURRENT means a later call replaces the extras of
     * an earlier pending intent to the same screen.
     */
    private PendingIntent getDefaultOnClickAction(Context context) {
        Timber.i("Creating intent with data - form: %s", formToOpen);

        final Intent intent = new Intent(context, CustomerCardScreen.class);

        // The customer_id and form_to_open keys match CLIENT_ID and FORM_TO_OPEN in
        // SharkBlueRunningServiceSharedData.
        intent.putExtra("customer_id", clientId);
        intent.putExtra("workplan_mode", false);
        intent.putExtra("default_customer_card_tab_no", 2);
        intent.putExtra("start_visit", true);
        intent.putExtra("form_to_open", formToOpen);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
