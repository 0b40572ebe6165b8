/*
 * Shows a planogram image in a web view with clickable regions over it and lets the user toggle
 * fields by tapping them. Planograms arrive as a parcelable list in the launching intent; once
 * storage permission is held, proceedStart picks one and showPlanogram runs
 * GetPlanogramDetailsTask, which looks up the planogram's stored file. displayBinaryFile uses a
 * local copy or offers a download, and fileReady builds HTML holding the Base64 image and an image
 * map whose links call action. Marks are written into the shared planogram list, which is returned
 * in the result intent with a changed flag when the screen closes through back or the forms menu
 * item.
 */
package pl.sellero.sfa.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.compress.utils.IOUtils;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.Planogram;
import pl.sellero.sfa.data.PlanogramField;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.system.FileDownloadTask;
import pl.sellero.sfa.system.PermissionManager;

public class SimpleFormMapScreen extends AppCompatActivity {
    /**
     * Result extra keys; IS_EDITABLE is read from the launching intent instead.
     */
    public static final String CHANGED = "CHANGED";
    public static final String PLANOGRAMS = "PLANOGRAMS";
    public static final String ACCESS = "ACCESS";

    public static final String IS_EDITABLE = "simpleformmapscreen_is_editable";

    /**
     * The planogram item is added only when there is more than one planogram, the forms item only
     * when the active planogram has nonzero access.
     */
    private static final int PLANOGRAMS_MENU_ID = 0;
    private static final int FORMS_MENU_ID = 1;

    private ArrayList<Planogram> planograms;
    private Planogram activePlanogram;

    private boolean isEditable;
    private boolean changed;

    /**
     * Guards proceedStart so selection and loading happen once, not on every onStart, such as
     * after a permission dialog or another activity returns.
     */
    boolean firstStart = true;

    private PlanogramWebView planogramWebView;

    /**
     * Filled by GetPlanogramDetailsTask from the database row; localFileName is replaced by the
     * downloaded name when a download completes.
     */
    private String remoteFileName;
    private String fileCRC;
    private String fileNameWithExtension;
    private String localFileName;
    private String localAbsoluteFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.planogram_layout);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setIcon(R.drawable.ic_launcher);
        ab.setTitle(R.string.app_name);

        Intent i = getIntent();

        // Expected to be non-null: proceedStart and onCreateOptionsMenu call size() on it.
        planograms = i.getParcelableArrayListExtra(PLANOGRAMS);
        isEditable = i.getBooleanExtra(IS_EDITABLE, false);
        planogramWebView = (PlanogramWebView) findViewById(R.id.new_webview_x);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When the check returns false, loading starts only from onRequestPermissionsResult.
        if (PermissionManager.checkExternalStoragePermission(this, PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION)) {
            proceedStart();
        }
    }

    private void proceedStart() {
        if (firstStart) {
            firstStart = false;
            Planogram selected = null;
            int selectedIx = -1;

            // Takes the first planogram whose showGraph is 1; the selectedIx test stops later
            // matches from replacing it. With none flagged, a single planogram is shown directly
            // and several open the chooser.
            for (int i = 0; i < planograms.size(); i++) {
                if (selectedIx < 0 && planograms.get(i).showGraph == 1) {
                    selected = planograms.get(i);
                    selectedIx = i;
                }
            }

            if (selected != null) {
                showPlanogram(selected);
            } else {
                if (planograms.size() == 1) {
                    showPlanogram(planograms.get(0));
                } else {
                    showPlanogramChooseDialog();
                }
            }
        }
    }

    private void showPlanogram(Planogram p) {
        activePlanogram = p;
        setTitle(getString(R.string.app_name) + " - " + getTitle(activePlanogram));
        // The page appears only after this lookup and the image read in fileReady finish in the
        // background.
        new GetPlanogramDetailsTask().execute(p.id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (planograms.size() > 1) {
            menu.add(0, PLANOGRAMS_MENU_ID, 0, getResources().getString(R.string.vm_menu_planograms_label)).setIcon(android.R.drawable.ic_menu_gallery);
        }
        // The menu reflects the state when it is built, so the forms item needs a planogram that
        // is already active.
        if (activePlanogram != null && activePlanogram.access != 0)
            menu.add(0, FORMS_MENU_ID, 0, R.string.vm_menu_forms_label).setIcon(android.R.drawable.ic_menu_agenda);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == PLANOGRAMS_MENU_ID) {
            showPlanogramChooseDialog();
        } else if (item.getItemId() == FORMS_MENU_ID) {
            openForm();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike back, which returns RESULT_OK, this exit reports RESULT_CANCELED while still carrying
     * the list, the changed flag and always the access value.
     */
    private void openForm() {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(PLANOGRAMS, planograms);
        intent.putExtra(ACCESS, activePlanogram.access);
        intent.putExtra(CHANGED, changed);

        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Falls back to the planogram label with "%d" replaced by the id when text is null or the
     * literal string "null"; e.g. id 7 puts 7 in place of %d.
     */
    private String getTitle(Planogram planogram) {
        if (planogram.text == null || planogram.text.compareToIgnoreCase("null") == 0) {
            return getResources().getString(R.string.vm_menu_planogram_label).replace("%d", Integer.toString(planogram.id));
        } else {
            return planogram.text;
        }
    }

    /**
     * The active planogram, matched by id, is preselected; -1 leaves nothing checked. Choosing an
     * item clears the web view text and loads that planogram.
     */
    private void showPlanogramChooseDialog() {
        int checkedItem = -1;

        String[] planogramTexts = new String[planograms.size()];
        for (int i = 0; i < planograms.size(); i++) {
            if (activePlanogram != null && planograms.get(i).id == activePlanogram.id) {
                checkedItem = i;
            }
            planogramTexts[i] = getTitle(planograms.get(i));
        }

        String title = getString(R.string.planograms_dialog_title);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setSingleChoiceItems(planogramTexts, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        planogramWebView.clearText();
                        showPlanogram(planograms.get(item));
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private class GetPlanogramDetailsTask extends AsyncTask<Integer, Integer, ArrayList<PlanogramField>> {
        private android.app.ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(SimpleFormMapScreen.this, "", getString(R.string.message_please_wait), true);
            super.onPreExecute();
        }

        @Override
        protected ArrayList<PlanogramField> doInBackground(Integer... p) {
            ArrayList<PlanogramField> result = new ArrayList<PlanogramField>();
            for (Planogram r : planograms) {
                if (r.id == p[0].intValue()) {
                    result = r.fields;
                    activePlanogram = r;
                }
            }
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor res = db.rawQuery("select * from UI_MAPA_GRAF join DANE_PODST_BLOB on UI_MAPA_GRAF.UMG_ID_DPB = DANE_PODST_BLOB.DPB_ID where UMG_ID=?", new String[]{String.valueOf(p[0])});
            if (res.moveToFirst()) {
                remoteFileName = res.getString(res.getColumnIndex("DPB_PLIK_NAZWA"));
                fileCRC = res.getString(res.getColumnIndex("DPB_CRC"));
                fileNameWithExtension = res.getString(res.getColumnIndex("DPB_NAZWA"));
                planogramWebView.setShapesData(result);
            }
            res.close();
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<PlanogramField> result) {
            // The wait dialog closes before displayBinaryFile, which may show a question dialog of
            // its own.
            super.onPostExecute(result);
            pd.dismiss();
            displayBinaryFile();
        }
    }

    /**
     * Returns quietly when no file name was found. The local path keeps only the first segment of
     * the remote name and adds the display name, e.g. remote "abc/x.dat" and name "plan.jpg" give
     * "abc/plan.jpg" under SFA/pdata on external storage. An existing file opens directly;
     * otherwise only the yes answer starts FileDownloadTask, whose listener calls fileReady(true).
     */
    private void displayBinaryFile() {
        if (remoteFileName == null) {
            return;
        }
        String remoteFileNameOnlyImgDirName = remoteFileName.split("/")[0];
        final String completeName = remoteFileNameOnlyImgDirName + "/" + fileNameWithExtension;
        localFileName = completeName;
        localAbsoluteFileName = Environment.getExternalStorageDirectory() + "/SFA/pdata/" + localFileName;

        File potentialImg = new File(localAbsoluteFileName);
        if (potentialImg.exists()) {
            fileReady(false);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.photo_download_question)
                    .setCancelable(false)
                    .setPositiveButton(SFARuntime.getInstance().getAppContext().getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();

                            ImageDownloadedListener listener = new ImageDownloadedListener();
                            FileDownloadTask task = new FileDownloadTask(SimpleFormMapScreen.this, listener, completeName);
                            task.execute();
                        }
                    })
                    .setNegativeButton(SFARuntime.getInstance().getAppContext().getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The extension is the text after the last dot, e.g. "abc/plan.jpg" gives "jpg"; with no dot
     * it stays empty.
     */
    private void fileReady(boolean fromServer) {
        String fileExt = "";
        if (localFileName.contains(".")) {
            fileExt = localFileName.substring(localFileName.lastIndexOf(".") + 1);
        }

        // The anonymous subclass runs the base task's background work first, then reads the local
        // file to size the image map.
        new SimpleFormItem.OpenBinaryFileTask(this, localFileName, fileExt, fileCRC, fromServer, new ImageDownloadedListener()) {
            private String imgString = "";

            @Override
            protected Void doInBackground(Void... params) {
                Void result = super.doInBackground(params);
                localAbsoluteFileName = Environment.getExternalStorageDirectory() + "/SFA/pdata/" + localFileName;
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                int screenWidth = display.getWidth();
                File potentialImg = new File(localAbsoluteFileName);
                if (potentialImg.exists()) {
                    try {
                        InputStream is = new FileInputStream(potentialImg);
                        byte[] bytes;
                        try {
                            bytes = IOUtils.toByteArray(is);
                        } finally {
                            is.close();
                        }

                        // The file holds Base64 text, so it is decoded first; decoding only the
                        // bounds yields the image width without allocating a bitmap.
                        byte[] decodedImage = Base64.decode(bytes, Base64.DEFAULT);
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length, opts);
                        int imageWidth = opts.outWidth;

                        // The img fills the page width, so this is screen width over image width,
                        // e.g. 1080 over 2160 gives 0.5. getMapString reads this and density
                        // through the fields.
                        scale = (float) screenWidth / imageWidth;
                        density = getResources().getDisplayMetrics().density;
                        planogramWebView.setScale(scale).setDensity(density);

                        // The raw Base64 text goes straight into the data URI with no re-encoding.
                        imgString = new String(bytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs after the background read; when the file was missing, imgString stays
                // empty.
                String imgHTML = INPUT_HTML.replace(IMAGE_PLACEHOLDER, "data:image/jpg;base64," + imgString);

                String mapString = getMapString();
                // The map goes just before the closing body tag, after the img that names it as
                // #simplemap.
                int i = imgHTML.indexOf("</body>");
                String outputHTML = imgHTML.substring(0, i) + "\n" + mapString + "\n" + imgHTML.substring(i);
                if (Build.VERSION.SDK_INT >= 19) {
                    planogramWebView.loadDataWithBaseURL(null, outputHTML, "text/html", "UTF-8", null);
                } else {
                    planogramWebView.loadDataWithBaseURL(null, outputHTML, "text/html", "UTF-8", null);
                }
                planogramWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Area hrefs are field rows, so the text after the last slash is the row,
                        // e.g. a URL ending in "/12" gives "12". Returning true keeps the web view
                        // from navigating.
                        url = url == null ? "Unknown" : url;
                        String link = url.substring(url.lastIndexOf("/") + 1);
                        action(link);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // progressDialog belongs to the base task and is closed once the page has
                        // rendered.
                        progressDialog.dismiss();
                    }
                });
            }

        }.execute();
    }

    /**
     * The downloaded file name replaces localFileName before the viewer is rebuilt with fromServer
     * true.
     */
    private class ImageDownloadedListener implements FileDownloadTask.FileDownloadListener {
        @Override
        public void fileDownloaded(int fileID, String filename, Activity activity) {
            localFileName = filename;
            fileReady(true);
        }
    }

    /**
     * Any non-null field sets changed, even when its mark does not actually change.
     */
    private void setMarked(PlanogramField field, boolean marked) {
        if (field != null) {
            changed = true;
            field.marked = marked;
        }
    }

    /**
     * Does nothing on a read-only screen. The last field of the active planogram whose row equals
     * the tapped number decides the new mark, the inverse of its current one; that mark is then
     * set on every field of every planogram with the same row and number, keeping copies in step.
     */
    private void action(String number) {
        if (!isEditable) {
            return;
        }
        boolean mark = false;
        PlanogramField pf = null;
        for (PlanogramField field : activePlanogram.fields) {
            if (field.row == Integer.valueOf(number)) {
                mark = !field.marked;
                pf = field;
            }
        }
        for (Planogram planogram : planograms) {
            for (PlanogramField localField : planogram.fields) {
                if (localField.row == pf.row && localField.number == pf.number) {
                    setMarked(localField, mark);
                }
            }
        }
        planogramWebView.invalidate();
    }

    /**
     * The placeholder is replaced with the data URI; the usemap name must match the map name that
     * getMapString emits.
     */
    private static final String IMAGE_PLACEHOLDER = "%image%";
    private static final String INPUT_HTML = "<html><body style=\"margin: 0; padding: 0\"><img src=\"" + IMAGE_PLACEHOLDER + "\" width=\"100%\" alt=\"Planogram\" usemap=\"#simplemap\"/></body></html>";

    private float scale;
    private float density;

    /**
     * Builds one area per field of the active planogram, converting coordinates from image pixels
     * to page units: multiplied by scale, divided by density, then truncated, e.g. 400 with scale
     * 0.5 and density 2 gives 100. The last coordinate is written apart so no trailing comma
     * appears, and each href is the field row that action receives back.
     */
    private String getMapString() {
        StringBuilder b = new StringBuilder();
        b.append("<map name=\"simplemap\">\n");
        for (PlanogramField shape : activePlanogram.fields) {
            b.append("<area shape=\"" + shape.getShape() + "\" coords=\"");

            for (int i = 0; i < shape.getCoords().size() - 1; i++) {
                b.append(Integer.toString((int) (shape.getCoords().get(i) * scale / density)) + ",");
            }
            b.append(Integer.toString((int) (shape.getCoords().get(shape.getCoords().size() - 1) * scale / density)) + "\" href=\"" + shape.row + "\"/>\n");
        }
        b.append("</map>");
        return b.toString();
    }

    /**
     * Back returns RESULT_OK with the list and the changed flag. The access value is included only
     * when a planogram is active.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            Intent intent = new Intent();
            intent.putParcelableArrayListExtra(PLANOGRAMS, planograms);
            if (activePlanogram != null) {
                intent.putExtra(ACCESS, activePlanogram.access);
            }
            intent.putExtra(CHANGED, changed);

            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any other request code finishes the screen. A refused storage permission leaves it
        // open with no content.
        if (requestCode == PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                proceedStart();
            }
        } else {
            finish();
        }
    }
}
