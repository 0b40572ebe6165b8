/*
 * Holds, in one process-wide instance, the visit, customer, form and start date of the background
 * fetch, and whether its data was downloaded and filled. It also offers static helpers that start
 * the fetch service or send it commands. The instance is created lazily with every text field set
 * to the "empty" marker, and setEmpty restores that state. startBlueSharkBackground encodes the
 * start parameters into the service intent's action. manageSharkBlueBackgroundService sends other
 * commands as broadcasts to the notification action receiver.
 */
package pl.sellero.sfa.services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;

@Getter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@ToString
public class SharkBlueRunningServiceSharedData {

    /**
     * Bundle keys shared with the notification manager and the service for passing ids between
     * components.
     */
    public static final String START_DATE = "startDate";
    public static final String CLIENT_ID = "customer_id";
    public static final String FORM_TO_OPEN = "form_to_open";
    public static final String VISIT_ID = "visit_id";

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setDataDownloaded(boolean dataDownloaded) {
        this.dataDownloaded = dataDownloaded;
    }

    public void setDataFilled(boolean dataFilled) {
        this.dataFilled = dataFilled;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public static final String EMPTY = "empty";

    private String visitId;
    private String customerId;
    private String formId;
    private String startDate;
    private boolean dataDownloaded;
    private boolean dataFilled;

    private static SharkBlueRunningServiceSharedData instance;

    public static SharkBlueRunningServiceSharedData getInstance() {

        if (instance == null) {
            instance = new SharkBlueRunningServiceSharedData(EMPTY, EMPTY, EMPTY, EMPTY, false, false);
        }
        return instance;
    }

    /**
     * Only visitId, customerId and dataDownloaded decide this; form, start date and dataFilled are
     * not checked. If a setter has set either id to null, this throws NullPointerException.
     */
    public boolean isEmpty(){
        return visitId.equalsIgnoreCase(EMPTY)  && customerId.equalsIgnoreCase(EMPTY) && !dataDownloaded;

    }

    public static void manageSharkBlueBackgroundService(Context context, String action, Bundle extras) {
        Intent intent = new Intent(context, SharkBlueServiceNotificationActionReceiver.class);
        intent.putExtras(extras);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    /**
     * Does nothing when offline reading is enabled in BlueSharkOfflineVisitData. Ids "C1" and
     * "42", form "F" and date "D" give the action "START,C1,42,F,D". A comma inside any value
     * would shift the fields the service splits out.
     */
    public static void startBlueSharkBackground(Context context, String clientId, String visitId, String formId, String startDate) {
        if (!BlueSharkOfflineVisitData.getInstance().isReadBlueSharkDataOffline()) {
            String action = String.format("%s,%s,%s,%s,%s",
                    "START",
                    clientId,
                    visitId,
                    formId,
                    startDate
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(context, SharkBlueService.class);
                intent.setAction(action);
                context.startForegroundService(intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(context, SharkBlueService.class);
                intent.setAction(action);
                context.startService(intent);
            }

            // The flag is cleared after the start request so that onStartCommand handles this
            // START instead of taking its teardown branch. Below Android M no service is started,
            // but the flag is still cleared.
            SharkBlueService.wasClosedByTaskRemoveOrAppExit = false;
        }
    }

    public void setEmpty() {

        visitId = EMPTY;
        customerId = EMPTY;
        formId = EMPTY;
        startDate = EMPTY;
        dataDownloaded = false;
        dataFilled = false;
    }
}
