package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.StoreDocumentDetailsMain;
import pl.sellero.sfa.system.ConfirmStoreDocumentTask;
import pl.sellero.sfa.system.PermissionManager;

/**
 * Store-document history tab of the customer card: the customer's store documents, newest first.
 * A row opens the document; an opened document can be accepted from its context menu, which
 * needs the storage permission (request code 701, answered through CustomerCardScreen).
 */
public class StoreDocumentsHistoryFragment extends Fragment implements
        AdapterView.OnItemClickListener, ConfirmStoreDocumentTask.ConfirmStoreDocumentTaskListener {

    public static final int REQUEST_EXTERNAL_STORAGE_STORE_DOC_CONFIRM = 701;

    private Activity parentActivity;
    private String customerId;
    private View fragmentView = null;
    private DocumentsAdapter adapter;
    /** Document waiting for the storage permission before it is accepted. */
    private String documentToConfirm = null;
    private boolean isDocScreenStarting = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
        if (parentActivity instanceof CustomerCardScreen) {
            ((CustomerCardScreen) parentActivity).setStorageDocListFragment(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customerId = getArguments().getString(CustomerCardScreen.KLIENT_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.store_documents_list, container, false);
            ListView listView = (ListView) fragmentView.findViewById(R.id.storeDocumentsListView);
            adapter = new DocumentsAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            registerForContextMenu(listView);
        }
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        isDocScreenStarting = false;
        new GetListTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        if (!isDocScreenStarting) {
            isDocScreenStarting = true;
            Intent intent = new Intent(parentActivity, StoreDocumentDetailsMain.class);
            intent.putExtra("store_doc_id", adapter.getItem(position)[4]);
            startActivity(intent);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only an opened document (flag 1) can be accepted.
        if ("1".equals(adapter.getItem(info.position)[5])) {
            menu.add(0, R.id.storeOutDocMenuAccept, 0, R.string.store_document_state_accepted);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.storeOutDocMenuAccept) {
            return super.onContextItemSelected(item);
        }
        if (!new PresenceHandler().isWorkDayRegistered(parentActivity)) {
            return true;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        documentToConfirm = adapter.getItem(info.position)[4];
        if (PermissionManager.checkExternalStoragePermission(parentActivity, REQUEST_EXTERNAL_STORAGE_STORE_DOC_CONFIRM)) {
            proceedConfirmation();
        }
        return true;
    }

    /**
     * Accepts the chosen document (status 3) with the stock type that the registry names for its
     * type; its direction is the reverse of its type's.
     */
    public void proceedConfirmation() {
        if (documentToConfirm == null) {
            return;
        }
        String docId = documentToConfirm;
        documentToConfirm = null;
        int docType = -1;
        int direction = -1;
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                "select d.DMG_SLO_DOK_TYP, s.SLO_NUM1 from DOKUMENT_MAG d left join SLOWNIK s on d.DMG_SLO_DOK_TYP = s.SLO_ID where d.DMG_ID = ?",
                new String[]{docId});
        if (c.moveToFirst()) {
            docType = c.getInt(0);
            direction = c.getInt(1);
        }
        c.close();
        int storageType = SysRegistryUtils.getInstance().getRegistryValue("stock_type_for_doc_type_" + docType, -1);
        new ConfirmStoreDocumentTask(docId, 0, storageType, direction == 1 ? 2 : 1, 3, docType, this).execute();
    }

    @Override
    public void confirmationResult(int result) {
        if (result < 0 && parentActivity != null) {
            Toast.makeText(parentActivity, R.string.store_amounts_message_unknown_fail, Toast.LENGTH_LONG).show();
        }
        new GetListTask().execute();
    }

    private class GetListTask extends AsyncTask<Void, Void, Vector<String[]>> {

        @Override
        protected Vector<String[]> doInBackground(Void... params) {
            Vector<String[]> documents = new Vector<>();
            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                    "select d.DMG_DOK_NAZWA, substr(d.DMG_DATA_WYSTAW,1,10), s.SLO_NAZWA, d.DMG_FLAGA1, d.DMG_ID from DOKUMENT_MAG d " +
                            "left join SLOWNIK s on s.SLO_ID = d.DMG_SLO_DOK_TYP where d.DMG_ID_KLIENT = ? " +
                            "order by d.DMG_DATA_WYSTAW desc, d.DMG_ID desc",
                    new String[]{customerId});
            while (c.moveToNext()) {
                // [0] name, [1] date, [2] type, [3] state label, [4] id, [5] raw state
                documents.add(new String[]{c.getString(0), c.getString(1), c.getString(2),
                        stateLabel(c.getString(3)), c.getString(4), c.getString(3)});
            }
            c.close();
            return documents;
        }

        @Override
        protected void onPostExecute(Vector<String[]> documents) {
            if (parentActivity != null && !parentActivity.isFinishing()) {
                adapter.setData(documents);
            }
        }
    }

    private String stateLabel(String state) {
        if (state == null) {
            return "";
        }
        switch (state) {
            case "1":
                return parentActivity.getString(R.string.store_document_state_opened);
            case "2":
                return parentActivity.getString(R.string.store_document_state_deleted);
            case "3":
                return parentActivity.getString(R.string.store_document_state_accepted);
            case "4":
                return parentActivity.getString(R.string.store_document_state_printed);
            case "5":
                return parentActivity.getString(R.string.store_document_state_canceled);
            case "6":
                return parentActivity.getString(R.string.store_document_state_for_approval);
            default:
                return state;
        }
    }

    private class DocumentsAdapter extends BaseAdapter {
        private Vector<String[]> documents = new Vector<>();

        void setData(Vector<String[]> documents) {
            this.documents = documents;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return documents.size();
        }

        @Override
        public String[] getItem(int position) {
            return documents.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = parentActivity.getLayoutInflater().inflate(R.layout.store_documents_row, parent, false);
            }
            String[] document = documents.get(position);
            ((TextView) v.findViewById(R.id.storeDocumentNameTextView)).setText(document[0]);
            ((TextView) v.findViewById(R.id.storeDocumentDateTextView)).setText(document[1]);
            ((TextView) v.findViewById(R.id.storeDocumentTypeTextView)).setText(document[2]);
            ((TextView) v.findViewById(R.id.storeDocumentStatusTextView)).setText(", " + document[3]);
            return v;
        }
    }
}
