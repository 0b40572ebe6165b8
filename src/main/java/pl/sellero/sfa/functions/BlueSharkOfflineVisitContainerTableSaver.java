/*
 * Records network information at the start and end of an offline visit, gated by registry
 * settings. saveNetworkBasicInfo builds a NetworkBasicInfo record for the current visit id and
 * stores it on the BlueSharkOfflineVisitData singleton. updateEndNetworkBasicInfo later completes
 * that stored record and clears it, so the end call only does work after a start call has stored a
 * record. Both calls also require interface_vispera_api_log_gsm_params to equal 1.
 */
package pl.sellero.sfa.functions;

import android.content.Context;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.visit.VisitContainerTable;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;

public class BlueSharkOfflineVisitContainerTableSaver {

    public static void saveNetworkBasicInfo(Context context) {
        if(!loggingOnStart()){
            return;
        }
        if (!logGsmParams()) {return;}
        BlueSharkOfflineVisitData blueSharkOfflineVisitData = BlueSharkOfflineVisitData.getInstance();
        VisitContainerTable.NetworkBasicInfo networkBasicInfo = new VisitContainerTable.NetworkBasicInfo();
        // The new record replaces any record already held on the singleton.
        blueSharkOfflineVisitData.setNetworkBasicInfo(networkBasicInfo.createPair(SFARuntime.getInstance().getSfaDb(),
                Long.valueOf(blueSharkOfflineVisitData.visitId), context));
    }

    public static void updateEndNetworkBasicInfo(Context context) {
        if(!loggingOnStop()){
            return;
        }
        if (!logGsmParams()) {return;}
        BlueSharkOfflineVisitData blueSharkOfflineVisitData = BlueSharkOfflineVisitData.getInstance();
        VisitContainerTable.NetworkBasicInfo networkBasicInfo = blueSharkOfflineVisitData.networkBasicInfo;
        if (networkBasicInfo == null) { return;}
        networkBasicInfo.updateEnd(SFARuntime.getInstance().getSfaDb(), context, networkBasicInfo);
        // Clearing the reference makes a repeated stop call return at the null check instead of
        // updating the same record twice.
        blueSharkOfflineVisitData.setNetworkBasicInfo(null);

    }

    private static boolean loggingOnStart(){
        int gsmLogging = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_gsm_logging_on_start", 0);
        // Only registry values 2 and 3 enable logging; the default 0 and every other value disable
        // it.
        return gsmLogging == 2 || gsmLogging == 3;
    }

    private static boolean loggingOnStop(){
        int gsmLogging = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_gsm_logging_on_stop", 0);
        return gsmLogging == 2 || gsmLogging == 3;
    }

    private static boolean logGsmParams(){
        return SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_log_gsm_params", 0) == 1;
    }

}
