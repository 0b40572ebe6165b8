/*
 * Writes timestamped entries to the file log at sfa_log/sfa_applog.log for the stages of an
 * offline communication session: start, response received, response processed and end, plus GSM
 * and survey checks. Each public method builds a message from the current time and, except for
 * survey entries, the visit and client ids held by the BlueSharkOfflineVisitData singleton. It
 * then hands the message to saveLog, which obtains the logger, appends the entry under the
 * VisperaLauncher tag and saves it.
 */
package pl.sellero.sfa.functions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import pl.sellero.sfa.utils.logging.VisperaFileLogger;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;
import pl.sellero.sfa.utils.vispera.VisperaLauncher;
import pl.sellero.sfa.utils.vispera.VisperaObject;

public class BlueSharkOfflineLogSaver {

    public static void  saveStartBlueSharkOffline() {
        String startBlueSharkOfflineCommunicationLog = getStartBlueSharkOfflineCommunicationLog();
        saveLog(startBlueSharkOfflineCommunicationLog);
    }

    public static void saveReceivingBlueSharkOffline(String jsonData) {
        saveLog(getReceivingBlueSharkOfflineCommunicationLog(jsonData));
    }

    public static void saveProcessingBlueSharkOffline(List<VisperaObject.SkuListOffline> skuListOfflineList) {
        saveLog(getProcessingBlueSharkOfflineCommunicationLog(skuListOfflineList));
    }

    public static void saveEndingBlueSharkOffline() {
        String jsonData = getEndingBlueSharkOfflineCommunicationLog();
        saveLog(jsonData);
    }

    public static void gsmInfo(String info)
    {
        saveLog(getGsmInfoCommunicationLog(info));
    }

    public static void surveyInfo(String info)
    {
        // Survey entries are written only when the logger reports survey logging as active; the
        // other entry types have no such gate.
        if(VisperaFileLogger.isSurveyLogActive())
        {
            saveLog(getSurveyInfoLog(info));
        }
    }


    /**
     * If the logger cannot be obtained, the entry is dropped without an error reaching the caller.
     */
    private static void saveLog(String log){
        VisperaFileLogger visperaFileLogger = getVisperaFileLogger();
        if (visperaFileLogger == null) {
            return;
        }
        visperaFileLogger.log(VisperaLauncher.TAG, log);
        // Every entry is followed by its own save call, so each public method causes one save.
        visperaFileLogger.saveLog();
    }

    private static String getStartBlueSharkOfflineCommunicationLog(){
        return String.format("Starting BlueSharkOffline communication (%s)\nVisitId: %s\nClientId: %s",
                getCurrentTime(),
                BlueSharkOfflineVisitData.getInstance().getVisitId(),
                BlueSharkOfflineVisitData.getInstance().getClientId());
    }

    private static String getReceivingBlueSharkOfflineCommunicationLog(String jsonData){
        return String.format("Receiving BlueSharkOffline response (%s)\nVisitId: %s\nClientId: %s\nBlueSharkJsonResponseData: %s",
                getCurrentTime(),
                BlueSharkOfflineVisitData.getInstance().getVisitId(),
                BlueSharkOfflineVisitData.getInstance().getClientId(),
                jsonData);
    }

    private static String getProcessingBlueSharkOfflineCommunicationLog(List<VisperaObject.SkuListOffline> skuListOfflineList){
        // The SKU list goes through String.format's %s, so the logged text is whatever the list's
        // toString produces.
        return String.format("Processing BlueSharkOffline response (%s)\nVisitId: %s\nClientId: %s\nBlueSharkJsonResponseData: %s",
                getCurrentTime(),
                BlueSharkOfflineVisitData.getInstance().getVisitId(),
                BlueSharkOfflineVisitData.getInstance().getClientId(),
                skuListOfflineList);
    }

    private static String getEndingBlueSharkOfflineCommunicationLog(){
        return String.format("Ending BlueSharkOffline communication (%s)\nVisitId: %s\nClientId: %s",
                getCurrentTime(),
                BlueSharkOfflineVisitData.getInstance().getVisitId(),
                BlueSharkOfflineVisitData.getInstance().getClientId());
    }

    private static String getGsmInfoCommunicationLog(String info){
        return String.format("GSM verification (%s)\nVisitId: %s\nClientId: %s\nLogInfo:%s",
                getCurrentTime(),
                BlueSharkOfflineVisitData.getInstance().getVisitId(),
                BlueSharkOfflineVisitData.getInstance().getClientId(),
                info);
    }

    private static String getSurveyInfoLog(String info){
        // Survey entries carry no visit or client id, unlike every other message built here.
        return String.format("Survey verification (%s)\nLogInfo: %s",
                getCurrentTime(),
                info);
    }

    /**
     * Initialize runs on every write with the fixed relative path. Any exception is logged through
     * Bpower2Logs and null is returned, which saveLog treats as a signal to skip.
     */
    private static VisperaFileLogger getVisperaFileLogger() {
        VisperaFileLogger visperaFileLogger = null;
        try {
            VisperaFileLogger.initialize("sfa_log/sfa_applog.log");
            visperaFileLogger = VisperaFileLogger.getInstance();
        }
        catch (Exception exception)
        {
            Bpower2Logs.Companion.e(VisperaLauncher.TAG, exception.getMessage());
        }
        return visperaFileLogger;
    }

    private static String getCurrentTime() {
        // A new formatter is created per call; the pattern uses a 24-hour clock and the default
        // time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
    }

}
