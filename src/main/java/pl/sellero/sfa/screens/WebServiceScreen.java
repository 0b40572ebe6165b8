/*
 * Shows a web page inside the app in a WebView with JavaScript turned on. The page address is
 * built by joining the registry entries main_screen_web_page_link1 to main_screen_web_page_link9
 * in order. Callback keeps link navigation inside the same WebView and shows a wait dialog from
 * each page start to its finish. onDestroy dismisses any dialog still open so it does not outlive
 * the activity.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;

@Deprecated
public class WebServiceScreen extends BaseActivity {

    private ProgressDialog pDlg;
    private final Activity act = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.web_service_layout);

        String label = SysRegistryUtils.getInstance().getStringRegistryValue("main_screen_web_page_caption", getString(R.string.webpage_option_default_label));
        final String TITLE_BAR = this.getString(R.string.app_name) + " - " + label;
        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);
        ab.setTitle(TITLE_BAR);

        WebView wv = findViewById(R.id.web_service_view);
        wv.setWebViewClient(new Callback());
        wv.getSettings().setJavaScriptEnabled(true);
        // adres strony sklejany z kolejnych wpisow rejestru
        StringBuilder url = new StringBuilder();
        // Uses suffixes 1 through 9 only, in ascending order, so the parts must be stored in the
        // order they form the address.
        for (int i = 1; i < 10; i++) {
            url.append(SysRegistryUtils.getInstance().getStringRegistryValue("main_screen_web_page_link" + i, ""));
        }
        wv.loadUrl(url.toString());
    }

    @Override
    protected void onDestroy() {
        if (pDlg != null) {
            pDlg.dismiss();
            pDlg = null;
        }
        super.onDestroy();
    }

    private class Callback extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every clicked link in this view and returns true, so no external browser is
            // started.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new dialog is created only if none is showing, so redirects during one load do not
            // stack dialogs.
            if (pDlg == null || !pDlg.isShowing()) {
                pDlg = ProgressDialog.show(act, "", WebServiceScreen.this.getString(R.string.message_please_wait));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (pDlg != null) {
                pDlg.dismiss();
            }
        }

    }

}
