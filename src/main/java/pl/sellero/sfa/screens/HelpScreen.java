/*
 * Shows help content in a WebView from the URL given in the "url" extra and sends web links to an
 * external browser. Links to .doc, .xls or .pdf files open through an ACTION_VIEW intent, first as
 * a FileProvider content URI on Android 10 and later, then by URL with a MIME type guessed from
 * the extension, and a toast appears if both attempts fail. Menu items and the back key move
 * through the WebView history, and a second back press within one second leaves the screen.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class HelpScreen extends BaseActivity  {
	
	private final static String TAG = "HelpScreen";
	/**
	 * The name of the intent extra that carries the start URL.
	 */
	public static final String ULR = "url";
	private WebView webView;
	
	/**
	 * Stays true for one second after a back press so that a second press closes the screen.
	 */
	private boolean doubleClick = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.help);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        webView = (WebView) findViewById(R.id.helpWebView);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		
		String openTriesErrorString = getString(R.string.help_screen_attachment_problem);
		final HelpScreen helpScreen = this;
		webView.setWebViewClient(new WebViewClient() {
			@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Bpower2Logs.Companion.i(TAG,"url:"+url);
				// Any URL starting with "http", https included, goes to an external app; it is
				// started from the application context, which is why NEW_TASK is added.
				if (url.startsWith("http"))
				{
				      	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				      	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				      	getApplicationContext().startActivity(intent); 
				      	return true;//Indicates WebView to NOT load the url;
				}
				else
				{
					if(url.indexOf(".doc")>0||url.indexOf(".xls")>0||url.indexOf(".pdf")>0)
					{
						String extension;
						String mimetype;
						Intent intent;
						boolean isSucces = false;
						try {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
								String relativePath=url.replace("file://"+ Environment.getExternalStorageDirectory(),"");
								final File file = new File(Environment.getExternalStorageDirectory(), relativePath);
								Uri fileURI = FileProvider.getUriForFile((Activity) helpScreen, "pl.sellero.sfa.provider", file);
								intent = new Intent(Intent.ACTION_VIEW, fileURI);
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							} else {
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							}
							// Only logs the apps that can handle the intent; it does not decide
							// whether startActivity is attempted.
							checkAvailableApps("1",intent);
                            startActivity(intent);
							isSucces = true;
						} catch (Exception e) {
							Bpower2Logs.Companion.i(TAG,"Typical opening try error:"+e.getMessage());
						}
						if (!isSucces)
						{
							// fallback: open the url with a MIME type guessed from its extension
							try {
								File file = new File(url);
								intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								File file2 = new File(file.getAbsolutePath());
								Bpower2Logs.Companion.i(TAG,"other path:"+file.getCanonicalPath());
								Bpower2Logs.Companion.i(TAG,"other URI:"+Uri.parse(file.getCanonicalPath()).getPath());
								extension=url.substring(url.indexOf(".")+1);
								mimetype=MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
								intent.setDataAndType(Uri.parse(url),mimetype);
								Bpower2Logs.Companion.i(TAG,"file:"+Uri.parse(url).getPath());
								Bpower2Logs.Companion.i(TAG,"extension:"+extension+" mimetype:"+mimetype);
								checkAvailableApps("2",intent);
		                        startActivity(intent);
								isSucces = true;
							}
							catch (Exception e)
							{
								
							}
						}
						if (!isSucces)
						{
			            	Toast.makeText((Activity)helpScreen,openTriesErrorString, Toast.LENGTH_LONG).show();
						}
						// Returns false when both attempts fail, which lets the WebView handle the
						// URL itself.
						return isSucces;
					}
					// Other URLs that do not start with http load inside the WebView.
					return false;
				}
			} 
		});
		String url = this.getIntent().getStringExtra(ULR);
		// A start URL without http loads in the WebView; an http one opens externally and leaves
		// this screen's WebView empty.
		if (!url.startsWith("http"))
		{
			webView.loadUrl(url);
		}
		else
		{
	      	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	      	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      	getApplicationContext().startActivity(intent); 
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_browser_options, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.help_browser_back:
            if (webView != null && webView.canGoBack()) {
            	webView.goBack();
            }
            return true;
        case R.id.help_browser_forward:
            if (webView != null && webView.canGoForward()) {
            	webView.goForward();
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Logs the activities that resolve the intent; exceptions are caught and logged, so this never
     * stops the open attempt.
     */
    private void checkAvailableApps(String triesNumber, Intent intent)
	{
		try
		{
			PackageManager packageManager = this.getPackageManager();
			List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, 0);
			Bpower2Logs.Companion.i(TAG,"For try no "+triesNumber+" available are:");
			for(int i=0; i<infoList.size(); i++) {
				Bpower2Logs.Companion.i(TAG,"App name:"+infoList.get(i).activityInfo.name);
			}
		} catch(Exception ex) {
			Bpower2Logs.Companion.e(TAG,"Error during getting intent app names: "+ex.getMessage());
		}
		 
	}

	@Override
	public void onBackPressed() {

		// On the first press, the flag is armed and a reset is scheduled on the main looper one
		// second later.
		if(!doubleClick){
			doubleClick=true;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleClick=false;
				}
			}, 1000);

			// Goes back only when the WebView has focus and has history; otherwise the screen
			// closes.
			if (webView.isFocused() && webView.canGoBack()) {
				webView.goBack();
			} else {
				super.onBackPressed();
			}
		}else{
			// A second press within one second closes the screen even if the WebView still has
			// history.
			super.onBackPressed();
		}


	}
}
