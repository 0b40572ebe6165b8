/*
 * Builds the notifications shown for the background fetch, hiding the split between the platform
 * Notification API from Android O upward and NotificationCompat below it. Callers choose a title
 * and a content string resource, whether the notification is ongoing, an optional click intent and
 * any number of action buttons. The public methods differ only in the auto-cancel flag they pass
 * to one private builder. The content string is formatted with the client id held by the factory,
 * so that id must be set, through the constructor or setClientId, before building. Action buttons
 * come from ActionWrapper, which creates broadcasts aimed at the notification action receiver.
 */
package pl.sellero.sfa.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import pl.sellero.sfa.R;

public class SharkBlueNotificationFactory {

    private final String channelId;
    /**
     * The one-argument constructor leaves this null until setClientId is called. Until then
     * String.format puts the text "null" into any content template that has a %s placeholder.
     */
    private String clientId;

    public SharkBlueNotificationFactory(String channelId, String clientId) {
        this.channelId = channelId;
        this.clientId = clientId;
    }

    public SharkBlueNotificationFactory(String channelId) {
        this.channelId = channelId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Notification getAutoCancelNotification(Context context,
                                                  int titleText,
                                                  int contentText,
                                                  boolean ongoing,
                                                  @Nullable PendingIntent onClickAction,
                                          ActionWrapper... actionWrapper) {
        return getNotification(context, titleText, contentText, ongoing, true, onClickAction, actionWrapper);
    }

    public Notification getNotification(Context context,
                                        int titleText,
                                        int contentText,
                                        boolean ongoing,
                                        @Nullable PendingIntent onClickAction,
                                        ActionWrapper... actionWrapper) {
        return getNotification(context, titleText, contentText, ongoing, false, onClickAction, actionWrapper);
    }

    private Notification getNotification(Context context, int titleText, int contentText, boolean ongoing, boolean autoCancel, @Nullable PendingIntent onClickAction, ActionWrapper[] actionWrapper) {
        String title = context.getString(titleText);
        String content = context.getString(contentText);

        // A template such as "Client %s" with clientId "C1" gives "Client C1". A template with no
        // format specifier comes back unchanged, because extra arguments are ignored.
        content = String.format(content, clientId);

        // ActionWrapper.createAction makes the same SDK check, so each wrapper's action already
        // has the type that this branch casts it to. A wrapper holding the other type would fail
        // with ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = getNotificationBuilder_apiO(context);
            builder.setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new Notification.BigTextStyle().bigText(content))
                    .setTicker(title)
                    .setAutoCancel(autoCancel)
                    .setOngoing(ongoing);
            if (actionWrapper != null && actionWrapper.length > 0) {
                for (ActionWrapper actionWrap : actionWrapper) {
                    builder.addAction((Notification.Action) actionWrap.action);
                }
            }
            if (onClickAction != null) {
                builder.setContentIntent(onClickAction);
            }
            return builder.build();
        } else {
            NotificationCompat.Builder builder = getNotificationBuilder_apiM(context);
            builder.setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setTicker(title)
                    .setAutoCancel(autoCancel)
                    .setOngoing(ongoing);
            if (actionWrapper != null && actionWrapper.length > 0) {
                for (ActionWrapper actionWrap : actionWrapper) {
                    builder.addAction((NotificationCompat.Action) actionWrap.action);
                }
            }
            if (onClickAction != null) {
                builder.setContentIntent(onClickAction);
            }
            return builder.build();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification.Builder getNotificationBuilder_apiO(Context context) {
        // The channel is created on every build. Android keeps an existing channel with the same
        // id, so once it has been created, the light and vibration settings made here no longer
        // change it.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id also serves as the name the user sees.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        notificationChannel.setVibrationPattern(new long[]{200, 200, 200, 200, 200, 200, 200, 200});

        notificationManager.createNotificationChannel(notificationChannel);
        return new Notification.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_app_main_icon);
    }

    /**
     * Android before O has no notification channels, so urgency is set with PRIORITY_MAX instead
     * of the channel importance used above.
     */
    private NotificationCompat.Builder getNotificationBuilder_apiM(Context context) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_app_main_icon)
                .setPriority(NotificationCompat.PRIORITY_MAX);
    }

    /**
     * Holds an action button as Object because its concrete type, Notification.Action or
     * NotificationCompat.Action, depends on the SDK level of the running device.
     */
    public static class ActionWrapper {

        private Object action;

        /**
         * The action string becomes the intent action that the receiver dispatches on. Extras
         * carry the ids the receiver needs, message is the button label resource and icon is its
         * drawable resource.
         */
        public static ActionWrapper createAction(Context context, Bundle extras, String action, int message, int icon) {
            ActionWrapper wrapper = new ActionWrapper();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                wrapper.action = getAction_apiO(context, extras, action, message, icon);
            } else {
                wrapper.action = getAction_apiM(context, extras, action, message, icon);
            }

            return wrapper;
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        private static Notification.Action getAction_apiO(Context context, Bundle extras, String action, int message, int icon) {
            Intent intent = new Intent(context, SharkBlueServiceNotificationActionReceiver.class);
            intent.setAction(action);
            intent.putExtras(extras);
            // All buttons share request code 1. Intents with different action strings still
            // produce distinct PendingIntents, while FLAG_UPDATE_CURRENT makes a later button with
            // the same action replace the extras of the earlier one.
            return new Notification.Action.Builder(Icon.createWithResource("", icon), context.getString(message), PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
        }

        private static NotificationCompat.Action getAction_apiM(Context context, Bundle extras, String action, int message, int icon) {
            Intent intent = new Intent(context, SharkBlueServiceNotificationActionReceiver.class);
            intent.setAction(action);
            intent.putExtras(extras);
            return new NotificationCompat.Action.Builder(icon, context.getString(message), PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
        }
    }
}
