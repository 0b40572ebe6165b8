/*
 * Offers a yes/no preference dialog that, on confirmation, copies the app's database file to
 * external storage as a backup. A modal progress dialog is shown on the UI thread while an
 * AsyncTask copies the file in the background. onPostExecute then dismisses the progress dialog
 * and shows a success or failure toast according to the task's result flag.
 */
package pl.sellero.sfa.screens;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.SfaDatabase;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class SettingsDBCopyPreference extends DialogPreference {

    private static final String TAG = "SettingsDBCopyPreference";

    private ProgressDialog progressDialog;

    public SettingsDBCopyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.settings_db_copy_preference_dialog);
        setPositiveButtonText(R.string.button_yes_label);
        setNegativeButtonText(R.string.button_no_label);
        setDialogIcon(null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            Bpower2Logs.Companion.i(TAG, "user press Tak");
            Context context = getContext();
            // This indeterminate progress dialog stays open until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(context, "", SFARuntime.getInstance().getAppContext().getString(R.string.message_please_wait), true);

            new DBCopyTask().execute();
        }
    }


    private class DBCopyTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set to true only after the whole copy and both closes succeed; any exception leaves it
         * false.
         */
        private boolean res = false;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                Context context = getContext();
                String dbPath = SfaDatabase.getDbPath(context);
                // The file name is appended directly to the database path, so that path must end
                // with a separator.
                inputStream = new FileInputStream(dbPath + "sfa_db");
                File root = Environment.getExternalStorageDirectory();
                File folder = new File(root + "/SFA/sfa_db_bak");
                // Creates the backup folder when missing; an existing backup file is overwritten
                // by the output stream below.
                if (!folder.isDirectory()) {
                    folder.mkdirs();
                }
                File outputFile = new File(root, "SFA/sfa_db_bak/sfa_db");
                outputStream = new FileOutputStream(outputFile);

                int length;
                byte[] buffer = new byte[1024];
                // read returns -1 at end of file, which ends the loop; data moves in chunks of up
                // to 1024 bytes.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                res = true;
            } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG, "DBCopyTask error:" + e.getMessage());
            } finally {
                // Closes the streams again on every path, including after an exception mid-copy,
                // ignoring any close error.
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(inputStream);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the UI thread after doInBackground, so the dialog and toast are touched only
            // from there.
            progressDialog.dismiss();
            if (res) {
                Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.message_db_copy_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.message_db_copy_fail, Toast.LENGTH_LONG).show();
            }
        }
    }

}
