/*
 * Shows a URL passed in the FOCUS_ULR_KEY extra in a WebView, rewriting an http scheme to https
 * and setting three authentication cookies from registry values before loading. onCreate
 * normalises the URL, stops if it is empty, then sets the cookies and configures the view in that
 * order, so the cookies are in place before loadUrl sends the first request.
 */
package pl.sellero.sfa.webView;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SysRegistryUtils;

public class FocusWebViewActivity extends AppCompatActivity {
    private static final String HTTPS = "https";
    private static final String HTTP = "http";
    public static final String FOCUS_ULR_KEY = "FOCUS_ULR_KEY";
    private static final String EMPTY_VALUE = "";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        // getExtras() is null when the intent carries no extras, and the call then throws; a
        // missing key gives the empty default.
        String correctFocusUrl = getCorrectFocusUrl(getIntent().getExtras().getString(FOCUS_ULR_KEY, EMPTY_VALUE));
        if (isNullFocusUrl(correctFocusUrl)) {
            // With an empty URL the layout is shown but the web view is never configured or
            // loaded.
            return;
        }
        setCookies(correctFocusUrl);
        initWebView(correctFocusUrl);
    }

    private void setCookies(String correctFocusUrl) {
        String auth_user = SysRegistryUtils.getInstance().getStringRegistryValue("wpp_web_focus_auth_user", EMPTY_VALUE);
        String auth_password = SysRegistryUtils.getInstance().getStringRegistryValue("wpp_web_focus_auth_password", EMPTY_VALUE);
        String remember_me = SysRegistryUtils.getInstance().getStringRegistryValue("wpp_web_focus_remember_me", EMPTY_VALUE);
        // Each cookie is scoped to the target URL; an unset registry value gives a cookie with an
        // empty value.
        CookieManager.getInstance().setCookie(correctFocusUrl, "focus_auth_user=" + auth_user);
        CookieManager.getInstance().setCookie(correctFocusUrl, "focus_auth_password=" + auth_password);
        CookieManager.getInstance().setCookie(correctFocusUrl, "focus_remember_me=" + remember_me);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(String correctFocusUrl) {
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadUrl(correctFocusUrl);
    }

    private String getCorrectFocusUrl(String url) {
        if (url.contains(HTTPS)) {
            return url;
        }
        return url.replaceFirst(HTTP, HTTPS);
    }

    private boolean isNullFocusUrl(String focusUrl){
        // Empty after normalisation means no URL was passed.
        return focusUrl == null || focusUrl.isEmpty();
    }
}
