/*
 * For the current rep and the date in the launching intent, lists the customers of that date's
 * active TRASA_NAZWA row, read from TRASA joined with KLIENT and SLOWNIK, and lets the user add or
 * delete customers, sort the list, or open screens to edit or copy it. AsyncTasks do the database
 * work: GetListTask fills the adapter and sets workScheduleId, isWorkScheduleEditable and
 * isAllItemsEditable, which the menu handlers and the add and delete tasks read afterwards. Each
 * local change is paired with a row queued in scn_upload, and both write tasks end by reloading
 * the list. Switching between show and delete mode relaunches the screen with another MODE extra.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.KrdData;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.ClientVisitChecker;
import pl.sellero.sfa.functions.CustomerBackgroundColorPreparer;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.customerlist.CustomersListFragment;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Implements three listeners so list rows, their check boxes and delete-mode row clicks all report
 * back to this activity; the adapter registers it directly.
 */
public class WorkScheduleListScreen extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Intent extra key read in onCreate; when it is absent the screen opens in MODE_SHOW.
     */
    public static final String MODE = "mode";

    /**
     * Intent extra key for the date string, which is compared verbatim against TRN_DATA in every
     * query, so it must use the same text format as that column.
     */
    public static final String DATE = "date";

    /**
     * Persistence key for the chosen sort: an index from 0 to 4 that matches both the item order
     * in showOrderDialog and the switch in GetListTask.
     */
    public static final String WORK_SCHEDULE_ORDER = "work_schedule_order";

    public static final int MODE_SHOW = 0x00;

    /**
     * In this mode each editable row shows an enabled check box, and the delete menu action
     * removes the checked customers instead of relaunching the screen.
     */
    public static final int MODE_DELETE = 0x01;

    private static final String TAG = "WorkScheduleListScreen";

    private WorkScheduleAdapter workScheduleAdapter;

    private ListView workScheduleListView;

    private int mode;

    private String currentDate = "";

    /**
     * Maps customer id to checked state for delete mode. GetListTask puts false for every loaded
     * row, so getView and onClick find an entry for any row shown.
     */
    private Hashtable<String, Boolean> deleteItems = new Hashtable<String, Boolean>();

    /**
     * Customer ids returned by the customer picker and handed to WorkScheduleAddItemTask; cleared
     * before each new selection is copied in.
     */
    private Vector<String> addItems = new Vector<String>();

    /**
     * Reassigned whenever a saving dialog is shown; GetListTask and refreshList act on whichever
     * dialog is current.
     */
    private ProgressDialog progressDialog;

    /**
     * Set to true by GetListTask when the plan's TRN_NUM1 equals the current rep; it gates
     * editing, adding to a non-empty list and entering delete mode.
     */
    private boolean isWorkScheduleEditable = false;

    /**
     * Cleared by GetListTask when any row belongs to another rep; passed on to the edit form as
     * work_schedule_is_deletable.
     */
    private boolean isAllItemsEditable = true;

    /**
     * TRN_ID of the loaded plan. A value of 0 means none was found, and the add task then tries to
     * create a plan and may store its new id here.
     */
    private int workScheduleId = 0;

    private ImageView subRepBar;

    /**
     * Blocks a second tap from opening another edit form until onStop clears the flag.
     */
    private boolean isWorkScreenStarting = false;

    /**
     * Makes onStart load the list only once; later returns rely on onActivityResult or a relaunch
     * to refresh.
     */
    private boolean isFirstStart = true;

    /**
     * Request codes for startActivityForResult: a RESULT_OK for the add code starts
     * WorkScheduleAddItemTask, and one for the edit code triggers a plain reload.
     */
    public static final int ADD_ITEM_EXPENSE_REQUEST = 1;

    public static final int EDIT_EXPENSE_REQUEST = 0;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.work_schedule_list);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.work_schedule_title_bar));

        // mode and currentDate must be set here, before onStart loads the list, because the
        // adapter and the queries read them.
        mode = getIntent().getIntExtra(MODE, MODE_SHOW);
        currentDate = getIntent().getStringExtra(DATE);
        workScheduleListView = (ListView) findViewById(R.id.workScheduleListView);
        workScheduleAdapter = new WorkScheduleAdapter(this);
        workScheduleListView.setAdapter(workScheduleAdapter);
        workScheduleListView.setOnItemClickListener(this);
        subRepBar = (ImageView) findViewById(R.id.sub_rep_bar);
        // The indeterminate dialog stays up until GetListTask.onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
    }

    /**
     * Sets the window title with the row count; onCreate sets the action bar title without it.
     */
    private void refreshTitle(String cnt) {
        this.setTitle(getString(R.string.app_name) + " - " + getString(R.string.work_schedule_title_bar) + " ("
                + cnt + ")");

    }

    @Override
    protected void onStart() {
        super.onStart();
        drawSubtitleBar();
        // Another screen can set this persisted flag to 1. The screen then resets it to 0 and
        // closes instead of loading, so each setting of the flag closes the screen only once.
        int isDeleted = SFARuntime.getInstance().getSfaPersistence()
                .getInt(getString(R.string.work_schedule_is_deleted), 0);

        if (isDeleted == 1) {
            SFARuntime.getInstance().getSfaPersistence().setInt(getString(R.string.work_schedule_is_deleted), 0);
            this.finish();
        }else if(isFirstStart){
            isFirstStart = false;
            // The two empty strings are unused; GetListTask takes the rep id from persistence and
            // the date from currentDate.
            new GetListTask().execute("", "");
        }


    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared here so that a tap after returning from the edit form can open it again.
        isWorkScreenStarting = false;

    }

    private void drawSubtitleBar() {
        SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.work_schedule_options, menu);

        // mode read only
        if (SysRegistryUtils.getInstance().getRegistryValue("work_plan_edit_mode", 0) == 0x01) {
            // A registry value of 1 hides the four editing actions, leaving only sorting
            // available.
            menu.findItem(R.id.edit_work_schedule_menu).setVisible(false);
            menu.findItem(R.id.add_work_schedule_menu).setVisible(false);
            menu.findItem(R.id.delete_work_schedule_menu).setVisible(false);
            menu.findItem(R.id.copy_work_schedule_menu).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
        case R.id.edit_work_schedule_menu:
            // isWorkScheduleEditable only becomes true once GetListTask finds a plan owned by the
            // current rep, so an empty plan or one owned by another rep falls to the toast branch,
            // which tells the two cases apart by the row count.
            if (isWorkScheduleEditable) {
                intent = new Intent(WorkScheduleListScreen.this, WorkScheduleEditFormScreen.class);
                intent.putExtra("work_schedule_id", workScheduleId);

                // The edit form gets 1 only when every row is editable; a single row owned by
                // another rep turns it into 0.
                if (isAllItemsEditable) {
                    intent.putExtra("work_schedule_is_deletable", 1);
                } else {
                    intent.putExtra("work_schedule_is_deletable", 0);
                }

                startActivity(intent);
            } else {
                if (workScheduleAdapter.getCount() == 0) {
                    Toast.makeText(this, R.string.work_schedule_empty_cant_edit, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.work_schedule_not_editable, Toast.LENGTH_LONG).show();
                }
            }
            return true;
        case R.id.copy_work_schedule_menu:
            // Copying needs rows to exist but not ownership; the calendar screen receives the
            // source date and copy mode.
            if (workScheduleAdapter.getCount() == 0) {
                Toast.makeText(this, R.string.work_schedule_empty_cant_copy, Toast.LENGTH_LONG).show();
            } else {
                intent = new Intent(WorkScheduleListScreen.this, WorkScheduleCalendarScreen.class);
                intent.putExtra("work_schedule_copy_from_date", currentDate);
                intent.putExtra("work_schedule_calendar_mode", WorkScheduleCalendarScreen.MODE_COPY);
                startActivity(intent);
            }
            return true;
        case R.id.add_work_schedule_menu:

            // An empty list can be added to even without ownership, because the add task can
            // create the plan; the picked ids come back in onActivityResult under
            // ADD_ITEM_EXPENSE_REQUEST.
            if (isWorkScheduleEditable || workScheduleAdapter.getCount() == 0) {
                intent = new Intent(this, CustomerListActivity.class);
                intent.putExtra("mode", CustomersListFragment.MODE_CHOOSE_MULTI);
                intent.putExtra("workSchedule", 1);
                startActivityForResult(intent, ADD_ITEM_EXPENSE_REQUEST);
            } else {
                Toast.makeText(this, R.string.work_schedule_not_editable, Toast.LENGTH_LONG).show();
            }

            return true;
        case R.id.delete_work_schedule_menu:

            // In show mode this action relaunches the screen in delete mode for the same date. In
            // delete mode it either deletes the checked customers or, when the map is empty,
            // relaunches back in show mode.
            if (mode == MODE_SHOW) {
                if (isWorkScheduleEditable) {
                    intent = new Intent(WorkScheduleListScreen.this, WorkScheduleListScreen.class);
                    intent.putExtra(MODE, MODE_DELETE);
                    intent.putExtra(DATE, currentDate);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(this, R.string.work_schedule_not_editable, Toast.LENGTH_LONG).show();
                }
            } else {

                // check selected
                if (deleteItems.size() > 0) {
                    // deleteItems has an entry for every loaded row, so this branch runs whenever
                    // rows were loaded. Only keys mapped to true are collected, and with none
                    // checked the task gets an empty vector and just reloads. The new dialog
                    // replaces the field, so refreshList, called by the task, dismisses it.
                    progressDialog = ProgressDialog.show(WorkScheduleListScreen.this, "",
                            getString(R.string.message_saving), true);

                    WorkScheduleItemsDeleteTask wsidt = new WorkScheduleItemsDeleteTask();
                    Vector<String> selectedItems = new Vector<String>();
                    Enumeration<String> keysEnum = deleteItems.keys();
                    String tmpKey;
                    while (keysEnum.hasMoreElements()) {
                        tmpKey = keysEnum.nextElement();
                        if (deleteItems.get(tmpKey)) {
                            selectedItems.add(tmpKey);
                        }
                    }

                    wsidt.execute(selectedItems);
                } else {
                    intent = new Intent(WorkScheduleListScreen.this, WorkScheduleListScreen.class);
                    intent.putExtra(MODE, MODE_SHOW);
                    intent.putExtra(DATE, currentDate);
                    startActivity(intent);
                    finish();
                }
            }
            return true;
        case R.id.sort_work_schedule_menu:
            showOrderDialog();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {

        switch (reqCode) {
        case EDIT_EXPENSE_REQUEST:
            if (resCode == RESULT_OK) {
                // A RESULT_OK from the item form reloads the rows, because isFirstStart stops
                // onStart from doing so.
                new GetListTask().execute();
            }
            break;

        case ADD_ITEM_EXPENSE_REQUEST:
            if (resCode == RESULT_OK) {
                @SuppressWarnings("unchecked")
                ArrayList<String> result = (ArrayList<String>) data
                        .getSerializableExtra("selected_customers_list");
                // The picker returns customer ids as strings; they are copied into addItems, and
                // the add task then runs while the saving dialog is shown.
                addItems.clear();
                if (result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        addItems.add(result.get(i));
                    }
                }
                progressDialog = ProgressDialog.show(WorkScheduleListScreen.this, "",
                        getString(R.string.message_saving), true);
                WorkScheduleAddItemTask addTask = new WorkScheduleAddItemTask();
                addTask.execute(addItems);
            }
            break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int posId, long id) {
        System.err.println("block double click");
        // The flag stays true until onStop, so only the first tap before the form covers this
        // screen opens it.
        if (!isWorkScreenStarting) {
            isWorkScreenStarting = true;
            String tagID = String.valueOf(view.getTag(R.string.tag_expense_id));
            Bpower2Logs.Companion.i(TAG,"expenseId:" + tagID);
            Intent intent = new Intent(this, WorkScheduleItemEditFormScreen.class);
            intent.putExtra("work_schedule_id", workScheduleId);
            // Row data is read by position from the adapter's vector, because getItem returns
            // null.
            Vector<String[]> workScheduleCustomers = workScheduleAdapter.getData();
            intent.putExtra("work_schedule_customer_id",
                    Integer.valueOf(workScheduleCustomers.get(posId)[5]));
            // Index 4 is "0" when the row or its plan belongs to another rep, and the form then
            // opens read only.
            if (workScheduleCustomers.get(posId)[4].equals("0")) {
                // uneditable
                intent.putExtra("work_schedule_mode", WorkScheduleItemEditFormScreen.MODE_SHOW_ONLY);
            } else {
                // editable
                intent.putExtra("work_schedule_mode", WorkScheduleItemEditFormScreen.MODE_EDITABLE);
            }
            startActivityForResult(intent, EDIT_EXPENSE_REQUEST);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the row's customer id set in getView, and the map entry takes the box's new
        // state.
        String tagID = String.valueOf(buttonView.getTag(R.string.tag_expense_id));
        Bpower2Logs.Companion.i(TAG,"checked id:" + tagID);
        deleteItems.put(tagID, isChecked);

    }

    /**
     * Relaunches without a MODE extra, so the new instance opens in MODE_SHOW and loads with the
     * stored sort order.
     */
    private void showWorkScheduleList(String currentDate) {
        Intent intent = new Intent(WorkScheduleListScreen.this, WorkScheduleListScreen.class);
        intent.putExtra(DATE, currentDate);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        String tagID = String.valueOf(view.getTag(R.string.tag_expense_id));
        Bpower2Logs.Companion.i(TAG,"onClick customerId:" + tagID);
        // Row clicks are only wired in delete mode. Tapping an enabled row flips its box and its
        // map entry, and setChecked also fires onCheckedChanged, which writes the same value.
        CheckBox chDel = (CheckBox) view.findViewById(R.id.workScheduleRowDeleteCheckBox);
        if (chDel.isEnabled()) {
            Bpower2Logs.Companion.i(TAG,"deleteItems.get(tagID) -> " + String.valueOf(deleteItems.get(tagID)));
            Bpower2Logs.Companion.i(TAG,"deleteItems -> " + deleteItems);
            if (deleteItems.get(tagID)) {
                chDel.setChecked(false);
                Bpower2Logs.Companion.i(TAG,"deleteItems -> deleteItems.put(tagID, true)");
                deleteItems.put(tagID, false);
            } else {
                chDel.setChecked(true);
                deleteItems.put(tagID, true);
                Bpower2Logs.Companion.i(TAG,"deleteItems -> deleteItems.put(tagID, false)");
            }

            Bpower2Logs.Companion.i(TAG,"deleteItems -> " + deleteItems);
        }
    }

    /**
     * Adapts the vector of eight-string rows built by GetListTask; setData also fetches the
     * KrdData list that decides each row's visit marker.
     */
    private class WorkScheduleAdapter extends BaseAdapter {

        private Vector<String[]> workScheduleVector = new Vector<String[]>();

        private WorkScheduleListScreen act;

        private List<KrdData> krdDataList;

        public WorkScheduleAdapter(WorkScheduleListScreen aAct) {
            act = aAct;
        }

        /**
         * Replaces the rows; callers must follow with notifyDataSetChanged, as GetListTask does.
         */
        public void setData(Vector<String[]> data) {
            workScheduleVector = data;
            krdDataList = ClientVisitChecker.getKrdDataList();
        }

        public Vector<String[]> getData() {
            return workScheduleVector;
        }

        @Override
        public int getCount() {
            return workScheduleVector.size();
        }

        /**
         * These always return null and 0; callers use getData with the position instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Fills a recycled or newly inflated row from the vector entry at the position; colours,
         * the grey override, the delete check box and the visit marker are set for each row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = act.getLayoutInflater();
                view = inflater.inflate(R.layout.work_schedule_row, null);
            }
            if (workScheduleVector.size() > 0) {
                // 0 - textColor, 1 - bgColor
                String colors[] = workScheduleVector.get(position)[7].split(",");
                if (colors[0].charAt(0) != '#') {
                    colors[0] = "#" + colors[0];
                }

                TextView orderTextView = (TextView) view.findViewById(R.id.workScheduleOrderTextView);
                orderTextView.setText(workScheduleVector.get(position)[0]);
                orderTextView.setTextColor(Color.parseColor(colors[0]));

                TextView cityTextView = (TextView) view.findViewById(R.id.workScheduleCityTextView);
                cityTextView
                        .setText(workScheduleVector.get(position)[1] + ", " + workScheduleVector.get(position)[2]);

                cityTextView.setTextColor(Color.parseColor(colors[0]));

                TextView addressTextView = (TextView) view.findViewById(R.id.workScheduleAddressTextView);
                addressTextView.setTextColor(Color.parseColor(colors[0]));
                addressTextView.setVisibility(View.GONE);

                // A registry value of 1 hides the channel text; the purpose of visit below follows
                // the same rule with its own key.
                Integer hideChannel = SysRegistryUtils.getInstance().getRegistryValue(
                        "work_plan_customer_list_channel_hide", 0);

                TextView channelTextView = (TextView) view.findViewById(R.id.workScheduleChannelTextView);
                channelTextView.setText(workScheduleVector.get(position)[3]);
                if (hideChannel == 1) {
                    channelTextView.setVisibility(View.GONE);
                }
                
                Integer hidePurposeOfVisit = SysRegistryUtils.getInstance().getRegistryValue(
                        "work_plan_customer_list_purpose_hide", 0);
                TextView purposeOfVisitTextView = (TextView) view.findViewById(R.id.workSchedulePurposeOfVisitTextView);
                purposeOfVisitTextView.setText(workScheduleVector.get(position)[6]);
                if (hidePurposeOfVisit == 1) {
                	purposeOfVisitTextView.setVisibility(View.GONE);
                }

                if (colors[1].charAt(0) != '#') {
                    colors[1] = "#" + colors[1];
                }
                view.setBackgroundColor(Color.parseColor(colors[1]));

                // Rows of another rep are painted grey over the status background colour.
                if (workScheduleVector.get(position)[4].equals("0")) {
                    view.setBackgroundColor(Color.GRAY);
                }

                // This customer id tag is what onItemClick, onClick and onCheckedChanged read
                // back.
                view.setTag(R.string.tag_expense_id, workScheduleVector.get(position)[5]);
                if (mode == MODE_DELETE) {
                    CheckBox checkboxDel = (CheckBox) view.findViewById(R.id.workScheduleRowDeleteCheckBox);
                    // The listener and tag are set before setChecked below, so the programmatic
                    // change also passes through onCheckedChanged and writes the shown state back
                    // into deleteItems.
                    checkboxDel.setOnCheckedChangeListener(act);
                    checkboxDel.setTag(R.string.tag_expense_id, workScheduleVector.get(position)[5]);
                    // Rows of another rep show a disabled, unchecked box, so they cannot be
                    // selected for deletion.
                    if ("0".equals(workScheduleVector.get(position)[4])) {
                        checkboxDel.setEnabled(false);
                        checkboxDel.setChecked(false);
                        checkboxDel.setVisibility(View.VISIBLE);
                    } else {
                        checkboxDel.setEnabled(true);
                        checkboxDel.setVisibility(View.VISIBLE);
                        boolean checked = deleteItems.get(workScheduleVector.get(position)[5]);
                        if (checked) {
                            checkboxDel.setChecked(true);
                        } else {
                            checkboxDel.setChecked(false);
                        }
                    }
                    view.setOnClickListener(act);

                } else {
                    // Show mode hides the whole check box area.
                    LinearLayout ll = (LinearLayout) view.findViewById(R.id.workScheduleRowDeleteLinearLayout);
                    ll.setVisibility(View.GONE);
                }

                // INVISIBLE keeps the marker's space in the row layout when the marker is hidden.
                LinearLayout markerLayout = (LinearLayout) view.findViewById(R.id.linear_layout_client_visit_marker);
                markerLayout.setVisibility(ClientVisitChecker
                        .isMarkerVisible(krdDataList, workScheduleVector.get(position)[5]) ? View.VISIBLE
                        : View.INVISIBLE);
            }
            return view;
        }

    }

    /**
     * Loads the rows on a background thread and hands them to the adapter on the UI thread; it
     * also sets the plan id and editability fields that the menu and the write tasks read.
     */
    public class GetListTask extends AsyncTask<String, Void, Void> {

        private Vector<String[]> scheduleRows;

        private int count = 0;

        @Override
        protected void onPreExecute() {
            // After refreshList this shows again the same dialog object that was just dismissed.
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... arg) {
            scheduleRows = new Vector<String[]>();
            String currentRepId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);

            // plan check
            String sql = "select TRN_ID, TRN_NUM1 " + "from TRASA_NAZWA  " + "where " + "TRN_ID_REP=" + currentRepId
                    + " and " + "TRN_DATA='" + currentDate + "' and TRN_AKTYW = 1";

            // Looks up the active plan row for this rep and date: trn_id gives workScheduleId, and
            // trn_num1 tells whether the rep owns the plan.
            Hashtable<String, String> hashData = SFARuntime.getInstance().getSfaDb().selectRowQuery(sql, null);
            // If trn_id cannot be parsed, the exception is ignored and workScheduleId keeps its
            // previous value.
            try {
                workScheduleId = Integer.valueOf(hashData.get("trn_id"));
            } catch (Exception e) {

            }

            // Only ever set to true here; a plan owned by another rep leaves the earlier value in
            // place.
            if (currentRepId.equals(hashData.get("trn_num1"))) {
                isWorkScheduleEditable = true;
            }

            // Maps the stored sort index to an ORDER BY clause, e.g. 2 sorts by k.KLI_NAZWA; an
            // unknown index adds no clause and leaves the order to the database.
            int order = SFARuntime.getInstance().getSfaPersistence().getInt(WORK_SCHEDULE_ORDER, 0);

            String orderCol = "";

            switch (order) {
            case 0:
                orderCol = " order by t.TRA_NUM2 ";
                break;
            case 1:
                orderCol = " order by t.TRA_NUM3 ";
                break;
            case 2:
                orderCol = " order by k.KLI_NAZWA ";
                break;
            case 3:
                orderCol = " order by k.KLI_MIEJSCOWOSC ";
                break;
            case 4:
                orderCol = " order by k.KLI_ULICA ";
                break;

            default:
                orderCol = "";
                break;
            }
            
            // A registry string inserted into the IN list that filters on k.KLI_IS_DELETED; with
            // the default "0", only customers whose value is 0 are listed.
            String statuses = SysRegistryUtils.getInstance().getStringRegistryValue("customers_list_show_status_enums", "0");

            // Joins the plan row to its TRASA rows, their customers and two SLOWNIK lookups. The
            // IN test on k.KLI_IS_DELETED also drops joined rows without a customer, because NULL
            // fails it, so a plan with no TRASA rows yields no rows.
            sql = "select t.TRA_NUM2, t.TRA_NUM3, k.KLI_NAZWA, k.KLI_MIEJSCOWOSC, k.KLI_ULICA, k.KLI_NRDOMU,"
                    + "t.TRA_SORT, s.SLO_NAZWA, tn.TRN_NUM1, t.TRA_NUM1, t.TRA_ID_KLIENT, sl.slo_nazwa, k.KLI_IS_DELETED, k.KLI_ID " + "from TRASA_NAZWA TN "
                    + "left join TRASA t on TN.TRN_ID = T.TRA_ID_TRASA "
                    + "left join KLIENT k on k.KLI_ID = t.TRA_ID_KLIENT " + "left join SLOWNIK s on s.SLO_ID=t.TRA_SORT "
                    + "left join SLOWNIK sl on sl.SLO_ID=k.KLI_SLO_TYP " + " where TN.TRN_ID_REP = " + currentRepId
                    + " and TRN_DATA = " + "'" + currentDate + "'" + " and TRN_AKTYW = 1 and k.KLI_IS_DELETED IN(" + statuses+") " + orderCol;
            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null);
            // Reset before the loop, so any row owned by another rep clears it for this load.
            isAllItemsEditable = true;
            while (c.moveToNext()) {
                count++;
                // 0 - order and name, 1 - city, 2 - street, 3 - type, 4 - editable,
                // 5 - customer id, 6 - purpose of visit, 7 - colors
                String scheduleRow[] = new String[8];
                String row = "";
                int no = 0;
                // If reading either number throws, 0 is used. With TRA_NUM2 3 and TRA_NUM3 7 the
                // label becomes "3 / 7, " followed by the customer name.
                try {
                    no = c.getInt(0);
                } catch (Exception e) {

                }
                int ph = 0;
                try {
                    ph = c.getInt(1);
                } catch (Exception e) {

                }
                row += no + " / " + ph + ", ";
                scheduleRow[0] = row + c.getString(2);
                scheduleRow[1] = c.getString(3);
                scheduleRow[2] = c.getString(4) + " " + c.getString(5);
                scheduleRow[3] = c.getString(11);
                // A row is editable only when both the plan's TRN_NUM1 and the row's TRA_NUM1
                // equal the current rep.
                if (currentRepId.equals(c.getString(8)) && currentRepId.equals(c.getString(9))) {
                    scheduleRow[4] = "1"; // editable
                } else {
                    scheduleRow[4] = "0"; // uneditable
                    isAllItemsEditable = false;
                }
                scheduleRow[5] = c.getString(10);
                String key = scheduleRow[5];
                // Seeds the delete map with false for every loaded customer id, so later lookups
                // always find an entry; a repeated customer id shares one entry.
                deleteItems.put(key, false);
                scheduleRow[6] = c.getString(7);

                // foreground,background
                StringBuilder color = new StringBuilder();

                // The text colour comes from a registry key that ends in the customer's
                // KLI_IS_DELETED value, defaulting to "000000"; getView adds the '#'.
                String fg = SysRegistryUtils.getInstance().getStringRegistryValue(
                        "customers_list_item_color_text_status_" + c.getString(12), "000000");

                color.append(fg);
                color.append(",");
                // The background colour is looked up by KLI_ID, which the join makes equal to
                // TRA_ID_KLIENT.
                color.append(CustomerBackgroundColorPreparer.getBackgroundColor(c.getString(c.getColumnIndex("KLI_ID"))));
                scheduleRow[7] = color.toString();
                scheduleRows.add(scheduleRow);
            }
            c.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, so the adapter data is swapped here rather than in
            // doInBackground.
            workScheduleAdapter.setData(scheduleRows);
            workScheduleAdapter.notifyDataSetChanged();
            // Errors while setting the title or dismissing the dialog are ignored.
            try {
                refreshTitle("" + count);
                progressDialog.dismiss();
            } catch (Exception e) {

            }

        }

    }

    /**
     * Dismisses the current dialog and starts a fresh load, whose onPreExecute shows the dialog
     * again until the load ends.
     */
    private void refreshList() {
        progressDialog.dismiss();
        GetListTask get = new GetListTask();
        get.execute("", "");
    }

    /**
     * Deletes each given customer from the loaded plan and queues a matching upload_delete row.
     * The result code is computed, but the list is reloaded whatever its value.
     */
    private class WorkScheduleItemsDeleteTask extends AsyncTask<Vector<String>, Void, Integer> {

        public static final int RESULT_ERROR = -1;

        public static final int RESULT_OK = 0;

        @Override
        protected Integer doInBackground(Vector<String>... data) {
            int result = RESULT_OK;
            if (data[0].size() > 0) {
                for (int i = 0; i < data[0].size(); i++) {
                    // workScheduleId comes from the last GetListTask run, so deletion only touches
                    // the plan shown.
                    String lWhereClause = "TRA_ID_TRASA=" + workScheduleId + " and TRA_ID_KLIENT=" + data[0].get(i);
                    long deletedRows = SFARuntime.getInstance().getSfaDb().deleteRowQuery("TRASA", lWhereClause);
                    // Only a delete that removed rows gets a sync entry. Removing nothing, or
                    // failing to queue the entry, marks RESULT_ERROR, but the remaining ids are
                    // still processed.
                    if (deletedRows > 0) {
                        ContentValues values = new ContentValues();
                        values.put("table_name", "TRASA");
                        // The fields value lists each key column with its value, joined by the
                        // separator string resource and split by '|': TRA_ID_TRASA, separator,
                        // plan id, then "|TRA_ID_KLIENT", separator, customer id.
                        values.put(
                                "fields",
                                "TRA_ID_TRASA"
                                        + getString(R.string.synchronization_data_value_separator)
                                        + workScheduleId
                                        + "|TRA_ID_KLIENT"
                                        + getString(R.string.synchronization_data_value_separator)
                                        + data[0].get(i));
                        values.put("type", "upload_delete");
                        long ret = SFARuntime.getInstance().getSfaDb()
                                .insertRowQuery("scn_upload", values);
                        if (ret == -1) {
                            result = RESULT_ERROR;
                        }
                    } else {
                        result = RESULT_ERROR;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            refreshList();
        }

    }

    /**
     * Adds the picked customers to the plan for currentDate, creating the plan first when none is
     * loaded. Every write and its scn_upload entry share one transaction, which is committed only
     * while result is still RESULT_OK.
     */
    private class WorkScheduleAddItemTask extends AsyncTask<Vector<String>, Void, Integer> {

        public static final int RESULT_ERROR = -1;
        public static final int RESULT_LIMIT_ERROR = -2;

        public static final int RESULT_OK = 0;

        /**
         * Holds one value per task instance; any step may lower it to an error code, and later
         * steps check it before going on.
         */
        int result = RESULT_OK;
        
        @Override
        protected Integer doInBackground(Vector<String>... data) {
        	
        	
        	Bpower2Logs.Companion.i(TAG,"currentDate: " + currentDate);
        	Bpower2Logs.Companion.i(TAG,"workScheduleId: " + workScheduleId);

            // With an empty selection nothing is written and RESULT_OK is returned, so the list
            // just reloads.
            if (data[0].size() > 0) {
                String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);

                boolean isNotBlockedRepId = true;

                // an active plan for this date owned by another rep blocks adding
                String obsSql = "select TRN_ID, TRN_NUM1 from TRASA_NAZWA where TRN_ID_REP="
                        + repId + " and TRN_AKTYW = 1 and TRN_DATA='" + currentDate + "'";

                // An active plan for this rep and date whose trn_num1 names another rep blocks the
                // whole add. The result stays RESULT_OK, so nothing is written and the list
                // reloads.
                Hashtable<String, String> hashData = SFARuntime.getInstance().getSfaDb().selectRowQuery(obsSql, null);
                try {
                    if (hashData.size() > 0 && !repId.equals(hashData.get("trn_num1"))) {
                        isNotBlockedRepId = false;
                    }
                } catch (Exception e) {

                }

                if (isNotBlockedRepId) {
                    SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getWritableDatabase();

                    // Each InsertHelper.replace below returns -1 on failure. The finally block
                    // ends the transaction, which rolls back unless setTransactionSuccessful was
                    // reached.
                    db.beginTransaction();
                    DatabaseUtils.InsertHelper zskIns = new DatabaseUtils.InsertHelper(db, "ZAKRES");
                    DatabaseUtils.InsertHelper workScheduleIns = new DatabaseUtils.InsertHelper(db, "TRASA_NAZWA");
                    DatabaseUtils.InsertHelper workScheduleItemsIns = new DatabaseUtils.InsertHelper(db, "TRASA");
                    DatabaseUtils.InsertHelper synchronizationIns = new DatabaseUtils.InsertHelper(db, "scn_upload");

                    // a plan created here already carries its customer count
                    boolean isWorkScheduleCreated = false;
                    try {
                        // A new plan is created only when exactly one active slownik row matches
                        // the name and its slo_num1 is "10"; any other outcome is reported as
                        // RESULT_LIMIT_ERROR.
                        if (workScheduleId == 0) {
                            String binderSql = "select slo_num1 from slownik where slo_id_kateg = 55 AND slo_aktyw = 1 AND slo_nazwa LIKE ?";
                            Cursor  cr = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(binderSql,
                                    new String[]{"TRASA_NAZWA"});
                            try {
                            if (cr.getCount() == 1) {
                                cr.moveToFirst();
                                if (cr.getString(0).equals("10")) {
                                    String sql = "select ZAK_MIN, ZAK_MAX, ZAK_TABELA from ZAKRES where ZAK_ID_REP = "
                                            + repId + " and ZAK_TABELA = 10";

                                    hashData = SFARuntime.getInstance().getSfaDb().selectRowQuery(sql, null);


                                    // The new id is one past ZAK_MIN and must not exceed ZAK_MAX.
                                    // With ZAK_MIN 500 and ZAK_MAX 600 the id is 501, and 501 is
                                    // written back as ZAK_MIN so the next plan gets 502; with
                                    // ZAK_MIN 600 the id 601 is over the limit.
                                    workScheduleId = Integer.parseInt(hashData.get("zak_min")) + 1;

                                    Bpower2Logs.Companion.i(TAG,"max range : "+ Integer.parseInt(hashData.get("zak_max")));
                                    if (workScheduleId <= Integer.parseInt(hashData.get("zak_max"))) {

                                        ContentValues zskValues = new ContentValues();
                                        zskValues.put("ZAK_TABELA", hashData.get("zak_tabela"));
                                        zskValues.put("ZAK_ID_REP", repId);
                                        zskValues.put("ZAK_MIN", workScheduleId + "");
                                        zskValues.put("ZAK_MAX", hashData.get("zak_max"));
                                        // The updated ZAKRES row is re-read as a string and queued
                                        // as upload_update. A failure here does not stop the plan
                                        // insert, but it keeps the transaction from committing.
                                        long zskRow = zskIns.replace(zskValues);
                                        if (zskRow == -1) {
                                            result = RESULT_ERROR;
                                        } else {
                                            sql = SFARuntime.getInstance().getSfaDb()
                                                    .selectRowQueryAsString(
                                                            "select * from ZAKRES where ZAK_ID_REP = "
                                                                    + repId + " and ZAK_TABELA = 10");
                                            ContentValues values = new ContentValues();
                                            values.put("table_name", "ZAKRES");
                                            values.put("fields", sql);
                                            values.put("type", "upload_update");
                                            values.put("is_main_table", "0");
                                            long ret = synchronizationIns.replace(values);
                                            if (ret == -1) {
                                                result = RESULT_ERROR;
                                            }

                                            ContentValues workScheduleValues = new ContentValues();
                                            workScheduleValues.put("TRN_ID", workScheduleId);
                                            workScheduleValues.put("TRN_ID_REP", repId);
                                            workScheduleValues.put("TRN_NAZWA", currentDate);
                                            workScheduleValues.put("TRN_OPIS", "");
                                            workScheduleValues.put("TRN_TYDZIEN", 0);
                                            workScheduleValues.put("TRN_DZIEN", 0);
                                            workScheduleValues.put("TRN_DATA", currentDate);
                                            workScheduleValues.put("TRN_SORT", 0);
                                            workScheduleValues.put("TRN_AKTYW", 1);
                                            workScheduleValues.put("TRN_RODZAJ", 0);
                                            workScheduleValues.put("TRN_TYP_SORT", 0);
                                            workScheduleValues.put("TRN_NUM1", repId);
                                            // TRN_ILE_KLIENT starts as the number of picked
                                            // customers, so the count update further down is
                                            // skipped for a plan created here.
                                            workScheduleValues.put("TRN_ILE_KLIENT", data[0].size());

                                            long workScheduleRow = workScheduleIns.replace(workScheduleValues);
                                            if (workScheduleRow != -1) {
                                                sql = SFARuntime.getInstance()
                                                        .getSfaDb()
                                                        .selectRowQueryAsString(
                                                                "select * from TRASA_NAZWA where TRN_ID ="
                                                                        + workScheduleId);

                                                values = new ContentValues();
                                                values.put("table_name", "TRASA_NAZWA");
                                                values.put("fields", sql);
                                                values.put("type", "upload_insert");
                                                values.put("is_main_table", "0");
                                                ret = synchronizationIns.replace(values);
                                                if (ret == -1) {
                                                    result = RESULT_ERROR;
                                                }
                                                // Marks the plan as new so that the item-count
                                                // update is skipped.
                                                isWorkScheduleCreated = true;
                                            } else {
                                                result = RESULT_ERROR;
                                            }
                                        }
                                    } else {
                                        result = RESULT_LIMIT_ERROR;
                                        Bpower2Logs.Companion.e(TAG,"RESULT_LIMIT_ERROR");
                                        // Resets the id so that later code and GetListTask see no
                                        // plan; onPostExecute shows the limit dialog.
                                        workScheduleId = 0;
                                    }
                                } else {
                                    result = RESULT_LIMIT_ERROR;
                                }
                            } else {
                                result = RESULT_LIMIT_ERROR;
                            }
                            } finally {
                                cr.close();
                            }

                        }
                        // Items are added only when no error has occurred and a plan id exists,
                        // either loaded or just created.
                        if (result == RESULT_OK && workScheduleId != 0) {
                            // add items
                            for (int i = 0; i < data[0].size(); i++) {

                                Bpower2Logs.Companion.i(TAG,"data[i]: "+ data[0].get(i));

                                ContentValues workScheduleItemsValues = new ContentValues();
                                // Each customer gets a TRASA row with fixed default values and the
                                // current rep in TRA_NUM1, which GetListTask checks to mark the
                                // row editable. Because replace is used, a row that conflicts on a
                                // unique key, if the table defines one, is overwritten.
                                workScheduleItemsValues.put("TRA_ID_TRASA", workScheduleId);
                                workScheduleItemsValues.put("TRA_ID_KLIENT", data[0].get(i));
                                workScheduleItemsValues.put("TRA_GODZ", "1900-01-01 00:00:00");
                                workScheduleItemsValues.put("TRA_SORT", 401);
                                workScheduleItemsValues.put("TRA_NUM1", repId);
                                workScheduleItemsValues.put("TRA_NUM2", 0);
                                workScheduleItemsValues.put("TRA_NUM3", 0);
                                workScheduleItemsValues.put("TRA_NUM4", 0);
                                
                                Bpower2Logs.Companion.i(TAG, "insertItemValues->>"+workScheduleItemsValues);

                                long workScheduleItemRow = workScheduleItemsIns
                                        .replace(workScheduleItemsValues);

                                if (workScheduleItemRow != -1) {

                                    // After any failure the remaining items are still written, but
                                    // no more sync entries are queued; the transaction then rolls
                                    // back.
                                    if (result == RESULT_OK) {
                                        String sql = SFARuntime.getInstance()
                                                .getSfaDb()
                                                .selectRowQueryAsString(
                                                        "select * from TRASA where TRA_ID_TRASA ="
                                                                + workScheduleId
                                                                + " and TRA_ID_KLIENT=" + data[0].get(i));
                                        ContentValues values = new ContentValues();
                                        values.put("table_name", "TRASA");
                                        values.put("fields", sql);
                                        values.put("type", "upload_insert");
                                        values.put("is_main_table", "0");
                                        long ret = synchronizationIns.replace(values);
                                        if (ret == -1) {
                                            result = RESULT_ERROR;
                                        }
                                    }
                                } else {
                                    result = RESULT_ERROR;
                                }

                            }

                            // update items count
                            if (!isWorkScheduleCreated && result == RESULT_OK) {
                                // For an existing plan the TRASA rows are recounted, and the
                                // TRASA_NAZWA row is written back with every column copied from a
                                // fresh read except TRN_ILE_KLIENT. For example, a plan with 4
                                // rows plus 2 new customers stores 6 and is queued as
                                // upload_update.
                                int cnt = 0;
                                String cntSql = "select count(*) as cnt from TRASA where TRA_ID_TRASA="
                                        + workScheduleId;
                                hashData = SFARuntime.getInstance().getSfaDb().selectRowQuery(cntSql, null);
                                try {
                                    // If the count cannot be parsed, 0 is stored.
                                    cnt = Integer.valueOf(hashData.get("cnt"));
                                } catch (Exception e) {

                                }
                                String sql = "select * from TRASA_NAZWA where TRN_ID=" + workScheduleId;
                                hashData = SFARuntime.getInstance().getSfaDb().selectRowQuery(sql, null);

                                ContentValues workScheduleValues = new ContentValues();
                                workScheduleValues.put("TRN_ID", workScheduleId);
                                workScheduleValues.put("TRN_ID_REP", repId);
                                workScheduleValues.put("TRN_NAZWA", hashData.get("trn_nazwa"));
                                workScheduleValues.put("TRN_OPIS", hashData.get("trn_opis"));
                                workScheduleValues.put("TRN_TYDZIEN", hashData.get("trn_tydzien"));
                                workScheduleValues.put("TRN_DZIEN", hashData.get("trn_dzien"));
                                workScheduleValues.put("TRN_DATA", hashData.get("trn_data"));
                                workScheduleValues.put("TRN_SORT", hashData.get("trn_sort"));
                                workScheduleValues.put("TRN_AKTYW", hashData.get("trn_aktyw"));
                                workScheduleValues.put("TRN_RODZAJ", hashData.get("trn_rodzaj"));
                                workScheduleValues.put("TRN_TYP_SORT", hashData.get("trn_typ_sort"));
                                workScheduleValues.put("TRN_NUM1", hashData.get("trn_num1"));
                                workScheduleValues.put("TRN_ILE_KLIENT", cnt);
                                long workScheduleRow = workScheduleIns.replace(workScheduleValues);
                                if (workScheduleRow != -1) {
                                    sql = SFARuntime.getInstance()
                                            .getSfaDb()
                                            .selectRowQueryAsString(
                                                    "select * from TRASA_NAZWA where TRN_ID ="
                                                            + workScheduleId);

                                    ContentValues values = new ContentValues();
                                    values.put("table_name", "TRASA_NAZWA");
                                    values.put("fields", sql);
                                    values.put("type", "upload_update");
                                    values.put("is_main_table", "0");
                                    long ret = synchronizationIns.replace(values);
                                    if (ret == -1) {
                                        result = RESULT_ERROR;
                                    }
                                } else {
                                    result = RESULT_ERROR;
                                }

                            }
                            if (result == RESULT_OK) {
                                db.setTransactionSuccessful();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including a failed parse of the ZAKRES values, ends as
                        // RESULT_ERROR, and the transaction is rolled back.
                        result = RESULT_ERROR;
                        Bpower2Logs.Companion.i(TAG,e.getMessage());
                    } finally {
                        // The helpers are closed and the transaction ended on every path, whether
                        // committed or not.
                        zskIns.close();
                        workScheduleIns.close();
                        workScheduleItemsIns.close();
                        synchronizationIns.close();
                        db.endTransaction();
                    }

                }

            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A limit error shows a dialog that reloads once confirmed; any other result, errors
            // included, reloads at once.
            if(result == RESULT_LIMIT_ERROR) {
                showLimitError();
            }else{
                refreshList();
            }
        }
    }

    private void showOrderDialog() {
        // The item order must match sort indexes 0 to 4 in GetListTask; the stored index
        // preselects the current choice.
        CharSequence[] items = {
                getString(R.string.work_schedule_order_order),
                getString(R.string.work_schedule_order_orderPH),
                getString(R.string.work_schedule_order_name),
                getString(R.string.work_schedule_order_city),
                getString(R.string.work_schedule_order_address) };

        int selectedItem = SFARuntime.getInstance().getSfaPersistence().getInt(WORK_SCHEDULE_ORDER, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.customers_order_title);
        builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // The new index is stored before relaunching, so the fresh instance reads it in
                // GetListTask.
                SFARuntime.getInstance().getSfaPersistence().setInt(WORK_SCHEDULE_ORDER, item);
                showWorkScheduleList(currentDate);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    private void showLimitError() {
        // The dialog cannot be cancelled, so the user must confirm it before the list reloads.
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_id_range_max)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        refreshList();
                    }
                }).show();
    }
}
