/*
 * Lists the conditions of one contract and opens a detail screen for a tapped condition.
 * loadRepoListData reads the contract id from the fragment arguments and starts
 * GetContractConditionsTask. The task queries the condition rows off the main thread and turns
 * each stored value into a display name. It then hands the list to the shared adapter on the UI
 * thread. The click handler reads the header, second and third lines of that same RepoRowItem back
 * out as the condition, operator and value extras.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.RepoRowItem;
import pl.sellero.sfa.screens.ContractConditionScreen;

public class ContractConditionsListFragment extends RepositoryListFragment {
    /**
     * Contract id taken from the arguments, 0 when the key is absent; it is bound as the query
     * parameter, so it must be set before the task runs.
     */
    private int contractId;

    @Override
    public void loadRepoListData() {
        // Read on every load, before the task starts, because doInBackground binds this field into
        // its query.
        contractId = getArguments().getInt("contract_details_contract_id", 0);

        new GetContractConditionsTask(parentActivity).execute();
    }

    @Override
    protected void onRepoListItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The flag stops repeated taps from opening several screens; it is set here and never
        // cleared in this class.
        if (!isRepositoryScreenStarting) {
            isRepositoryScreenStarting = true;

            // The row fields map back to the extras as built in doInBackground: refObjectId is
            // RLW_ID, header the condition name, secondLine the operator name and thirdLine the
            // resolved value.
            RepoRowItem item = (RepoRowItem) adapter.getItem(position);

            Intent intent = new Intent(parentActivity, ContractConditionScreen.class);
            intent.putExtra("contract_condition_details_condition_id",
                    item.refObjectId);
            intent.putExtra("contract_condition_details_condition_condition",
                    item.header);
            intent.putExtra("contract_condition_details_condition_operator",
                    item.secondLine);
            intent.putExtra("contract_condition_details_condition_value", item.thirdLine);
            startActivity(intent);
        }

    }

    /**
     * Runs the condition query on a background thread and keeps the rows in
     * contractConditionsList; they reach the adapter only in onPostExecute, on the UI thread.
     */
    private class GetContractConditionsTask extends AsyncTask<Void, Void, Void> {
        private Activity act;
        protected ProgressDialog progressDialog;
        private List<RepoRowItem> contractConditionsList;

        public GetContractConditionsTask(Activity act) {
            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created only while the activity is alive; otherwise progressDialog
            // stays null.
            if (act != null && !act.isFinishing()) {
                progressDialog = new ProgressDialog(act);
                progressDialog.setMessage(getString(R.string.message_please_wait));
                progressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            contractConditionsList = new ArrayList<RepoRowItem>();
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            // Joins SLOWNIK twice, as s1 for the condition name and s2 for the operator name. The
            // columns come back as 0 condition, 1 operator, 2 enum, 3 raw value and 4 row id,
            // ordered by RLW_SORT with RLW_ID breaking ties.
            Cursor cursor = db.rawQuery(
                    "select s1.SLO_NAZWA, s2.SLO_NAZWA, RLW_ENUM_WARTOSC, RLW_WARTOSC, RLW_ID "
                            + "from REPO_ELEMENT_WARUNEK " + "join SLOWNIK s1 on s1.SLO_ID = RLW_SLO_WARUNEK "
                            + "join SLOWNIK s2 on s2.SLO_ID = RLW_SLO_OPERATOR " + "where RLW_ID_RTL = ? "
                            + "order by RLW_SORT, RLW_ID", new String[]{String.valueOf(contractId)});

            RepoRowItem item;
            String rowValue;

            while (cursor.moveToNext()) {
                // Column 2 decides how column 3 is shown. Values 1 to 5 treat it as an id and look
                // up a name in TOWAR1, TOWAR2, TOWAR3, GRUPA_T3 or SLOWNIK; any other value shows
                // the raw text. For example, enum 4 with value "17" shows the GT3_NAZWA of group
                // 17.
                switch (cursor.getInt(2)) {
                    case 1:
                        rowValue = getConditionValue("select TO1_NAZWA from TOWAR1 where TO1_ID = ?",
                                cursor.getString(3));
                        break;
                    case 2:
                        rowValue = getConditionValue("select TO2_NAZWA from TOWAR2 where TO2_ID = ?",
                                cursor.getString(3));
                        break;
                    case 3:
                        rowValue = getConditionValue("select TO3_NAZWA from TOWAR3 where TO3_ID = ?",
                                cursor.getString(3));
                        break;
                    case 4:
                        rowValue = getConditionValue("select GT3_NAZWA from GRUPA_T3 where GT3_ID = ?",
                                cursor.getString(3));
                        break;
                    case 5:
                        rowValue = getConditionValue("select SLO_NAZWA from SLOWNIK where SLO_ID = ?",
                                cursor.getString(3));
                        break;
                    default:
                        rowValue = cursor.getString(3);
                        break;
                }

                // Each row becomes one list item even when the lookup found nothing, in which case
                // the value line is an empty string.
                item = new RepoRowItem(cursor.getString(0), cursor.getString(1), rowValue,
                        cursor.getInt(4));
                contractConditionsList.add(item);
            }

            cursor.close();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list is set on the adapter even if the activity is finishing, but the view
            // refresh and the dialog dismissal happen only while it is alive.
            adapter.setItemList(contractConditionsList);

            if (act != null && !act.isFinishing()) {
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
            }
        }

        /**
         * Runs a lookup with one parameter and returns the first column of the first row, or an
         * empty string when the id matches nothing. Each call opens and closes its own cursor, so
         * this runs once per condition row.
         */
        private String getConditionValue(String query, String id) {
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            String rowValue;
            Cursor cursor = db.rawQuery(query, new String[]{id});
            if (cursor.moveToFirst()) {
                rowValue = cursor.getString(0);
            } else {
                rowValue = "";
            }
            cursor.close();
            return rowValue;
        }
    }

    @Override
    protected CharSequence[] getSortDialogItems() {
        return null;
    }
}
