/*
 * Keeps report HTML per uinId together with the visit id passed to the last setData. A report
 * screen may reuse the cached HTML only when the visit id matches, HTML exists for that uinId, and
 * the registry key "form_report_stay_in_background_after_open_uin" plus the uinId is "1"
 * (defaulting to "0").
 */
package pl.sellero.sfa.data;

import java.util.HashMap;
import java.util.Map;

public class ReportDataSingleton {

    private static final int DEFAULT_VISIT_ID = 0;

    private static final Map<Integer,String> DEFAULT_HTML_MAP = new HashMap<Integer, String>();

    private static ReportDataSingleton instance = null;
    
    private int visitId = DEFAULT_VISIT_ID;
    /**
     * Starts as the static DEFAULT_HTML_MAP itself, so setData writes into that shared map and
     * clearData empties it rather than replacing it.
     */
    private Map<Integer,String> htmlMap = DEFAULT_HTML_MAP;
    
    public static ReportDataSingleton getInstance() {

        if (instance == null) {
            instance = new ReportDataSingleton();
        }
        
        return instance;
    }
    
    /**
     * Overwrites the visit id for the whole cache; HTML already stored for other uinIds stays and
     * now counts as belonging to the new visit.
     */
    public void setData(int visitId, int uinId, String html){
        this.visitId = visitId;
        htmlMap.put(uinId, html);
    }

    public boolean isPossibleToLoadedReportScreen(int visitId, int uinId) {
        return visitId == this.visitId
                && htmlMap.containsKey(uinId)
                && SysRegistryUtils.getInstance().getStringRegistryValue(
                        "form_report_stay_in_background_after_open_uin" + uinId, "0").equals("1");
    }

    public String getHtml(int uinId) {
        return htmlMap.get(uinId);
    }

    public void clearData() {
        visitId = DEFAULT_VISIT_ID;
        htmlMap = DEFAULT_HTML_MAP;
        htmlMap.clear();
    }
}
