/*
 * Lists the repository documents available to one customer and opens the one the user taps.
 * GetRepoDocsTask runs a four-part query off the main thread, filters the rows through
 * GroupMembershipUtils, and hands the result to the shared adapter on the main thread. A click
 * stores currentPosition and checks storage permission. proceedLoadingItem then sets
 * isRepositoryScreenStarting and starts an OpenBinaryFileTask; BinaryFileDownloadListener handles
 * the download status, and RepositoryDocListener clears the flag. isAnyDocAvailable separately
 * reports whether any assignment passes the same membership checks.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.RepoRowItem;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.system.FileDownloadTask;
import pl.sellero.sfa.system.PermissionManager;

/**
 * Documents list fragment class for repository screen.
 */
public class RepositoryDocsListFragment extends RepositoryListFragment {

    /**
     * Listener class for calling event after binary file opening end.
     */
    public class RepositoryDocListener {

        /**
         * Clears the flag set in proceedLoadingItem so list clicks are accepted again; this
         * listener is attached only to the task started there.
         */
        public void onOpenBinaryTaskFinish() {
            isRepositoryScreenStarting = false;
        }
    }

    /**
     * Listener class for calling event after binary file downloading end.
     */
    private class BinaryFileDownloadListener implements FileDownloadTask.FileDownloadListener {

        /**
         * On status 1 the file downloaded under fileName is moved to the row's logoFileName and
         * opened with a new task passing true. On status -2 any leftover file is deleted and the
         * binary_file_empty message shown. Any other status shows the download error message.
         */
        @Override
        public void fileDownloaded(int status, String fileName, Activity activity) {
            if (status == 1) {
                // Reads the row at currentPosition, the position stored by the last accepted
                // click.
                RepoRowItem rowItem = (RepoRowItem) adapter.getItem(currentPosition);
                File tempFile = new File(Environment.getExternalStorageDirectory(), "SFA/pdata/" + fileName);
                File desiredFile = new File(Environment.getExternalStorageDirectory(), "SFA/pdata/" + rowItem.logoFileName);
                // Moves the file to the row's logoFileName, the name the open task below is given.
                tempFile.renameTo(desiredFile);
                SimpleFormItem.OpenBinaryFileTask openTask = new SimpleFormItem.OpenBinaryFileTask(activity, rowItem.logoFileName, rowItem.nameWithExtension, rowItem.fileCrc, true, new BinaryFileDownloadListener());
                openTask.execute();
            } else if (status == -2) {
                // Deletes the file left under the downloaded name before the message is shown, so
                // nothing stays in SFA/pdata.
                File file = new File(Environment.getExternalStorageDirectory(), "SFA/pdata/" + fileName);
                if (file.exists()) {
                    file.delete();
                }
                Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.binary_file_empty, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.photo_download_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Task class for load repository documents
     */
    private class GetRepoDocsTask extends AsyncTask<Void, Void, Void> {

        private Activity act;
        protected ProgressDialog progressDialog;
        private List<RepoRowItem> loadedElements;

        public GetRepoDocsTask(Activity act) {
            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            if (act != null && !act.isFinishing()) {
                // The dialog is created only while the activity is alive; otherwise progressDialog
                // stays null.
                progressDialog = ProgressDialog.show(act, "", act
                        .getString(R.string.message_please_wait));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            List<RepoRowItem> elements = new ArrayList<>();
            // Four union all branches share the same joins and filters: repository type 1, element
            // type 2, all three active flags, RTP_WAZNE_OD to RTP_WAZNE_DO covering today, and
            // blob type 10. They differ only in RTP_ENUM_KLI. Value 0 has no customer condition, 3
            // needs RTP_ID_ZB_KLI equal to customerId, 1 goes through GRKLI_KLIENT with
            // GKK_ID_KLIENT equal to customerId, and 2 has no customer condition in SQL. Columns 0
            // to 10 are read by index below; the rest only feed the ordering, where the IDs break
            // ties between equal sort values.
            String query = "select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP,"
                    + "RTL_NAZWA, SLO_NAZWA, RTM_NAZWA,DPB_ID, DPB_PLIK_NAZWA, DPB_CRC, DPB_NAZWA,"
                    + "RTM_ID, RTP_ID, RTL_ID, RTM_SORT, RTP_SORT, RTL_SORT from REPO_PRZYPISANIE"
                    + " join REPOZYTORIUM on RTM_ID = RTP_ID_REPO join"
                    + " REPO_ELEMENT on RTM_ID = RTL_ID_REPO join SLOWNIK"
                    + " on RTL_SLO_RODZAJ = SLO_ID join DANE_PODST_BLOB"
                    + " on RTL_ID_OBIEKT = DPB_ID where RTM_ENUM_TYP = 1 and RTL_ENUM_TYP = 2"
                    + " and RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') and RTP_AKTYW = 1 and"
                    + " RTM_AKTYW = 1 and RTL_AKTYW = 1 and DPB_ENUM_TYP = 10 and RTP_ENUM_KLI = 0"
                    + " union all"
                    + " select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP,RTL_NAZWA,"
                    + " SLO_NAZWA, RTM_NAZWA,DPB_ID, DPB_PLIK_NAZWA, DPB_CRC, DPB_NAZWA,RTM_ID, RTP_ID,"
                    + " RTL_ID, RTM_SORT, RTP_SORT, RTL_SORT from REPO_PRZYPISANIE"
                    + " join REPOZYTORIUM on RTM_ID = RTP_ID_REPO join"
                    + " REPO_ELEMENT on RTM_ID = RTL_ID_REPO join SLOWNIK"
                    + " on RTL_SLO_RODZAJ = SLO_ID join DANE_PODST_BLOB"
                    + " on RTL_ID_OBIEKT = DPB_ID where RTM_ENUM_TYP = 1 and RTL_ENUM_TYP = 2"
                    + " and RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') and RTP_AKTYW = 1 and"
                    + " RTM_AKTYW = 1 and RTL_AKTYW = 1 and DPB_ENUM_TYP = 10 and RTP_ENUM_KLI = 3"
                    + " and RTP_ID_ZB_KLI = " + customerId
                    + " union all"
                    + " select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP,RTL_NAZWA,"
                    + " SLO_NAZWA, RTM_NAZWA,DPB_ID, DPB_PLIK_NAZWA, DPB_CRC, DPB_NAZWA,RTM_ID, RTP_ID,"
                    + " RTL_ID, RTM_SORT, RTP_SORT, RTL_SORT from REPO_PRZYPISANIE"
                    + " join GRKLI_KLIENT on GKK_ID_GKK = RTP_ID_ZB_KLI"
                    + " join REPOZYTORIUM on RTM_ID = RTP_ID_REPO join"
                    + " REPO_ELEMENT on RTM_ID = RTL_ID_REPO join SLOWNIK"
                    + " on RTL_SLO_RODZAJ = SLO_ID join DANE_PODST_BLOB"
                    + " on RTL_ID_OBIEKT = DPB_ID where RTM_ENUM_TYP = 1 and RTL_ENUM_TYP = 2"
                    + " and RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') and RTP_AKTYW = 1 and"
                    + " RTM_AKTYW = 1 and RTL_AKTYW = 1 and DPB_ENUM_TYP = 10 and RTP_ENUM_KLI = 1"
                    + " and GKK_ID_KLIENT = " + customerId
                    + " union all"
                    + " select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP,RTL_NAZWA,"
                    + " SLO_NAZWA, RTM_NAZWA,DPB_ID, DPB_PLIK_NAZWA, DPB_CRC, DPB_NAZWA,RTM_ID, RTP_ID,"
                    + " RTL_ID, RTM_SORT, RTP_SORT, RTL_SORT from REPO_PRZYPISANIE"
                    + " join REPOZYTORIUM on RTM_ID = RTP_ID_REPO join"
                    + " REPO_ELEMENT on RTM_ID = RTL_ID_REPO join SLOWNIK"
                    + " on RTL_SLO_RODZAJ = SLO_ID join DANE_PODST_BLOB"
                    + " on RTL_ID_OBIEKT = DPB_ID where RTM_ENUM_TYP = 1 and RTL_ENUM_TYP = 2"
                    + " and RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') and RTP_AKTYW = 1 and"
                    + " RTM_AKTYW = 1 and RTL_AKTYW = 1 and DPB_ENUM_TYP = 10 and RTP_ENUM_KLI = 2"
                    + " order by RTM_SORT, RTP_SORT, RTL_SORT, RTM_ID, RTP_ID, RTL_ID";
            // The cursor is filled on this background thread and closed once the loop has read
            // every row.
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery(query, null);
            while (cursor.moveToNext()) {
                // Rows whose customer type or rep type is 2 are kept only if checkAllowedCustomers
                // accepts the customer and checkAllowedRep accepts the rep, as in isAnyDocAvailable.
                // All other rows are taken as returned.
                if (cursor.getInt(0) == 2 || cursor.getInt(2) == 2) {
                    if (GroupMembershipUtils.checkAllowedCustomers(customerId, cursor.getInt(0), cursor.getString(1))
                            && GroupMembershipUtils.checkAllowedRep(cursor.getInt(2), cursor.getString(3))) {
                        // Columns 4 to 10 go into the RepoRowItem constructor in select order.
                        // Reordering the select list means changing both branches.
                        String docName = cursor.getString(4);
                        String docType = cursor.getString(5);
                        String repoName = cursor.getString(6);
                        int docId = cursor.getInt(7);
                        String fileName = cursor.getString(8);
                        String fileCrc = cursor.getString(9);
                        String name = cursor.getString(10);
                        RepoRowItem rowItem = new RepoRowItem(docName, docType, repoName, docId, fileName, fileCrc, name);
                        elements.add(rowItem);
                    }
                } else {
                    String docName = cursor.getString(4);
                    String docType = cursor.getString(5);
                    String repoName = cursor.getString(6);
                    int docId = cursor.getInt(7);
                    String fileName = cursor.getString(8);
                    String fileCrc = cursor.getString(9);
                    String name = cursor.getString(10);
                    RepoRowItem rowItem = new RepoRowItem(docName, docType, repoName, docId, fileName, fileCrc, name);
                    elements.add(rowItem);
                }
            }
            cursor.close();
            // The adapter's list is replaced in onPostExecute, on the main thread, where the view
            // is also told about the change.
            loadedElements = elements;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The item list is replaced even when the activity is finishing, but the dialog is
            // dismissed and the view notified only while parentActivity is alive.
            adapter.setItemList(loadedElements);
            if (parentActivity != null && !parentActivity.isFinishing()) {
                progressDialog.dismiss();

                adapter.notifyDataSetChanged();
            }
            // An empty result shows no_data_to_present instead of a blank list.
            if (adapter.getCount() == 0) {
                if (parentActivity != null && !parentActivity.isFinishing()) {
                    Toast.makeText(parentActivity, R.string.no_data_to_present, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }

    }

    /**
     * Method perform loading action for repository docs list.
     */
    @Override
    protected void loadRepoListData() {
        // Called from onViewCreated in the base class; each call starts a new task that replaces
        // the adapter's list when it finishes.
        new GetRepoDocsTask(parentActivity).execute();
    }

    /**
     * Method perform action when the item from list is clicked.
     */
    @Override
    public void onRepoListItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // While a file is being opened, further clicks are ignored. RepositoryDocListener or
        // onStop clears the flag.
        if (!isRepositoryScreenStarting) {
            currentPosition = position;
            // When the permission check with request code 1 returns false nothing is opened here.
            // proceedLoadingItem is public and reads only currentPosition, so it can still be
            // called later for the same row.
            if (PermissionManager.checkExternalStoragePermission(parentActivity, 1)) {
                proceedLoadingItem();
            }
        }
    }

    public void proceedLoadingItem() {
        isRepositoryScreenStarting = true;
        RepoRowItem rowItem = (RepoRowItem) adapter.getItem(currentPosition);
        // Passes false here, while the reopen after a finished download passes true.
        SimpleFormItem.OpenBinaryFileTask task = new SimpleFormItem.OpenBinaryFileTask(parentActivity, rowItem.logoFileName, rowItem.nameWithExtension, rowItem.fileCrc, false, new BinaryFileDownloadListener());
        task.setRepositoryDocListener(new RepositoryDocListener());
        task.execute();
    }

    @Override
    protected CharSequence[] getSortDialogItems() {
        // The index of the chosen entry becomes sortType for RepoElementComparator, so this order
        // must match that comparator.
        return new CharSequence[]{getString(R.string.doc_name_label), getString(R.string.doc_type_label), getString(R.string.repository_name_label)};
    }

    /**
     * Method checks if any document is accessible in repository section.
     *
     * @param customerId - id of selected customer
     * @return true - accessible repository, false - not available document
     */
    public static Single<Boolean> isAnyDocAvailable(String customerId) {
        // The callable runs when the Single is subscribed to, on whatever scheduler the caller
        // chooses. It returns true as soon as one row passes both membership checks.
        return Single.fromCallable(() -> {
            boolean result = false;
            // Uses the same filters as the list query but no customer join, so every customer type
            // is decided only by checkAllowedCustomers.
            String query = "select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP"
                    + " from REPO_PRZYPISANIE"
                    + " join REPOZYTORIUM on RTM_ID = RTP_ID_REPO join"
                    + " REPO_ELEMENT on RTM_ID = RTL_ID_REPO join"
                    + " DANE_PODST_BLOB on RTL_ID_OBIEKT = DPB_ID where RTM_ENUM_TYP = 1 and RTL_ENUM_TYP = 2"
                    + " and RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') and RTP_AKTYW = 1"
                    + " and RTM_AKTYW = 1 and RTL_AKTYW = 1 and DPB_ENUM_TYP = 10";
            Cursor repositoryCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery(query, null);
            // The !result test stops reading rows after the first match.
            while (repositoryCursor.moveToNext() && !result) {
                int customerType = repositoryCursor.getInt(0);
                String customers = repositoryCursor.getString(1);
                int repType = repositoryCursor.getInt(2);
                String reps = repositoryCursor.getString(3);
                if (GroupMembershipUtils.checkAllowedCustomers(customerId, customerType, customers)
                        && GroupMembershipUtils.checkAllowedRep(repType, reps)) {
                    result = true;
                }
            }
            repositoryCursor.close();
            if (!result) {
                // Runs only when the first query found no match. It reads DANE_TRANS_BLOB of the
                // bound type, with no date window or dictionary join, and applies the same two
                // checks.
                query = "select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP from REPO_PRZYPISANIE"
                        + " join REPOZYTORIUM on RTM_ID = RTP_ID_REPO join"
                        + " REPO_ELEMENT on RTM_ID = RTL_ID_REPO join DANE_TRANS_BLOB on RTL_ID_OBIEKT = DTB_ID"
                        + " where RTP_AKTYW = 1 and RTM_AKTYW = 1 and RTL_AKTYW = 1 and DTB_ENUM_TYP = ?";
                repositoryCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                        .rawQuery(query, new String[]{"23"});
                while (repositoryCursor.moveToNext() && !result) {
                    int customerType = repositoryCursor.getInt(0);
                    String customers = repositoryCursor.getString(1);
                    int repType = repositoryCursor.getInt(2);
                    String reps = repositoryCursor.getString(3);
                    if (GroupMembershipUtils.checkAllowedCustomers(customerId, customerType, customers)
                            && GroupMembershipUtils.checkAllowedRep(repType, reps)) {
                        result = true;
                    }
                }
                repositoryCursor.close();
            }
            return result;
                }
        );
    }
}
