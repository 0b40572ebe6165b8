/*
 * Lists the kinds of web buttons, each paired with a fixed lowercase label that getLabel returns
 * unchanged.
 */
package pl.sellero.sfa.webView.webButton;

public enum ButtonWebViewType {

    HR_PAGE("hr_page"),
    BP2_CLOUD_MAIN_MENU("bp2_cloud"),
    ROUTE_PLUS("web_page"),
    POWER_BI("dtwh_page"),
    BPOWER_2("bpower2_page"),
    MOTIVIZER("motivizer_page"),
    PATC("patc_page"),
    DELTIMA("deltima_page"),
    POWER_APPS("powerapps_page"),
    INFORMATION("information");

    private final String label;

    ButtonWebViewType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
