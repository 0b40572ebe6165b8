package pl.sellero.sfa.system;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;

public class SqlExecuteAsyncTask extends AsyncTask<String, Void, Void> {

    ProgressDialog progressDialog;

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(SFARuntime.getInstance().getAppContext(), "", SFARuntime.getInstance().getAppContext().getString(R.string.message_please_wait), true);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Closes the dialog opened in onPreExecute once doInBackground has returned.
        progressDialog.dismiss();
    }

    @Override
    protected Void doInBackground(String... args) {
        return null;
    }

}
