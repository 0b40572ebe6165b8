/*
 * Opens the URL described by a WebButtonData either inside the app's own web view activity or in
 * an external browser, chosen by its open type. The in-app path first needs a network connection
 * and non-empty ApiKeys.SCOPE and ApiKeys.BASE_URL; otherwise only a toast is shown. It hands the
 * URL, auto-login flag, title and QR button visibility to the activity as intent extras.
 */
package pl.sellero.sfa.webView;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.api.ApiKeys;
import pl.sellero.sfa.utils.internet.InternetUtils;
import pl.sellero.sfa.webView.webButton.WebButtonData;

/**
 * This class allows open web view depend on business requirement
 */
public class ButtonWebViewOpener {
    private final Context context;
    private final WebButtonData webButtonData;


    public ButtonWebViewOpener(Context context, WebButtonData webButtonData) {
        this.context = context;
        this.webButtonData = webButtonData;
    }

    public void openWebView() {
        // Open types other than APP and BROWSER match no case and do nothing.
        switch (webButtonData.getOpenWebType()) {
            case APP:
                openInApp();
                break;
            case BROWSER:
                openInBrowser();
                break;
        }
    }

    private void openInApp() {
        // A missing connection and missing API settings both show the same connection error
        // message.
        if (!InternetUtils.checkConnection(context) || !isDataFromRegisterExist()) {
            Toast.makeText(context, context.getString(R.string.internet_connection_error), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(context, CarlsbergWebViewActivity.class);
            intent.putExtra(CarlsbergWebViewActivity.URL_KEY, webButtonData.getUrl());
            intent.putExtra(CarlsbergWebViewActivity.AUTO_LOGIN_REGISTER_KEY, webButtonData.getAutoLogin());
            intent.putExtra(CarlsbergWebViewActivity.ACTION_BAR_LABEL_KEY, webButtonData.getButtonLabel());
            intent.putExtra(CarlsbergWebViewActivity.QR_CODE_BUTTON_KEY, getQrCodeButtonVisible());
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an Activity, such
            // as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private void openInBrowser() {
        // Any app that handles ACTION_VIEW for the URL opens it; if none does, startActivity
        // throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webButtonData.getUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private String getQrCodeButtonVisible() {
        // Only BP2_CLOUD_MAIN_MENU buttons get the scan button; the activity compares this extra
        // against SHOW_QR_CODE_BUTTON.
        switch (webButtonData.getWebViewType()) {
            case BP2_CLOUD_MAIN_MENU:
                return CarlsbergWebViewActivity.SHOW_QR_CODE_BUTTON;
            default:
                return CarlsbergWebViewActivity.HIDE_QR_CODE_BUTTON;
        }
    }

    private Boolean isDataFromRegisterExist() {
        return !ApiKeys.SCOPE.isEmpty() && !ApiKeys.BASE_URL.isEmpty();
    }
}
