/*
 * Hosts a WebView that loads a URL passed in the intent, can sign the user in automatically by
 * filling the page's sign-in form through JavaScript, and adds a file chooser with camera capture
 * and an optional QR code scanner. onCreate reads the extras and calls openWebView, which
 * configures the view and installs a chrome client for file uploads and a view client that drives
 * the auto-login. The flags automaticallyLogin, autoLoginAttempted and goBackClick are shared by
 * those callbacks and onBackPressed, and decide whether a page start reloads the target, shows
 * progress or finishes the activity. onActivityResult sends both chooser and scanner results back
 * into the page.
 */
package pl.sellero.sfa.webView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

import java.io.File;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.exceptions.MenuItemNotFoundException;
import pl.sellero.sfa.functions.CustomerData;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class CarlsbergWebViewActivity extends AppCompatActivity {
    private static final String TAG = CarlsbergWebViewActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate, initClientIdToolbar and isQrCodeBtnRequired; senders
     * must use these exact strings.
     */
    public static final String URL_KEY = "urlKey";
    public static final String AUTO_LOGIN_REGISTER_KEY = "autoLoginRegisterKey";
    public static final String ACTION_BAR_LABEL_KEY = "actionBarLabelKey";
    public static final String QR_CODE_BUTTON_KEY = "qrCodeButtonKey";
    public static final String SHOW_QR_CODE_BUTTON = "show";
    public static final String HIDE_QR_CODE_BUTTON = "hide";
    public static final String CUSTOMER_ID_KEY = "customerIdKey";
    /**
     * Auto-login runs only when the AUTO_LOGIN_REGISTER_KEY extra equals exactly "1"; null or any
     * other value turns it off.
     */
    private static final String OPEN_WITH_AUTO_LOGIN = "1";
    /**
     * Used both as an extra on the camera intent and as the saved-state key for photoPath.
     */
    private static final String PHOTO_PATH_KEY = "PhotoPath";
    /**
     * Attributes used to fill input and clicking login button in CarlsBerg Web Site.
     * This is the id's of the HTML attributes.
     */
    private static final String FILL_INPUT_LOGIN_LABEL = "login";
    private static final String FILL_INPUT_PASSWORD_LABEL = "password";
    private static final String CLICK_BUTTON_LOGIN_BUTTON_LABEL = "loginButton";
    /**
     * File Chooser used to open photos.
     */
    private static final String EMPTY_VALUE = "";
    private static final String ALL_FILE_TYPE = "*/*";
    /**
     * Request code sent with the file chooser intent.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 1;
    /**
     * Milliseconds within which a second back press leaves the activity.
     */
    private static final int BACK_BTN_DELAY = 2000;

    private WebView webView;
    private LinearLayout linearLayoutProgressBar;

    /**
     * Callback from the page's file input; kept until onActivityResult answers it, then cleared.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * goBackClick is set after navigating back in the web view; reaching the sign in page
     * afterwards finishes this Activity.
     * automaticallyLogin is set while the automatic login is in progress.
     */
    private Boolean goBackClick = false;
    private Boolean automaticallyLogin = false;
    /**
     * Set once the form has been filled, so the sign-in page triggers webAutoLogin at most once
     * per activity instance and a failed login doesn't repeat it.
     */
    private Boolean autoLoginAttempted = false;
    private String finalUrl;
    private ActionBar actionBar;
    /**
     * Time of the last back press that showed the exit toast; 0 until the first one.
     */
    private long backPressedTime;
    private Toast backToast;
    private String autoLogin;
    /**
     * file: URI prepared for the camera output; kept in saved state so it survives recreation
     * while the camera app is open.
     */
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carlsberg_web_view);

        webView = findViewById(R.id.web_view);
        linearLayoutProgressBar = findViewById(R.id.linear_layout_progress_bar);
        actionBar = getSupportActionBar();
        // A missing URL extra leaves finalUrl null.
        finalUrl = getIntent() != null ? getIntent().getStringExtra(URL_KEY) : EMPTY_VALUE;
        autoLogin = getIntent().getStringExtra(AUTO_LOGIN_REGISTER_KEY);
        // The progress overlay blocks touches until closeProgressBar runs at the end of
        // openWebView.
        showProgressBar();
        initClientIdToolbar();
        openWebView();
    }

    private void initClientIdToolbar() {
        String customerId = getIntent().getStringExtra(CUSTOMER_ID_KEY);
        String actionBarLabel = getIntent().getStringExtra(ACTION_BAR_LABEL_KEY);
        // A non-empty customer id wins over the label; with neither, the action bar keeps its
        // default title.
        if (customerId != null && !customerId.equals(EMPTY_VALUE)) {
            actionBar.setTitle(CustomerData.getCustomerData(customerId));
        } else if (actionBarLabel != null) {
            actionBar.setTitle(actionBarLabel);
        }
    }

    private Boolean openWithAutoLogin() {
        return autoLogin != null && autoLogin.equals(OPEN_WITH_AUTO_LOGIN);
    }

    @SuppressLint({"SetJavaScriptEnabled", "WrongViewCast"})
    private void openWebView() {
        // Sign-in pages are recognised by URLs containing this registry value.
        String baseSignInUrl = SysRegistryUtils.getInstance().getStringRegistryValue("bp2_cloud_api_base_signin_url", EMPTY_VALUE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(finalUrl);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                onShowFileChooserExecute(filePathCallback);
                // Returning true tells the WebView that the app will answer filePathCallback
                // itself, which onActivityResult does.
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (openWithAutoLogin()) {
                    /**
                     *  if(automaticallyLogin) - automatic login has just been submitted, reload the target url
                     *  else if(url.contains(baseSignInUrl) && goBackClick) - user came back to the sign in page
                     *  by pressing back button, so the Activity is finished
                     *  else if(url.contains(baseSignInUrl)) - sign in page is loading, show progress until automatic login
                     */
                    if (automaticallyLogin) {
                        // Cleared before the reload so the reload's own page start goes to the
                        // other branches.
                        automaticallyLogin = false;
                        // The page start that follows the submitted login form loads the target
                        // URL again, now with the signed-in session.
                        webView.loadUrl(finalUrl);
                    } else if (url.contains(baseSignInUrl) && goBackClick) {
                        // goBackClick is set by onBackPressed, so going back to the sign-in page
                        // closes the activity instead of showing the form.
                        finish();
                    } else if (url.contains(baseSignInUrl) && !autoLoginAttempted) {
                        // The overlay stays up while the sign-in page loads and is closed by
                        // webAutoLogin once the form is submitted.
                        showProgressBar();
                    }
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first time the sign-in page finishes loading with auto login enabled,
                // credentials are filled in and submitted.
                if (openWithAutoLogin() && url.contains(baseSignInUrl) && !autoLoginAttempted) {
                    webAutoLogin();
                }
            }
        });
        // Closes the overlay shown in onCreate as soon as setup ends; the auto-login branch shows
        // it again when the sign-in page starts.
        closeProgressBar();
        Bpower2Logs.Companion.i(TAG, "Url: " + finalUrl);
    }

    private void webAutoLogin() {
        // Set before the scripts run, so the page start caused by submitting the form reloads
        // finalUrl.
        automaticallyLogin = true;
        autoLoginAttempted = true;
        // Credentials come from the app's persistence store under "login" and "password", the same
        // strings used as element ids on the page.
        String login = SFARuntime.getInstance().getSfaPersistence().getString(FILL_INPUT_LOGIN_LABEL, EMPTY_VALUE);
        String password = SFARuntime.getInstance().getSfaPersistence().getString(FILL_INPUT_PASSWORD_LABEL, EMPTY_VALUE);
        // Values are quoted as JavaScript string literals so they cannot alter the script
        webView.loadUrl("javascript:window.fillInputById(" + JSONObject.quote(login) + ", \"" + FILL_INPUT_LOGIN_LABEL + "\")");
        webView.loadUrl("javascript:window.fillInputById(" + JSONObject.quote(password) + ", \"" + FILL_INPUT_PASSWORD_LABEL + "\")");
        // window.fillInputById and window.clickButtonById must be defined by the loaded page; the
        // three scripts are queued in order, so both fields are filled before the click.
        webView.loadUrl("javascript:window.clickButtonById(\"" + CLICK_BUTTON_LOGIN_BUTTON_LABEL + "\")");
        closeProgressBar();
    }

    private void showProgressBar() {
        linearLayoutProgressBar.setVisibility(View.VISIBLE);
        // FLAG_NOT_TOUCHABLE makes the window ignore touches while the overlay is visible;
        // closeProgressBar clears it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void closeProgressBar() {
        linearLayoutProgressBar.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void openCodeScanner() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt(getString(R.string.qr_code_scan));
        // The registry default 0 locks the scanner's orientation; any other value lets it rotate.
        integrator.setOrientationLocked(SysRegistryUtils.getInstance().getRegistryValue("barcode_scanner_screen_rotation", 0) == 0);
        integrator.setBeepEnabled(true);
        integrator.initiateScan();
    }

    private void onShowFileChooserExecute(ValueCallback<Uri[]> filePathCallbackParam) {
        filePathCallback = filePathCallbackParam;
        // Document picker for any file type with multiple selection allowed.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(ALL_FILE_TYPE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's camera activity to handle the intent
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            // Create a File where the photo should go
            File photoFile = createImageFile();
            photoPath = "file:" + photoFile.getAbsolutePath();
            captureIntent.putExtra(PHOTO_PATH_KEY, photoPath);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        }
        // The chooser offers camera capture as an extra option next to the document picker.
        Intent[] intentArray = new Intent[]{captureIntent};
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.select_label));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
        startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
    }

    private File createImageFile() {
        // Photos go to a WebViewImage folder under the public Pictures directory, created on
        // demand.
        File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WebViewImage");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }
        // The name comes from the current time in milliseconds, e.g. IMG_1700000000000.jpg.
        return new File(imageStorageDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PHOTO_PATH_KEY, photoPath);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoPath = savedInstanceState.getString(PHOTO_PATH_KEY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        // Stays null when the user cancels, so the page's file input receives null.
        Uri[] photoResults = null;
        try {
            if (resultCode == Activity.RESULT_OK) {
                // A capture written to EXTRA_OUTPUT returns no intent or one without data, so the
                // prepared photo path is used.
                if (intent == null || (intent.getDataString() == null && intent.getClipData() == null)) {
                    if (photoPath != null) {
                        photoResults = new Uri[]{Uri.parse(photoPath)};
                    }
                } else if (intent.getDataString() != null) {
                    // A single picked document gives one URI.
                    photoResults = new Uri[]{Uri.parse(intent.getDataString())};
                } else if (intent.getClipData() != null) {
                    // Multiple selection arrives as ClipData, e.g. three chosen files give an
                    // array of three URIs in selection order.
                    photoResults = new Uri[intent.getClipData().getItemCount()];

                    for (int index = 0; index < intent.getClipData().getItemCount(); index++) {
                        ClipData.Item photoItem = intent.getClipData().getItemAt(index);
                        photoResults[index] = photoItem.getUri();
                    }
                }
            }
            // Runs for every activity result; with no pending chooser filePathCallback is null,
            // and the exception that follows is caught and logged below.
            filePathCallback.onReceiveValue(photoResults);
            filePathCallback = null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // parseActivityResult gives null for request codes that are not the scanner's, so those
        // results go on to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, getString(R.string.failed_qr_code_scan), Toast.LENGTH_LONG).show();
            } else {
                // The scanned text goes to the page's fillLastClickedInput, quoted as a JavaScript
                // string literal.
                webView.loadUrl("javascript:fillLastClickedInput(" + JSONObject.quote(result.getContents()) + ")");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.web_view_menu, menu);
        // Item 0 of web_view_menu is the scan button, shown only when the extra is "show".
        menu.getItem(0).setVisible(isQrCodeBtnRequired());
        return true;
    }

    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.btn_scan:
                //Hide Keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                Handler someHandler = new Handler();
                // The scanner opens 200 ms after the keyboard is hidden, so the keyboard is closed
                // before the scanner screen appears.
                someHandler.postDelayed(this::openCodeScanner, 200);
                break;
            default:
                // Any item id other than btn_scan throws.
                throw new MenuItemNotFoundException("Menu item not found");
        }
        return super.onOptionsItemSelected(item);
    }

    private Boolean isQrCodeBtnRequired() {
        return getIntent().getStringExtra(QR_CODE_BUTTON_KEY) != null && getIntent().getStringExtra(QR_CODE_BUTTON_KEY).equals(SHOW_QR_CODE_BUTTON);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web view history and only falls back to the exit check when there
        // is none.
        if (webView.canGoBack()) {
            webView.goBack();
            //Marks that the user navigated back in the web view
            goBackClick = true;
        } else {
            // First press at time t shows the toast and sets backPressedTime to t; a second press
            // before t + 2000 ms cancels the toast and leaves, while a later one shows the toast
            // again.
            if (backPressedTime + BACK_BTN_DELAY > System.currentTimeMillis()) {
                backToast.cancel();
                super.onBackPressed();
                return;
            } else {
                backToast = Toast.makeText(getBaseContext(), getString(R.string.press_back_again_to_exit), Toast.LENGTH_SHORT);
                backToast.show();
            }
            backPressedTime = System.currentTimeMillis();
        }
    }
}
