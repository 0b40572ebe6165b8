/*
 * Shows the read-only header of one contract as labelled rows and adds an options menu. onCreate
 * reads the contract id and enables the menu. loadData starts GetData only once per fragment
 * instance. GetData reads the name, description, type name and validity dates in the background,
 * then rebuilds the form with addRow on the UI thread.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;

public class ContractDetailsFragment extends GeneralStaticFormFragment {
    private int contractId;
    /**
     * Makes loadData start the query only on its first call; later calls keep the rows already
     * built.
     */
    private boolean firstStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the argument is missing; the value is bound into the GetData query.
        contractId = getArguments().getInt("contract_details_contract_id", 0);

        setHasOptionsMenu(true);
    }

    @Override
    protected void loadData() {
        if (firstStart) {
            firstStart = false;
            new GetData(parentActivity).execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.contract_details_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.determine_accoplishment_item) {
            Toast.makeText(parentActivity, "Work in progress", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    private class GetData extends AsyncTask<Void, Void, Void> {
        private Activity act;
        protected ProgressDialog progressDialog;
        /**
         * Holds the five selected columns in query order: name, description, type name, valid
         * from, valid to. Entries stay null when no row matches.
         */
        private String[] res;

        public GetData(Activity act) {
            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            if (act != null && !act.isFinishing()) {
                progressDialog = new ProgressDialog(act);
                progressDialog.setMessage(getString(R.string.message_please_wait));
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            res = new String[5];
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "select RTL_NAZWA, RTL_OPIS, SLO_NAZWA, RTL_WAZNE_OD, RTL_WAZNE_DO "
                            + "from REPO_ELEMENT join SLOWNIK on SLO_ID = RTL_SLO_RODZAJ " + "where RTL_ID = ?",
                    new String[]{String.valueOf(contractId)});

            // If several rows match, each one overwrites res and the last is shown; with none, res
            // keeps its nulls.
            while (cursor.moveToNext()) {
                res[0] = cursor.getString(0);
                res[1] = cursor.getString(1);
                res[2] = cursor.getString(2);
                res[3] = cursor.getString(3);
                res[4] = cursor.getString(4);
            }

            cursor.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The layout is cleared before the liveness check, so a finishing activity is left
            // with an empty form rather than stale rows.
            clearLayout();
            if (act != null && !act.isFinishing()) {
                addRow(act.getString(R.string.name_label), res[0]);

                addRow(act.getString(R.string.description_label), res[1]);

                addRow(act.getString(R.string.type_label), res[2]);

                addRow(act.getString(R.string.starting_from_label), res[3]);

                addRow(act.getString(R.string.lasting_till_label), res[4]);

                addRow(act.getString(R.string.accomplishment_status_label), "");
                progressDialog.dismiss();
            }
        }
    }
}
