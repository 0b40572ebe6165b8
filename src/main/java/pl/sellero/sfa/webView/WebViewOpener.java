/*
 * Opens a configured web page inside the app's web-view activity, passing its address, auto-login
 * flag, customer id, action-bar label and QR-button visibility as intent extras. Page addresses
 * and auto-login flags come from the system registry and are looked up per WebViewType. getUrl
 * builds an address, and openInApp launches a page unless there is no connection or the required
 * registry values are empty, in which case it shows a toast.
 */
package pl.sellero.sfa.webView;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.api.ApiKeys;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.utils.internet.InternetUtils;

public class WebViewOpener {

    private static final String AUTO_LOGIN_OFF = "0";
    private static final String AUTO_LOGIN_ON = "1";
    private static final String BPOWER_2_CLOUD_LABEL = "Bpower2 Cloud";
    public static final String CLIENT_ID_EMPTY_VALUE = "";

    /**
     * Read once, when the class is first initialised, so later registry changes are not seen here;
     * a missing key yields an empty string.
     */
    public static final String BASE_URL = SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_web_base_url", "");
    public static final String CUSTOMER_1_TECH_NAME = SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_api_techname_customer1","");
    public static final String CUSTOMER_2_TECH_NAME = SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_api_techname_customer2","");

    public static void openInApp(Context context, WebViewType webViewType, String url) {
        // Delegates with an empty client id, so the activity receives an empty customerIdKey
        // extra.
        openInApp(context, webViewType, url, CLIENT_ID_EMPTY_VALUE);
    }

    public static void openInApp(Context context, WebViewType webViewType, String url, String clientId) {
        // A missing connection and empty registry values both end in the same connection-error
        // toast, and no activity is started.
        if (!InternetUtils.checkConnection(context) || !isDataFromRegisterExist()) {
            Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(context, CarlsbergWebViewActivity.class);
        intent.putExtra("urlKey", url);
        intent.putExtra("autoLoginRegisterKey", getAutoLogin(webViewType));
        intent.putExtra("customerIdKey", clientId);
        intent.putExtra("actionBarLabelKey", BPOWER_2_CLOUD_LABEL);
        intent.putExtra("qrCodeButtonKey", getQrCodeButtonVisible(webViewType));
        // Needed because the given context need not be an Activity, and starting an activity from
        // any other context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String getUrl(WebViewType webViewType) {
        switch (webViewType) {
            case BP2_CLOUD_CUSTOMER_LIST:
                // The address is split over four registry keys joined in order; a missing part
                // adds nothing, so if all four are missing the result is an empty string.
                return SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_customer_list_link1", "") +
                        SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_customer_list_link2", "") +
                        SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_customer_list_link3", "") +
                        SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_customer_list_link4", "");
            case BP2_CLOUD_CUSTOMER_TAB:
                return SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_customer_tab_link1", "") +
                        SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_customer_tab_link2", "") +
                        SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_customer_tab_link3", "") +
                        SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_customer_tab_link4", "");
        }
        // Reached for CHECK_CUSTOMER_HAS_ASSETS, which has no address here, so a URL for that type
        // has to be passed straight to openInApp.
        throw new UrlNotFoundException("Url not found");
    }

    private static String getAutoLogin(WebViewType webViewType) {
        switch (webViewType) {
            case BP2_CLOUD_CUSTOMER_LIST:
                // Returns the registry value as stored; if the key is absent, auto-login defaults
                // to off.
                return SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_customer_list_auto_login", AUTO_LOGIN_OFF);
            case BP2_CLOUD_CUSTOMER_TAB:
                return SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_customer_tab_auto_login", AUTO_LOGIN_OFF);
            case CHECK_CUSTOMER_HAS_ASSETS:
                // Always on for this type, without consulting the registry.
                return AUTO_LOGIN_ON;
        }
        throw new UrlNotFoundException("WebViewType not found");
    }

    private static String getQrCodeButtonVisible(WebViewType webViewType) {
        switch (webViewType) {
            case BP2_CLOUD_CUSTOMER_LIST:
            case BP2_CLOUD_CUSTOMER_TAB:
                // Only the two customer pages get the QR button; every other type, including
                // CHECK_CUSTOMER_HAS_ASSETS, hides it.
                return "show";
            default:
                return "hide";
        }
    }

    private static Boolean isDataFromRegisterExist() {
        return !(ApiKeys.SCOPE.isEmpty() || ApiKeys.BASE_URL.isEmpty());
    }

    public enum WebViewType {

        BP2_CLOUD_CUSTOMER_LIST,
        BP2_CLOUD_CUSTOMER_TAB,
        CHECK_CUSTOMER_HAS_ASSETS


    }
}
