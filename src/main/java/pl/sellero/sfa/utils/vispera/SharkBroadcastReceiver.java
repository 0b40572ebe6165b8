/*
 * Listens for the scanning app's error broadcast, and only for the deep-link error code does it
 * react. It tears down the running session via closeBlueShark, then marks BlueSharkAppError with
 * the deep-link flag and the store code from the intent, which are read elsewhere.
 */
package pl.sellero.sfa.utils.vispera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.functions.exception.BlueSharkAppError;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.services.SharkBlueService;

public class SharkBroadcastReceiver extends BroadcastReceiver {

    private static String BROADCAST_ERROR = ".broadcast.ERROR";
    private static String DEEP_LINK_ERROR = "deeplinkError";
    private static String ERROR_CODE = ".errorCode";
    private static String STORE_CODE = ".storeCode";

    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction and getStringExtra results are dereferenced directly, so a missing action or
        // error code throws here.
        if (intent.getAction().equals("co.vispera.shark.blue" + BROADCAST_ERROR)) {
            if (intent.getStringExtra("co.vispera.shark.blue" + ERROR_CODE).equals(DEEP_LINK_ERROR)) {
                closeBlueShark(context);
                BlueSharkAppError blueSharkAppError = BlueSharkAppError.getInstance();
                blueSharkAppError.setDeepLinkError(true);
                String sfaId = intent.getStringExtra("co.vispera.shark.blue" + STORE_CODE);
                blueSharkAppError.setSfaId(sfaId);
            }
        }
    }

    /**
     * When session data exists, it removes the visit's container rows whose type value is "106"
     * and builds a bundle from the shared data. That bundle must be built before setEmpty clears
     * the data, and it is then passed to manageSharkBlueBackgroundService with "ERROR". The
     * service is stopped in every case.
     */
    private void closeBlueShark(Context context) {
        SharkBlueRunningServiceSharedData sharkBlueRunningServiceSharedData = SharkBlueRunningServiceSharedData.getInstance();

        if (!sharkBlueRunningServiceSharedData.isEmpty()) {

            String visitId = sharkBlueRunningServiceSharedData.getVisitId();
            String sql = "WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ?";

            String[] args = new String[]{
                    visitId, "106"
            };

            SFARuntime.getInstance().getSfaDb().getWritableDatabase().delete("WIZYTA_KONTENER", sql, args);

            Bundle bundle = new Bundle();
            bundle.putString("customer_id", sharkBlueRunningServiceSharedData.getCustomerId());
            bundle.putString("visit_id", visitId);
            bundle.putString("form_to_open", sharkBlueRunningServiceSharedData.getFormId());
            bundle.putString("startDate", sharkBlueRunningServiceSharedData.getStartDate());

            sharkBlueRunningServiceSharedData.setEmpty();

            SharkBlueRunningServiceSharedData.manageSharkBlueBackgroundService(context, "ERROR", bundle);
        }
        Intent intentStopBlueSharkService = new Intent(context, SharkBlueService.class);
        context.stopService(intentStopBlueSharkService);
    }
}
