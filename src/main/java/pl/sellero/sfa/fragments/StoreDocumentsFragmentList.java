/*
 * Shows a list of stock documents read from the local database, either incoming or outgoing
 * depending on the fragment argument, and lets the user open, edit, accept or remove them. Every
 * load and every action runs through GetListTask, whose first parameter picks the branch: build
 * the list, confirm one document, or set a document's status. The status and confirmation tasks
 * report back through updateStatusReady and confirmationResult, and both of those start a fresh
 * list load. The accept branch fills doc_io_type, direction, storage_type and lastActionDocID,
 * which later calls then read.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.screens.StoreDocumentDetailsMain;
import pl.sellero.sfa.system.ConfirmStoreDocumentTask;
import pl.sellero.sfa.system.StoreDocumentStatusTask;
import pl.sellero.sfa.system.StoreDocumentStatusTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Handles row taps itself and receives both task callbacks, so any document action ends with the
 * list being reloaded from the database.
 */
public class StoreDocumentsFragmentList extends Fragment implements
        AdapterView.OnItemClickListener, StoreDocumentStatusTaskListener,
        ConfirmStoreDocumentTask.ConfirmStoreDocumentTaskListener {
    private static final String TAG = StoreDocumentsFragmentList.class
            .getSimpleName();
    /**
     * Argument key read in onCreate, whose value is INCOMING_LIST (0) or OUTGOING_LIST (1); a
     * missing key falls back to INCOMING_LIST.
     */
    public static final String DISPLAY_MODE = "display_mode";
    public static final int INCOMING_LIST = 0;
    public static final int OUTGOING_LIST = 1;

    /**
     * Drives the SQL filter in GetListTask, whether the options menu is inflated, and which state
     * codes get colored rows in the adapter.
     */
    private int mode_list = INCOMING_LIST;
    private Activity parentActivity;
    private ListView storeDocumentListView;
    private StoreDocumentsAdapter storeDocumentAdapter;
    /**
     * Holds the id from showRemoveDialog until the dialog's Yes listener runs, because the
     * anonymous listener reads it from this field rather than from a parameter.
     */
    private String current_document_id = "";
    private ProgressDialog progressDialog;
    /**
     * When passed as the first GetListTask parameter, this selects the confirm branch, which then
     * expects the document id as the second parameter.
     */
    private final String MODE_TASK_ACCEPT_BUTTON = "mode_task_accept_button";
    private final int doc_incoming = 0;
    private final int doc_outgoing = 1;
    /**
     * Starts as outgoing and is overwritten only by the accept branch of GetListTask; getDocTypes
     * reads it to decide whether to reverse each type's direction.
     */
    private int doc_io_type = doc_outgoing;
    private String prod_form_id_print = "";
    /**
     * Both stay -1 until the accept branch reads them from the document and the registry.
     */
    private int direction = -1;
    private int storage_type = -1;
    /**
     * Selects the GetListTask branch that gives lastActionDocID status 3.
     */
    private final String MODE_DOCUMENT_ACCEPT_HANDLING = "mode_document_accept_handling";
    /**
     * Remembers which document the last accept acted on, for the status-update branch.
     */
    private String lastActionDocID = "";
    /**
     * Cached so the layout, adapter, listener and context menu registration are set up only once,
     * even when onCreateView is called again for the same instance.
     */
    private View fragmentView = null;
    /**
     * Alias of the fragment, handed to tasks from inside anonymous classes, where this would mean
     * the inner object.
     */
    StoreDocumentsFragmentList taskListener = this;
    /**
     * Guards against opening several detail screens from repeated taps; it is cleared only in
     * onStop.
     */
    private boolean isDocScreenStarting = false;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to be created with an arguments Bundle, since getArguments() is
        // dereferenced directly.
        mode_list = getArguments().getInt(DISPLAY_MODE, INCOMING_LIST);
        // Without this call onCreateOptionsMenu would not be invoked, and the outgoing list's add
        // item would not appear.
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates only on the first call; later calls return the same view with its adapter and
        // data kept.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.store_documents_list,
                    container, false);
            storeDocumentListView = (ListView) fragmentView
                    .findViewById(R.id.storeDocumentsListView);
            storeDocumentAdapter = new StoreDocumentsAdapter();
            storeDocumentListView.setAdapter(storeDocumentAdapter);
            storeDocumentListView.setOnItemClickListener(this);
            // Enables the long-press menu built in onCreateContextMenu.
            registerForContextMenu(storeDocumentListView);
        }
        return fragmentView;
    }

    public void onStart() {
        super.onStart();
        // An empty mode string makes GetListTask build the list, so each return to the fragment,
        // for example from the details screen, reloads it.
        new GetListTask().execute("");
    }

    public void onStop() {
        super.onStop();
        // The fragment stops once the details screen covers it, so clearing the guard here lets
        // taps work again after the user comes back.
        isDocScreenStarting = false;
    }

    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        // The first tap sets the flag, and further taps do nothing until onStop.
        if (!isDocScreenStarting) {
            isDocScreenStarting = true;
            // The id comes from the row tag set in getView, not from the id argument, which the
            // adapter always reports as 0; a missing tag becomes the text "null".
            String doc_id = String.valueOf(v
                    .getTag(R.string.tag_store_doc_id));
            Bpower2Logs.Companion.i(TAG, "onItemClick doc ID:" + doc_id);
            Intent intent = new Intent(parentActivity,
                    StoreDocumentDetailsMain.class);
            intent.putExtra("store_doc_id", doc_id);
            intent.putExtra("store_document_from_main_module", true);
            startActivity(intent);
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the outgoing list gets a menu, so the add item can be selected only there.
        if (mode_list == OUTGOING_LIST) {
            inflater.inflate(R.menu.store_document_outgoing_options, menu);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = true;
        switch (item.getItemId()) {
        case R.id.add_store_document_menu:
            // Without a registered work day the item is still consumed, but no dialog is shown.
            if (new PresenceHandler().isWorkDayRegistered(parentActivity)) {
                showDocTypesDialog();
            }
            break;

        default:
            super.onOptionsItemSelected(item);
            break;
        }
        return status;
    }

    /**
     * The names array is filled in the same order as the vector, so the clicked index also picks
     * the matching entry's SLO_ID.
     */
    private void showDocTypesDialog() {
        final Vector doc_types = getDocTypes();
        String[] doc_types_tmp = new String[doc_types.size()];
        for (int i = 0; i < doc_types.size(); i++) {
            doc_types_tmp[i] = (String) ((Hashtable) doc_types.get(i))
                    .get("SLO_NAZWA");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(R.string.store_document_type_title);
        // Index 0 is only pre-checked; a click on an item is needed to start the screen, and an
        // empty vector gives a dialog with no items.
        builder.setSingleChoiceItems(doc_types_tmp, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // SLO_ID comes from the query as text and must be numeric here.
                        int doc_type = Integer
                                .parseInt((String) ((Hashtable) doc_types
                                        .get(item)).get("SLO_ID"));
                        dialog.dismiss();
                        startDocScreen(doc_type);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Unlike onItemClick, this passes no store_doc_id, only the chosen type id under
     * document_type_id_tag.
     */
    private void startDocScreen(int mode) {
        Intent intent = new Intent(parentActivity,
                StoreDocumentDetailsMain.class);
        intent.putExtra("store_document_from_main_module", true);
        intent.putExtra("document_type_id_tag", mode);
        startActivity(intent);
    }

    /**
     * Reads category 23 dictionary entries that have at least one ui_nazwa row, via a second join
     * from that row's uin_num2, in SLO_SORT order, and keeps only those the registry enables. A
     * type can appear once per matching ui_nazwa row.
     */
    private Vector<Hashtable<String, String>> getDocTypes() {
        Vector<Hashtable<String, String>> vReturn = new Vector<Hashtable<String, String>>();

        Cursor c = SFARuntime
                .getInstance()
                .getSfaDb()
                .getReadableDatabase()
                .rawQuery(
                        "select s.SLO_ID, s.SLO_NAZWA, un.UIN_ID, un.UIN_NUM2, un2.uin_rodzaj, s.slo_num1, un2.uin_num2 from slownik s left join ui_nazwa un on s.SLO_ID=un.UIN_RODZAJ left join ui_nazwa un2 on un.uin_num2=un2.UIN_ID where s.slo_id_kateg=23 and s.SLO_AKTYW=1 and un.uin_id is not null order by s.SLO_SORT",
                        null);
        while (c.moveToNext()) {
            // Registry keys are built from the type id, e.g. id 12 gives "stock_movement_usage_12"
            // and "stock_movement_access_12", both defaulting to 0, which excludes the type.
            int usageValue = SysRegistryUtils
                    .getInstance()
                    .getRegistryValue(
                            "stock_movement_usage_" + c.getString(0), 0);
            int accessValue = SysRegistryUtils
                    .getInstance()
                    .getRegistryValue(
                            "stock_movement_access_" + c.getString(0), 0);
            // Usage must be 1 or 2 and access 1 or 3; for example usage 2 with access 3 passes,
            // while usage 2 with access 2 is skipped. Columns 3, 4 and 6 must also be non-null.
            if ((usageValue == 1 || usageValue == 2)
                    && (accessValue == 1 || accessValue == 3)
                    && !c.isNull(3) && !c.isNull(4) && !c.isNull(6)) {
                Hashtable<String, String> document_type = new Hashtable<String, String>();
                document_type.put("SLO_ID", c.getString(0));
                document_type.put("SLO_NAZWA", c.getString(1));
                document_type.put("HEADER_FORM_ID", c.getString(2));
                // Column 3 is un.UIN_NUM2, column 4 is un2.uin_rodzaj and column 6 is
                // un2.uin_num2; of these keys, only SLO_ID and SLO_NAZWA are read in this class.
                document_type.put("PROD_PRINT_FORM_ID", c.getString(3)); // form_id
                document_type.put("PROD_DB_FORM_ID", c.getString(4));
                int tmp = c.getInt(5);
                // Outgoing keeps slo_num1 as the direction. Otherwise 1 becomes "2" and any other
                // value becomes "1", e.g. 2 gives "1" and 0 also gives "1".
                if (doc_io_type == doc_outgoing) {
                    document_type.put("DOC_DIRECTION", "" + tmp);
                } else {
                    System.err.println("tmp -> " + tmp);
                    // incoming documents reverse the direction
                    if (tmp == 1)
                        document_type.put("DOC_DIRECTION", "2");
                    else
                        document_type.put("DOC_DIRECTION", "1");
                }

                document_type.put("PROD_ID_LENGTH", c.getString(6));
                vReturn.add(document_type);
            }
        }
        // The cursor is closed only after the loop ends.
        c.close();

        return vReturn;
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because the menu is registered on the ListView, which supplies the row
        // position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        String[] data = storeDocumentAdapter.getItem(info.position);
        // data[3] has already been replaced by its localized label, so it is compared with the
        // opened label; other states inflate nothing, and no menu appears.
        if (data[3].equals(getString(R.string.store_document_state_opened))) {
            MenuInflater inflater = parentActivity.getMenuInflater();
            inflater.inflate(R.menu.store_document_context_menu, menu);
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        // With no registered work day, every item is consumed without any action.
        if (!new PresenceHandler().isWorkDayRegistered(parentActivity))
            return true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // data[4] is the document id for all three actions.
        String[] data = storeDocumentAdapter.getItem(info.position);
        Intent intent;
        switch (item.getItemId()) {
        case R.id.storeOutDocMenuEdit:
            intent = new Intent(parentActivity, StoreDocumentDetailsMain.class);
            intent.putExtra("store_doc_id", data[4]);
            intent.putExtra("store_document_from_main_module", true);
            startActivity(intent);
            return true;
        case R.id.storeOutDocMenuAccept:
            // Confirmation runs in the background through GetListTask. That branch leaves
            // documents null, so onPostExecute empties the list until confirmationResult starts a
            // reload.
            new GetListTask().execute(MODE_TASK_ACCEPT_BUTTON, data[4]);
            return true;
        case R.id.storeOutDocMenuRemove:
            // Removal happens only after the user confirms in the dialog.
            showRemoveDialog(data[4]);
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * On Yes, the document gets status 2, the code the list shows as deleted; updateStatusReady
     * then reloads the list.
     */
    private void showRemoveDialog(String id) {
        current_document_id = id;
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                parentActivity);
        builder.setTitle(getString(R.string.show_store_document_remove_dialog_title));
        builder.setMessage(getString(R.string.store_document_delete_confirm));
        builder.setPositiveButton(getString(R.string.button_yes_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StoreDocumentStatusTask task = new StoreDocumentStatusTask(
                                current_document_id, 2, taskListener);
                        task.execute();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(getString(R.string.button_no_label),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Parameters are a mode string and, for the accept mode, a document id; an empty string builds
     * the list for mode_list.
     */
    public class GetListTask extends AsyncTask<String, Void, Void> {
        String mode = "";

        /**
         * Filled only by the list branch; in the other modes it stays null when onPostExecute
         * runs.
         */
        private Vector<String[]> documents;

        @Override
        protected void onPreExecute() {
            // The dialog is shown only while the activity is alive, and onPostExecute dismisses it
            // under the same check.
            if (parentActivity != null && !parentActivity.isFinishing()) {
                progressDialog = ProgressDialog.show(parentActivity, "",
                        getString(R.string.message_saving), true);
            }
        }

        @Override
        protected Void doInBackground(String... Positions) {
            // At least one parameter is required; each caller in this class passes one.
            mode = Positions[0];
            if (mode.equals(MODE_TASK_ACCEPT_BUTTON)) {
                String doc_id = Positions[1];
                lastActionDocID = doc_id;
                // One row per product-info line, ordered by PIG_NR. The loop overwrites the fields
                // each time, so the last row's values win, and doc_type stays -1 when no row
                // matches.
                String sql = "select d.DMG_ID_REP, d.DMG_ID_REP1, d.DMG_FLAGA1, p.PIG_ID_UIN, p.PIG_TXT, d.DMG_SLO_DOK_TYP, u.uin_id, u.uin_num2, s.slo_num1 from DOKUMENT_MAG d left join PRODINFO_DM p on d.DMG_ID=p.PIG_ID_DOK_MAG left join ui_nazwa u on d.DMG_SLO_DOK_TYP=u.uin_rodzaj left join slownik s on d.dmg_slo_dok_typ=s.slo_id where d.DMG_ID="
                        + doc_id + " order by p.PIG_NR";
                Cursor c = SFARuntime.getInstance().getSfaDb()
                        .getReadableDatabase().rawQuery(sql, null);
                int doc_type = -1;
                while (c.moveToNext()) {
                    String tmp = SFARuntime.getInstance().getSfaPersistence()
                            .getRepId(true);
                    // The document counts as outgoing when its DMG_ID_REP equals the current rep
                    // id, and as incoming otherwise.
                    if (c.getString(0).equals(tmp)) // doc_outgoing
                        doc_io_type = doc_outgoing;
                    else
                        doc_io_type = doc_incoming;

                    prod_form_id_print = c.getString(7);
                    direction = c.getInt(8);
                    doc_type = c.getInt(5);
                }
                c.close();
                // With no rows, the key becomes "stock_type_for_doc_type_-1", and the -1 default
                // applies unless that key exists.
                storage_type = SysRegistryUtils
                        .getInstance()
                        .getRegistryValue(
                                "stock_type_for_doc_type_" + doc_type, -1);

                sql = "select * from ui_nazwa where uin_id = "
                        + prod_form_id_print;
                SFARuntime.getInstance().getSfaDb().selectRowQuery(sql, null);
                // A direction of 1 becomes 2 and any other value becomes 1, e.g. 2 or -1 becomes
                // 1; this is the same flip getDocTypes applies to incoming types.
                int chosen_direction = (direction == 1) ? 2 : 1;
                // The outcome arrives in confirmationResult, which shows any error and reloads the
                // list.
                ConfirmStoreDocumentTask task = new ConfirmStoreDocumentTask(
                        doc_id, 0, storage_type, chosen_direction, 3,
                        doc_type, taskListener);
                task.execute();

            } else if (mode.equals(MODE_DOCUMENT_ACCEPT_HANDLING)) {
                // Status 3 is the code the list labels accepted; updateStatusReady reloads
                // afterwards.
                StoreDocumentStatusTask task = new StoreDocumentStatusTask(
                        lastActionDocID, 3, taskListener);
                task.execute();
            } else {
                documents = new Vector<String[]>();
                String tmp = SFARuntime.getInstance().getSfaPersistence()
                        .getRepId(true);

                String sql = "select d.DMG_DOK_NAZWA, substr(d.DMG_DATA_WYSTAW,1,10), d.DMG_SLO_DOK_TYP, d.DMG_FLAGA1, d.DMG_ID, s.SLO_NAZWA from DOKUMENT_MAG d left join SLOWNIK s on s.slo_id=d.DMG_SLO_DOK_TYP ";
                // The incoming list matches the current rep against DMG_ID_REP1, and the outgoing
                // list against DMG_ID_REP.
                if (mode_list == INCOMING_LIST)
                    sql += (" where d.DMG_ID_REP1=" + tmp);
                else if (mode_list == OUTGOING_LIST)
                    sql += (" where d.DMG_ID_REP=" + tmp);
                // Incoming shows only state codes 3 to 6; outgoing shows only the types whose
                // usage registry value is 1 or 2.
                if (mode_list == INCOMING_LIST)
                    sql += " and d.DMG_FLAGA1 in (3, 4, 5, 6) ";
                else if (mode_list == OUTGOING_LIST) {
                    String allowed_doc_types = getVisibleTypesForIncomingDocs();
                    sql += (" and d.DMG_SLO_DOK_TYP in ("
                            + allowed_doc_types + ") ");
                }
                // Newest issue date first; rows with the same date are ordered by descending id.
                sql += " order by d.DMG_DATA_WYSTAW desc, d.DMG_ID desc";
                System.err.println("doc list query -> " + sql);
                Cursor c = SFARuntime.getInstance().getSfaDb()
                        .getReadableDatabase().rawQuery(sql, null);
                while (c.moveToNext()) {
                    // Row layout: 0 name, 1 first 10 characters of the issue date, 2 type name, 3
                    // state label, 4 id, 5 raw state code. The raw code is kept because getView
                    // colors rows by code, while data[3] holds a localized label.
                    String[] data = new String[6];
                    data[0] = c.getString(0); // name
                    data[1] = c.getString(1); // date
                    data[2] = c.getString(5); // type
                    data[3] = c.getString(3); // state
                    data[5] = c.getString(3);
                    // Codes 1 to 6 are replaced by labels; any other code stays as its raw text.
                    if (data[3].equals("1"))
                        data[3] = getString(R.string.store_document_state_opened);
                    else if (data[3].equals("2"))
                        data[3] = getString(R.string.store_document_state_deleted);
                    else if (data[3].equals("3"))
                        data[3] = getString(R.string.store_document_state_accepted);
                    else if (data[3].equals("4"))
                        data[3] = getString(R.string.store_document_state_printed);
                    else if (data[3].equals("5"))
                        data[3] = getString(R.string.store_document_state_canceled);
                    else if (data[3].equals("6"))
                        data[3] = getString(R.string.store_document_state_for_approval);
                    data[4] = c.getString(4); // id

                    documents.add(data);
                }
                c.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The adapter is updated only while the activity is alive; in non-list modes it
            // receives null, which getCount treats as zero rows.
            if (parentActivity != null && !parentActivity.isFinishing()) {
                storeDocumentAdapter.setData(documents);
                storeDocumentAdapter.notifyDataSetChanged();
                progressDialog.dismiss();
            }
        }

        /**
         * Builds a comma-separated id list for the outgoing filter. For example, ids 5 (usage 1),
         * 7 (usage 0) and 9 (usage 2) give "5,9".
         */
        private String getVisibleTypesForIncomingDocs() {
            String sReturn = "";
            Cursor c = SFARuntime
                    .getInstance()
                    .getSfaDb()
                    .getReadableDatabase()
                    .rawQuery(
                            "select slo_id from slownik where slo_id_kateg=23",
                            null);
            while (c.moveToNext()) {
                int usageValue = SysRegistryUtils
                        .getInstance()
                        .getRegistryValue(
                                "stock_movement_usage_" + c.getString(0), 0);
                if (usageValue == 1 || usageValue == 2) {
                    if (sReturn.length() > 0) {
                        sReturn += ",";
                    }
                    sReturn += c.getString(0);
                }
            }
            c.close();

            return sReturn;
        }
    }

    /**
     * Each row is a String[] laid out as in GetListTask's list branch.
     */
    private class StoreDocumentsAdapter extends BaseAdapter {
        private Vector<String[]> storeDocumentsVector = new Vector<String[]>();

        /**
         * Keeps the given reference, so the vector from GetListTask becomes the adapter's data
         * directly.
         */
        public void setData(Vector<String[]> vData) {
            this.storeDocumentsVector = vData;
        }

        /**
         * The catch turns a null vector into a count of 0.
         */
        public int getCount() {
            int size = 0;
            try {
                size = storeDocumentsVector.size();
            } catch (Exception e) {
            }
            return size;
        }

        public String[] getItem(int position) {
            return storeDocumentsVector.get(position);
        }

        /**
         * Always 0, so row ids from the ListView carry no meaning; the document id lives in the
         * row's view tag.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when one is given, then resets the texts, tag, background and text
         * colors on every call, so a recycled row does not keep an earlier row's look.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = parentActivity.getLayoutInflater();
                v = vi.inflate(R.layout.store_documents_row, null);
            }

            if (storeDocumentsVector.size() > 0) {
                TextView txtName = (TextView) v
                        .findViewById(R.id.storeDocumentNameTextView);
                txtName.setText(storeDocumentsVector.get(position)[0]);
                TextView txtDate = (TextView) v
                        .findViewById(R.id.storeDocumentDateTextView);
                txtDate.setText(storeDocumentsVector.get(position)[1]);
                TextView txtState = (TextView) v
                        .findViewById(R.id.storeDocumentTypeTextView);
                txtState.setText(storeDocumentsVector.get(position)[2]);
                TextView txtStatus = (TextView) v
                        .findViewById(R.id.storeDocumentStatusTextView);
                // Prefixed with ", " so the status reads as a continuation of the type text.
                txtStatus.setText(", "
                        + storeDocumentsVector.get(position)[3]);
                // onItemClick reads this tag to find which document to open.
                v.setTag(R.string.tag_store_doc_id,
                        storeDocumentsVector.get(position)[4]);

                // A new drawable is built for each bind, gray when pressed or focused; a default
                // state is added only in the colored branches below.
                StateListDrawable backgroundBehavior = new StateListDrawable();

                backgroundBehavior.addState(new int[] { android.R.attr.state_pressed },
                        new ColorDrawable(Color.GRAY));
                backgroundBehavior.addState( new int[] { android.R.attr.state_focused },
                        new ColorDrawable(Color.GRAY));

                // Black unless a branch below overrides it; all four text views are set at the
                // end, which resets colors on recycled rows.
                int textColor = Color.BLACK;

                // Code 5 (canceled) is colored in both lists. Registry colors are hex strings
                // without '#', defaulting to white background and BCBCBC text.
                if (storeDocumentsVector.get(position)[5]
                        .equals("5")) {
                    backgroundBehavior
                            .addState(
                                    new int[] {},
                                    new ColorDrawable(

                                            Color.parseColor("#"
                                                    + SysRegistryUtils
                                                            .getInstance()
                                                            .getStringRegistryValue(
                                                                    "visit_color_canceled_item_background",
                                                                    "FFFFFF"))));
                    ((LinearLayout) v)
                            .setBackgroundDrawable(backgroundBehavior);
                    textColor = Color.parseColor("#"
                            + SysRegistryUtils.getInstance()
                                    .getStringRegistryValue(
                                            "visit_color_canceled_item_text",
                                            "BCBCBC"));
                } else if (mode_list == OUTGOING_LIST
                        && storeDocumentsVector.get(position)[5]
                                .equals("1")) {
                    // The outgoing list's code 1 (opened) rows default to white background and
                    // F24343 text.
                    backgroundBehavior.addState(
                            new int[] {},
                            new ColorDrawable(Color.parseColor("#"
                                    + SysRegistryUtils.getInstance()
                                            .getStringRegistryValue(
                                                    "visit_color_open_item_background",
                                                    "FFFFFF"))));
                    ((LinearLayout) v)
                            .setBackgroundDrawable(backgroundBehavior);
                    textColor = Color.parseColor("#"
                            + SysRegistryUtils.getInstance()
                                    .getStringRegistryValue(
                                            "visit_color_open_item_text",
                                            "F24343"));
                } else if (mode_list == INCOMING_LIST
                        && storeDocumentsVector.get(position)[5]
                                .equals("6")) {
                    // The incoming list's code 6 (for approval) rows default to white background
                    // and 00A810 text.
                    backgroundBehavior
                            .addState(
                                    new int[] {},
                                    new ColorDrawable(

                                            Color.parseColor("#"
                                                    + SysRegistryUtils
                                                            .getInstance()
                                                            .getStringRegistryValue(
                                                                    "visit_color_pending_item_background",
                                                                    "FFFFFF"))));
                    ((LinearLayout) v)
                            .setBackgroundDrawable(backgroundBehavior);
                    textColor = Color.parseColor("#"
                            + SysRegistryUtils.getInstance()
                                    .getStringRegistryValue(
                                            "visit_color_pending_item_text",
                                            "00A810"));
                } else {
                    ((LinearLayout) v)
                            .setBackgroundDrawable(backgroundBehavior);
                }
                txtName.setTextColor(textColor);
                txtDate.setTextColor(textColor);
                txtState.setTextColor(textColor);
                txtStatus.setTextColor(textColor);
            }
            return v;
        }
    }

    /**
     * Both arguments are ignored; any status result just reloads the list.
     */
    public void updateStatusReady(boolean value, int status) {
        new GetListTask().execute("");
    }

    @Override
    public void confirmationResult(int result) {
        Bpower2Logs.Companion.i(TAG, "confirmationResult -> " + result);
        // Only negative codes show a message, and zero or positive results go straight to the
        // reload. -8 and -9 share a message, and any unlisted negative code, such as -1, shows the
        // generic failure text.
        if (result < 0) {
            switch (result) {
            case -3:
                Toast.makeText(parentActivity,
                        R.string.store_amounts_message_wrong_input_data,
                        Toast.LENGTH_LONG).show();
                break;

            case -4:
                Toast.makeText(parentActivity,
                        R.string.store_amounts_message_not_enough_amount,
                        Toast.LENGTH_LONG).show();
                break;

            case -5:
                Toast.makeText(parentActivity,
                        R.string.store_amounts_message_wrong_amount,
                        Toast.LENGTH_LONG).show();
                break;

            case -6:
                Toast.makeText(parentActivity,
                        R.string.store_amounts_message_product_not_active,
                        Toast.LENGTH_LONG).show();
                break;

            case -7:
                Toast.makeText(parentActivity,
                        R.string.store_amounts_message_wrong_batch_number,
                        Toast.LENGTH_LONG).show();
                break;

            case -8:
                Toast.makeText(parentActivity,
                        R.string.store_amounts_message_wrong_store_type,
                        Toast.LENGTH_LONG).show();
                break;

            case -9:
                Toast.makeText(parentActivity,
                        R.string.store_amounts_message_wrong_store_type,
                        Toast.LENGTH_LONG).show();
                break;

            case -2:
                Toast.makeText(parentActivity,
                        R.string.message_id_range_max, Toast.LENGTH_LONG)
                        .show();
                break;

            case -11:
                Toast.makeText(parentActivity,
                        R.string.store_amounts_message_status_fail,
                        Toast.LENGTH_LONG).show();
                break;

            case -10:
                Toast.makeText(parentActivity,
                        R.string.store_amounts_message_prodinfo_fail,
                        Toast.LENGTH_LONG).show();
                break;

            case -12:
                Toast.makeText(parentActivity,
                        R.string.store_amounts_message_wrong_uom_factor,
                        Toast.LENGTH_LONG).show();
                break;

            default:
                Toast.makeText(parentActivity,
                        R.string.store_amounts_message_unknown_fail,
                        Toast.LENGTH_LONG).show();
                break;
            }
        }
        // The list is reloaded after every confirmation, whether or not an error was shown.
        new GetListTask().execute("");
    }
}
