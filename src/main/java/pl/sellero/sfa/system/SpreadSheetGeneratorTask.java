/*
 * Runs the HTML-to-spreadsheet conversion off the main thread, where params[0] is the HTML and
 * params[1] is the report name. A please-wait dialog appears only over a live activity. Once the
 * file is written, a yes/no dialog shows its path from the SFA folder on. Choosing yes opens the
 * file through a FileProvider URI in any app that handles the xls MIME type.
 */
package pl.sellero.sfa.system;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * This is generating excel report from html code
 */
public class SpreadSheetGeneratorTask extends AsyncTask<String, Void, Void>{
    public final static String TAG = "SpreadSheetGeneratorTask";

    /**
     * Set in doInBackground, then read in onPostExecute and in the dialog listener.
     */
    private String filePath;

    private Context ctx;

    private ProgressDialog progressDialog;

    public SpreadSheetGeneratorTask(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    protected void onPreExecute() {
        // A context that is not an activity, or an activity that is finishing, gets no progress
        // dialog, which leaves progressDialog null.
        if(ctx instanceof  Activity) {
            Activity activity = (Activity)ctx;
            if(activity != null && !activity.isFinishing()) {
                progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.message_please_wait), true);
            }
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        //Getting tables from html
        List<HtmlParser.HtmlTable> tables = HtmlParser.parseHtmlToCss(params[0]);
        //Generating excel spreadsheet file
        filePath = SpreadSheetCreator.createSpredsheet(tables, params[1]);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The path is cut from the first "SFA" onward, so a path ending in /SFA/reports/Orders.xls
        // is shown as SFA/reports/Orders.xls.
        String text = String.format(ctx.getString(R.string.report_successfully_generated_msg), filePath.substring(filePath.indexOf("SFA")));
        DialogFactoryListener dialogListener = new DialogFactoryListener() {
            @Override
            public void dialogButtonPressed(int listId, int buttonType) {
                if (buttonType == Dialog.BUTTON_POSITIVE) {
                    openExcelFile(ctx, filePath);
                }
            }
        };
        DialogFactory.getYesNoAlertDialog(ctx, text, 1, dialogListener).show();
    }

    private static void openExcelFile(Context context, String urlPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String fileExtension = "xls";
        //Pobranie mime type dla pliku
        String mimeType = mime.getMimeTypeFromExtension(fileExtension);
        Bpower2Logs.Companion.i(TAG, "openExcelFile mimetype " + mimeType);

        // The authority is the package name plus ".provider". It must match a FileProvider
        // declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(urlPath));

        intent.setDataAndType(uri, mimeType);
        // The read grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        // The intent is started only when some activity resolves it, which avoids
        // ActivityNotFoundException; otherwise a short toast is shown.
        if (activities.size() > 0) {
            context.startActivity(intent);
        } else {
            Toast toast = Toast.makeText(context, R.string.activity_not_found_to_handle_intent, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
