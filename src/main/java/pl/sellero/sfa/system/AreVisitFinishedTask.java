/*
 * Runs the unfinished-visits check for a work date behind a progress dialog. It reports on the
 * main thread whether no client is left with an unfinished visit. The answer arrives only through
 * AreVisitsFinishedCallback, never through the task's own result.
 */
package pl.sellero.sfa.system;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.List;

import pl.sellero.sfa.R;

public class AreVisitFinishedTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog pDialog;

    private AreVisitsFinishedCallback cb;

    private Context ctx;

    private Date workDate;

    public AreVisitFinishedTask(Context ctx, Date workDate, AreVisitsFinishedCallback callback) {
        this.ctx = ctx;
        this.workDate = workDate;
        this.cb = callback;
    }

    @Override
    protected void onPreExecute() {
        // The dialog is shown only for an Activity that is not finishing. With any other context
        // pDialog stays null and the dismiss below is skipped.
        if (ctx instanceof Activity) {
            Activity activity = ((Activity) ctx);
            if (activity != null && !activity.isFinishing()) {
                pDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.message_please_wait), true);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        new UnfinishedVisits(workDate, new UnfinishedVisits.UnfinishedVisitsCallback() {
            @Override
            public void onResult(final List<Integer> clientsList) {
                // The result is moved to the main looper because the dialog must be dismissed and
                // the callback run on the UI thread, whatever thread onResult is called on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(pDialog != null) {
                            pDialog.dismiss();
                        }
                        // An empty client list means every visit is finished: zero clients gives
                        // true, two clients give false.
                        cb.areVisitsFinished(clientsList.size() == 0);
                    }
                });
            }
        }).areVisitFinished();

        return null;
    }

    public interface AreVisitsFinishedCallback {
        void areVisitsFinished(boolean isFinished);
    }
}
