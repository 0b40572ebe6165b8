/*
 * Records why a background communication ended: for the STOP and STOP_ON_DEMAND actions it builds
 * a communication log entry for the visit and saves it to the app database, and any other action
 * writes nothing.
 */
package pl.sellero.sfa.services;

import android.content.Context;

import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.utils.visit.VisitContainerTable;

public class SharkBlueLogManager {

    public static void addLogOnAction(Context context, String action, Long visitId, String communicationStart) {
        // A string switch throws NullPointerException on a null action. STOP stores connection
        // state 5 and STOP_ON_DEMAND stores state 6; both use interrupt reason 0 and a fixed
        // message.
        switch (action) {
            case "STOP":
                VisitContainerTable.VisperaCommunicationLog.builder()
                        .communicationInterruptReason(0l)
                        .errorMsg("Przerwanie z powiadomienia przez inną czynność w aplikacji")
                        .visitId(visitId)
                        .communicationStart(communicationStart)
                        .connectionState(5l)
                        .build()
                        .persist(context, SFARuntime.getInstance().getSfaDb());
                break;
            case "STOP_ON_DEMAND":
                VisitContainerTable.VisperaCommunicationLog.builder()
                        .communicationInterruptReason(0l)
                        .errorMsg("Przerwanie z powiadomienia przez przycisk")
                        .visitId(visitId)
                        .communicationStart(communicationStart)
                        .connectionState(6l)
                        .build()
                        .persist(context, SFARuntime.getInstance().getSfaDb());
                break;
        }
    }

}
