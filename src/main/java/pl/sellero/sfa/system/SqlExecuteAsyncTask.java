/*
 * Shows an indeterminate please-wait dialog over the given activity while the task runs, and
 * dismisses it in onPostExecute, which runs after doInBackground returns.
 */
package pl.sellero.sfa.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import pl.sellero.sfa.R;

public class SqlExecuteAsyncTask extends AsyncTask<String, Void, Void> {

    ProgressDialog progressDialog;

    private Activity activity;

    public SqlExecuteAsyncTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        // The activity must be non-null, since its string resource and window are used here.
        progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.message_please_wait), true);
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
    }

    @Override
    protected Void doInBackground(String... args) {
        return null;
    }

}
