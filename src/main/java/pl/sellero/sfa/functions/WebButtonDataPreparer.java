/*
 * Builds the settings of one main-screen web button from system registry entries. Each registry
 * key is formed from the button type's label. getWebButtonData is the only public entry point.
 * Each private helper reads one setting from the shared SysRegistryUtils instance and passes its
 * own default value, and the seven results go in a fixed order to the WebButtonData constructor.
 */
package pl.sellero.sfa.functions;

import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.webView.webButton.ButtonWebViewType;
import pl.sellero.sfa.webView.webButton.OpenWebType;
import pl.sellero.sfa.webView.webButton.WebButtonData;

public class WebButtonDataPreparer {

    /**
     * Default passed to the caption lookup in getCaption, so a button without a caption entry
     * still shows this text.
     */
    private static final String DEFAULT_BUTTON_LABEL_CAPTION = "Bpower2 Cloud";
    private static final String AUTO_LOGIN_OFF = "0";

    /**
     * The argument order must match the WebButtonData constructor: hide flag, presence flag, type,
     * open type, caption, URL, auto-login.
     */
    public static WebButtonData getWebButtonData(ButtonWebViewType buttonWebViewType) {
        return new WebButtonData(
                isHide(buttonWebViewType),
                isPresenceEnable(buttonWebViewType),
                buttonWebViewType,
                getOpenType(buttonWebViewType),
                getCaption(buttonWebViewType),
                getUrl(buttonWebViewType),
                getAutoLogin(buttonWebViewType)
        );
    }

    private static boolean isHide(ButtonWebViewType buttonWebViewType) {
        // For a label "X" the key read is "main_screen_hide_X", with 0 as the default.
        return SysRegistryUtils.getInstance().getBooleanRegistryValue("main_screen_hide_" + buttonWebViewType.getLabel(), 0);
    }

    private static boolean isPresenceEnable(ButtonWebViewType buttonWebViewType) {
        return SysRegistryUtils.getInstance().getBooleanRegistryValue("main_screen_presence_enables_" + buttonWebViewType.getLabel(), 0);
    }

    private static OpenWebType getOpenType(ButtonWebViewType buttonWebViewType) {
        // A registry value of 1, which is also the default, opens the page inside the app; any
        // other value opens the external browser.
        return SysRegistryUtils.getInstance().getRegistryValue("main_screen_" + buttonWebViewType.getLabel() + "_browser", 1) == 1 ? OpenWebType.APP : OpenWebType.BROWSER;
    }

    private static String getCaption(ButtonWebViewType buttonWebViewType) {
        return SysRegistryUtils.getInstance().getStringRegistryValue("main_screen_" + buttonWebViewType.getLabel() + "_caption", DEFAULT_BUTTON_LABEL_CAPTION);
    }

    private static String getUrl(ButtonWebViewType buttonWebViewType) {
        // The URL is split across up to four registry entries joined in order link1 to link4, and
        // a missing part adds an empty string. For example, parts "ab", "cd" and two missing ones
        // give "abcd".
        return SysRegistryUtils.getInstance().getStringRegistryValue("main_screen_" + buttonWebViewType.getLabel() + "_link1", "") +
                SysRegistryUtils.getInstance().getStringRegistryValue("main_screen_" + buttonWebViewType.getLabel() + "_link2", "") +
                SysRegistryUtils.getInstance().getStringRegistryValue("main_screen_" + buttonWebViewType.getLabel() + "_link3", "") +
                SysRegistryUtils.getInstance().getStringRegistryValue("main_screen_" + buttonWebViewType.getLabel() + "_link4", "");
    }

    private static String getAutoLogin(ButtonWebViewType buttonWebViewType) {
        // Kept as a string rather than a boolean; "0" is returned when the key is absent.
        return SysRegistryUtils.getInstance().getStringRegistryValue("main_screen_" + buttonWebViewType.getLabel() + "_auto_login", AUTO_LOGIN_OFF);
    }
}
