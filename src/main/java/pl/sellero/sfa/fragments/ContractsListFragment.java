/*
 * Lists the contracts available to the current customer and representative and opens
 * ContractScreen for a tapped one. GetRepoContractsTask and isAnyContractAvailable both query
 * active assignments whose validity window covers today, joining repositories of type 2 with
 * elements of type 3. They then filter each row in Java through GroupMembershipUtils for customer
 * and representative membership. The task collects the matching rows into RepoRowItems for the
 * adapter. The static check stops at the first match and returns a Single for the caller to
 * subscribe to.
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
import android.widget.Toast;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.RepoRowItem;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.screens.ContractScreen;

public class ContractsListFragment extends RepositoryListFragment {

    @Override
    protected void loadRepoListData() {
        new GetRepoContractsTask(parentActivity).execute();
    }

    @Override
    protected void onRepoListItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isRepositoryScreenStarting) {
            isRepositoryScreenStarting = true;

            RepoRowItem repoRowItem = (RepoRowItem) adapter.getItem(position);

            Intent intent = new Intent(parentActivity, ContractScreen.class);
            // The key is the same one ContractDetailsFragment and ContractConditionsListFragment
            // read from their arguments.
            intent.putExtra("contract_details_contract_id", repoRowItem.refObjectId);
            startActivity(intent);
        }
    }

    /**
     * Builds a lazy Single: the query runs only when it is subscribed, on whatever scheduler the
     * caller chooses, and emits true once any row passes both membership checks.
     */
    public static Single<Boolean> isAnyContractAvailable(String customerId) {
        return Single.fromCallable(() -> {
            boolean isAvailable = false;
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            // Uses the same filters as the list query but without the SLOWNIK join or ordering,
            // since only existence matters. date('now') gives the current UTC date as YYYY-MM-DD,
            // and both ends of the window are inclusive.
            Cursor cursor = db.rawQuery(
                    "select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP from REPO_PRZYPISANIE "
                            + "join REPOZYTORIUM on RTM_ID = RTP_ID_REPO "
                            + "join REPO_ELEMENT on RTM_ID = RTL_ID_REPO "
                            + "where RTM_ENUM_TYP = 2 and RTL_ENUM_TYP = 3 and "
                            + "RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') " + "and RTP_AKTYW = 1 "
                            + "and RTM_AKTYW = 1 " + "and RTL_AKTYW = 1;", null);

            // Testing isAvailable in the loop condition stops reading the cursor right after the
            // first match.
            while (cursor.moveToNext() && !isAvailable) {
                if ((GroupMembershipUtils.checkAllowedCustomers(customerId, cursor.getInt(0),
                        cursor.getString(1))) && (GroupMembershipUtils.checkAllowedRep(cursor.getInt(2),
                        cursor.getString(3)))) {
                    isAvailable = true;
                }
            }

            cursor.close();
            return isAvailable;
        });
    }

    @Override
    protected CharSequence[] getSortDialogItems() {
        // Entries by index: 0 contract name, 1 contract type, 2 period date.
        CharSequence[] sortingCriteria = new CharSequence[3];
        sortingCriteria[0] = getString(R.string.contract_name_label);
        sortingCriteria[1] = getString(R.string.contract_type_label);
        sortingCriteria[2] = getString(R.string.period_date_label);
        return sortingCriteria;
    }

    private class GetRepoContractsTask extends AsyncTask<Void, Void, Void> {
        private Activity act;
        protected ProgressDialog progressDialog;
        private List<RepoRowItem> loadedContracts;

        public GetRepoContractsTask(Activity act) {
            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            if (act != null && !act.isFinishing()) {
                progressDialog = ProgressDialog.show(act, "", act.getString(R.string.message_please_wait));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Rows are filtered in Java rather than in SQL, because the allowed-customer and
            // allowed-rep checks go through GroupMembershipUtils with each row's enum and id
            // columns.
            List<RepoRowItem> contractsList = new ArrayList<>();
            RepoRowItem item;
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP, RTL_NAZWA, "
                            + "SLO_NAZWA, RTL_WAZNE_OD, RTL_WAZNE_DO, RTL_ID from REPO_PRZYPISANIE "
                            + "join REPOZYTORIUM on RTM_ID = RTP_ID_REPO "
                            + "join REPO_ELEMENT on RTM_ID = RTL_ID_REPO "
                            + "join SLOWNIK on RTL_SLO_RODZAJ = SLO_ID "
                            + "where RTM_ENUM_TYP = 2 and RTL_ENUM_TYP = 3 and "
                            + "RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') " + "and RTP_AKTYW = 1 "
                            + "and RTM_AKTYW = 1 " + "and RTL_AKTYW = 1 "
                            + "order by RTM_SORT, RTP_SORT, RTL_SORT, RTM_ID, RTP_ID, RTL_ID", null);

            while (cursor.moveToNext()) {
                if ((GroupMembershipUtils.checkAllowedCustomers(customerId, cursor.getInt(0),
                        cursor.getString(1))) && (GroupMembershipUtils.checkAllowedRep(cursor.getInt(2),
                        cursor.getString(3)))) {
                    // The third line shows RTL_WAZNE_OD and RTL_WAZNE_DO joined by " - "; by Java
                    // string concatenation, a null date appears as the text null.
                    item = new RepoRowItem(cursor.getString(4), cursor.getString(5),
                            cursor.getString(6) + " - " + cursor.getString(7), cursor.getInt(8));
                    contractsList.add(item);
                }
            }

            cursor.close();

            // Assigned only after the cursor is closed, so onPostExecute sees the complete list.
            loadedContracts = contractsList;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed before the activity check; the null test covers the case
            // where onPreExecute did not create it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Checks the fragment's parentActivity rather than act. An empty result also shows a
            // long toast alongside the cleared list.
            if ((parentActivity != null) && (!parentActivity.isFinishing())) {
                adapter.setItemList(loadedContracts);
                if (adapter.getCount() == 0) {
                    Toast.makeText(parentActivity, R.string.no_data_to_present, Toast.LENGTH_LONG).show();
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
