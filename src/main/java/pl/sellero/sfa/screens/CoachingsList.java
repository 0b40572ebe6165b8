/*
 * Lists coaching sessions for the rep whose ID is stored in SFA persistence, shown as colored,
 * ranked rows, and opens a chosen session in NewFormActivity. onCreate reads the mode from the
 * intent and builds the list and a filter dialog. Answering that dialog starts a DataLoadingTask,
 * which queries the local database off the main thread, drops duplicate rows, sorts them with
 * CoachingItemComparator and hands them to the adapter, where CoachingColorSelector colors each
 * row. Row clicks and the static openNewCoachingForm both go through openCoachingForm, which finds
 * the form ID and decides whether editing is allowed. The fields mode, filterByDate and
 * isFirtsStart are shared by the activity, the dialog listener and the background task.
 */
package pl.sellero.sfa.screens;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.TrippleRowAdapter;
import pl.sellero.sfa.adapters.row.TripleRowItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.system.CochingRepPicker;
import pl.sellero.sfa.system.DateNoTimeComparator;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;

/**
 * The activity is its own list click listener; it is registered in onCreate.
 */
public class CoachingsList extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String COACHING_DATA_REFERENCE_OBJECT_ID = "sfa_coaching_data_reference_object_id";
    public static final String REP_ID_FOR_COACHING = "sfa_rep_id_for_coaching";
    public static final String COACHING_MODE = "sfa_coaching_mode";
    public static final String COACHING_STATUS = "sfa_coaching_status";
    public static final String OPENED_BY_COACH = "sfa_coaching_is_opened_by_coach";
    public static final String COACHING_TITLE_KOS = "sfa_coaching_status_kos";

    /**
     * Values for the COACHING_MODE extra. Any other value leaves the query in DataLoadingTask
     * unbuilt.
     */
    public static final int COACHING_MODE_COACH = 0;
    public static final int COACHING_MODE_TRAINEE = 1;

    /**
     * Read once in onCreate. It then drives the title, the visibility of the add menu item, the
     * status filter list, the query, the row layout and the edit rights.
     */
    public int mode = COACHING_MODE_COACH;
    /**
     * Dictionary IDs of coaching statuses. They are compared with FSZ_SLO_STATUS and, for drafts,
     * are also excluded in SQL in trainee mode.
     */
    public static final int COACHING_STATUS_OPEN = 11301;
    public static final int COACHING_STATUS_ACCEPTED = 11303;
    public static final int COACHING_STATUS_DONE = 11304;
    public static final int COACHING_STATUS_DRAFT = 11306;


    private ListView listView;
    private TrippleRowAdapter adapter;
    private PeriodDialog periodDialog;
    private Button submitButton;
    private Button cancelButton;
    /**
     * Set by the dialog listener before each load. True only after the submit button, so cancel
     * loads with neither the date filter nor the status filter.
     */
    boolean filterByDate = false;
    /**
     * Stays true until a dialog button is pressed, so every onStart before that shows the filter
     * dialog again instead of loading.
     */
    boolean isFirtsStart = true;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);

        // Missing extra defaults to coach mode.
        mode = getIntent().getIntExtra(COACHING_MODE, COACHING_MODE_COACH);
        // Coach mode always uses the training label. Other modes choose between two labels by the
        // COACHING_TITLE_KOS extra.
        String moduleTitle = mode == COACHING_MODE_COACH ? getString(R.string.coaching_menu_training_label) :
                getIntent().getBooleanExtra(COACHING_TITLE_KOS, false) ? getString(R.string.coaching_menu_my_training_label) :
                        getString(R.string.main_screen_coaching_labale);

        actionBar.setTitle(getString(R.string.app_name) + " - " + moduleTitle);

        setContentView(R.layout.messages_list);

        listView = (ListView) findViewById(R.id.messagesListView);
        adapter = new TrippleRowAdapter(this, new ArrayList<TripleRowItem>());
        adapter.setColorSelector(new CoachingColorSelector());
        adapter.setEnlargeSecendRowFont(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        String dialogTitle = getString(R.string.filter_dialog_title);
        // The status list must be built after mode is read, because loadDocTypes hides drafts in
        // trainee mode.
        periodDialog = new PeriodDialog(this, true, loadDocTypes(), dialogTitle);
        // Not cancelable, so the list only loads once the user presses submit or cancel.
        periodDialog.setCancelable(false);
        submitButton = periodDialog.getSubmitButton();
        cancelButton = periodDialog.getCancelButton();
        PeriodDialogOnClickListener listener = new PeriodDialogOnClickListener();
        submitButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
    }

    @Override protected void onStart() {
        super.onStart();

        // On the first start the data load waits for the dialog; later starts, such as returning
        // from the form, reload with the last chosen filter.
        if(isFirtsStart){
            periodDialog.show();
        }else{
            try {
                final DataLoadingTask dataLoadingTask = new DataLoadingTask();
                dataLoadingTask.execute();
            } catch (Exception pex) {
                System.err.println("exception " + pex.getMessage());
                pex.printStackTrace();
            }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.coachings_list_menu, menu);
        // Makes the add item visible only in coach mode.
        if (mode == COACHING_MODE_COACH) {

            menu.findItem(R.id.add_coaching).setVisible(true);
        }
        return true;
    }


    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.filter_coaching_list:
                periodDialog.show();
                return true;

            case R.id.add_coaching:
                // add new coaching
                new CochingRepPicker(this, mode).pickRepForCoaching();
                return true;

        }
        return false;
    }


    /**
     * The arguments are parent, row view, position and row ID; only the position is used, to fetch
     * the item the adapter holds.
     */
    public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        final TripleRowItem item = adapter.getItem(arg2);

        final CoachingsList context = this;
        // a draft created before today needs confirmation before it is opened
        if (item.extraInt1 == COACHING_STATUS_DRAFT
                && DateNoTimeComparator.compare(new Date(), item.creationDate) > 0) {

            // Whatever button the dialog reports, the listener opens the form; the dialog only
            // informs the user.
            DialogFactory.getAlertDialog(CoachingsList.this, getString(R.string.coaching_draft_date_changed), 1, new DialogFactoryListener() {

                public void dialogButtonPressed(int button, int whichBtn) {
                    // The item fields carry the row's rep column, FSW_ID, ADZ_ID, status and the
                    // created-today-or-draft flag filled in by DataLoadingTask.
                    openCoachingForm(item.extraString1, item.itemId, item.extraInt2, item.extraInt1, item.extraBoolean1, mode, context);
                }
            }).show();
        } else {
            openCoachingForm(item.extraString1, item.itemId, item.extraInt2, item.extraInt1, item.extraBoolean1, mode, this);
        }
    }


    /**
     * Opens an empty draft. IDs 0 make getCoachingFormId look up the active form, and
     * openedByAuthor true lets a coach edit it.
     */
    public static void openNewCoachingForm(String repId, int mode, Context context) {
        openCoachingForm(repId, 0, 0, COACHING_STATUS_DRAFT, true, mode, context);
    }

    /**
     * Builds the NewFormActivity intent. When more than one form is found, it shows an error and
     * starts nothing.
     */
    public static void openCoachingForm(String repId, int coachingId, int dataRefId, int status, boolean openedByAuthor, int coachingMode, Context context) {

        Pair<Boolean, Integer> isMultipleAndFormId = getCoachingFormId(coachingId);

        if (isMultipleAndFormId.first) {
            DialogFactory.getAlertDialog(context, context.getString(R.string.multiple_coaching_forms_error)).show();
            return;
        }

        Intent intent = new Intent(context, NewFormActivity.class);

        // only the coach may edit an open or draft coaching
        if (openedByAuthor) {
            // Example: a trainee opening an open coaching gets false here, so no_edit_allowed is
            // true. A coach opening an accepted coaching is also read-only. A value that came in
            // false stays false.
            openedByAuthor = ((coachingMode == COACHING_MODE_COACH && (status == COACHING_STATUS_OPEN || status == COACHING_STATUS_DRAFT)));
        }

        intent.putExtra("no_edit_allowed", !openedByAuthor);
        intent.putExtra(REP_ID_FOR_COACHING, repId);
        intent.putExtra("sfa_fswynik_data_id", coachingId);
        intent.putExtra(COACHING_DATA_REFERENCE_OBJECT_ID, dataRefId);
        intent.putExtra("new_form_fragment_form_mode", NewFormFragment.MODE_COACHING_FORM);
        intent.putExtra(OPENED_BY_COACH, coachingMode == COACHING_MODE_COACH ? true : false);
        intent.putExtra(COACHING_STATUS, status);
        // Form ID from getCoachingFormId; 0 when no row was found.
        intent.putExtra("sfa_new_form_fragemnt_form_id", (Serializable) isMultipleAndFormId.second);
        context.startActivity(intent);

    }

    /**
     * Returns whether the lookup matched more than one row, and the first matching form ID (0 on
     * no rows).
     */
    private static Pair<Boolean, Integer> getCoachingFormId(int coachingId) {
        // ID 0 means a new coaching: all active forms of kind 34 are candidates. Otherwise the
        // form already stored with that result is read.
        String query = (coachingId == 0 ? "select UIF_ID from UI_FORMULARZ where UIF_RODZAJ = 34 and UIF_AKTYW = 1" :
                "select FSW_ID_FORM from UI_FS_WYNIK where FSW_ID = " + coachingId);
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
        // Example: two active forms of kind 34 give a count of 2, so multiple is true and
        // openCoachingForm refuses to open.
        boolean multiple = cursor.getCount() > 1;
        int id = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return new Pair<Boolean, Integer>(multiple, id);
    }

    /**
     * Builds the dialog's status choices as code and name pairs. The leading entry has an empty
     * code and the "all" label.
     */
    private List<String[]> loadDocTypes() {
        List<String[]> types = new ArrayList<String[]>();
        types.add(new String[]{"", getString(R.string.all_list_position_label)});
        String query = "select SLO_NUM1, SLO_NAZWA" +
                " from slownik" +
                " where SLO_ID_KATEG = 384" +
                " and SLO_AKTYW = 1 ";

        // Trainees never see drafts in the list, so the draft status is not offered as a filter.
        if (mode == COACHING_MODE_TRAINEE) {
            query += " and SLO_ID != " + COACHING_STATUS_DRAFT;
        }
        query += " order by SLO_SORT, SLO_NAZWA";

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            types.add(new String[]{cursor.getString(0), cursor.getString(1)});
        }
        cursor.close();
        return types;
    }


    /**
     * Shared by the submit and cancel buttons; the clicked view decides whether filters apply.
     */
    private class PeriodDialogOnClickListener implements View.OnClickListener {

        public void onClick(View v) {
            // From now on onStart reloads the list instead of showing the dialog.
            isFirtsStart = false;
            filterByDate = v == submitButton;
            periodDialog.dismiss();
            try {
                final DataLoadingTask dataLoadingTask = new DataLoadingTask();
                dataLoadingTask.execute();
            } catch (Exception pex) {
                System.err.println("exception " + pex.getMessage());
                pex.printStackTrace();
            }
        }
    }

    /**
     * Queries and builds rows on a worker thread into tempData. onPostExecute then publishes them
     * on the UI thread.
     */
    private class DataLoadingTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled only in doInBackground and read in onPostExecute after it.
         */
        List<TripleRowItem> tempData;

        protected Void doInBackground(Void... params) {
            SimpleDateFormat sdf;
            // the coach sees the trainee, the trainee sees the author
            String repColumn = mode == COACHING_MODE_TRAINEE ? "ADZ_ID_AUTOR" : "ADZ_ID_REP";
            // Column order matters for the indices used below: 0-1 rep names, 2 ADZ_DATA, 3 type
            // name, 4 FSW_ID, 5 rep column, 6 status, 7 ADZ_ID, 8 type, 9 status SLO_NUM2 (color
            // key), 10 status ID, 11 REP_ID, 12 status SLO_NUM1, 13 status name.
            String selectFields = "select REP_IMIE, REP_NAZWISKO, ADZ_DATA, s1.SLO_NAZWA, " +
                    "FSW_ID, " + repColumn + ", FSZ_SLO_STATUS, ADZ_ID, ADZ_SLO_TYP, s2.SLO_NUM2, s2.SLO_ID, REP_ID, s2.SLO_NUM1, s2.SLO_NAZWA";

            String fromAndJoins = "from AUDYT_DZIEN join UI_FS_WYNIK on FSW_ID_REF = ADZ_ID " +
                    "join UI_FS_DZIENNIK on FSZ_ID_WYNIK = FSW_ID " +
                    "left join SLOWNIK s1 on ADZ_SLO_TYP = s1.SLO_ID " +
                    "join SLOWNIK s2 on FSZ_SLO_STATUS = s2.SLO_ID " +
                    "join REP on REP_ID = " + repColumn + " ";

            String query = null;
            // Both branches bind the current rep ID to the single placeholder: as author in coach
            // mode, as the coached rep in trainee mode.
            if (mode == COACHING_MODE_COACH) {
                query = selectFields + " " + fromAndJoins +
                        " where ADZ_ENUM_TYP = 2" +
                        " and FSW_ENUM_TYP = 3 and FSW_ENUM_REF = 4" +
                        " and ADZ_ID_AUTOR = ? ";

            } else if (mode == COACHING_MODE_TRAINEE) {
                query = selectFields + " " + fromAndJoins +
                        " where ADZ_ENUM_TYP = 2" +
                        " and FSW_ENUM_TYP = 3 and FSW_ENUM_REF = 4" +
                        " and ADZ_ID_REP = ? " +
                        " and FSZ_SLO_STATUS != " + COACHING_STATUS_DRAFT + " ";
            }

            // Dates are formatted yyyy-MM-dd and compared as text with ADZ_DATA; both ends are
            // inclusive.
            if (filterByDate) {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                String dateFrom = periodDialog.getStartDateAsString(sdf);
                String dateTo = periodDialog.getEndDateAsString(sdf);
                query += " and ADZ_DATA >= '" + dateFrom + "' AND ADZ_DATA <= '" + dateTo + "' ";
            }

            // Rows sharing an ADZ_ID arrive with the highest status SLO_NUM1 first. Only that
            // first row per ADZ_ID is kept below, and the list is re-sorted after the loop.
            query += "order by s2.SLO_NUM1 desc";

            // A comma-separated list of status IDs sets the display rank. Example: "11306,11301"
            // maps draft to 0 and open to 1, and any other status gets rank 2. Every entry must be
            // an integer, or parseInt throws.
            String statusOrderStr = SysRegistryUtils.getInstance().getStringRegistryValue("audit_sort_list_by_status", "");
            SparseArray<Integer> statusOrder = new SparseArray<Integer>();
            if (statusOrderStr.length() > 0) {
                String[] statusOrderStrArr = statusOrderStr.split(",");
                for (int i = 0; i < statusOrderStrArr.length; i++) {
                    statusOrder.put(Integer.parseInt(statusOrderStrArr[i]), i);
                }
            }

            String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);

            // The rep ID is passed as a bind argument; the status and date values are concatenated
            // into the SQL.
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{repId});
            tempData = new ArrayList<TripleRowItem>();
            Set<Integer> usedId = new HashSet<Integer>();
            // An empty selection disables the status filter, which is checked only when
            // filterByDate is true.
            String yearFilter = periodDialog.getSpinnerSelectedItem();
            while (cursor.moveToNext()) {
                // Duplicate check runs before the status filter, so if the first row of an ADZ_ID
                // fails the filter, that audit is dropped entirely.
                Integer id = cursor.getInt(7);
                if (usedId.contains(id)) {
                    continue;
                }
                usedId.add(id);

                // Compares the selected value with the status SLO_NUM1 of the row (column 12).
                if (filterByDate && !yearFilter.isEmpty() && !yearFilter.equals(cursor.getString(12))) {
                    continue;
                }

                TripleRowItem item = new TripleRowItem();
                // Coach rows lead with the trainee's name, and trainee rows lead with the coaching
                // type.
                if (mode == COACHING_MODE_COACH) {
                    item.firstRow = cursor.getString(0) + " " + cursor.getString(1);
                    item.thirdRow = cursor.getString(3);

                } else {
                    item.firstRow = cursor.getString(3);
                    item.thirdRow = cursor.getString(0) + " " + cursor.getString(1);
                }


                // The date comes first, which the parse below relies on.
                item.secondRow = cursor.getString(2) + " / " + cursor.getString(13);
                item.itemId = cursor.getInt(4);
                item.extraString1 = cursor.getString(5);
                item.extraInt1 = cursor.getInt(6);
                item.extraInt2 = cursor.getInt(7);
                // SLO_NUM2 of the status picks the row colors in CoachingColorSelector.
                item.extraInt3 = cursor.getInt(9);
                // Statuses not listed in the registry rank after all listed ones.
                if (statusOrder.get(cursor.getInt(10)) != null) {
                    item.extraInt4 = statusOrder.get(cursor.getInt(10));
                } else {
                    item.extraInt4 = statusOrder.size();
                }
                // REP_ID is the last sort key in CoachingItemComparator.
                item.extraInt5 = cursor.getInt(11);

                try {
                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // SimpleDateFormat.parse reads only the leading yyyy-MM-dd and ignores the " /
                    // status" suffix. If the text does not start with a date, it throws, and the
                    // catch leaves the row non-editable.
                    item.creationDate = sdf.parse(item.secondRow);
                    System.err.println("creationDate " + item.creationDate + " " + sdf.format(new Date()));
                    // True for rows created today and for any draft. openCoachingForm still
                    // requires coach mode and an open or draft status, so an open coaching from an
                    // earlier day opens read-only.
                    item.extraBoolean1 = (sdf.format(item.creationDate).equals(sdf.format(new Date())) || item.extraInt1 == COACHING_STATUS_DRAFT);
                    // check of data if draft is from today. otherwise inform and ask what to do
                } catch (Exception e) {
                    item.extraBoolean1 = false;
                }

                tempData.add(item);

            }

            cursor.close();
            // Final order: status rank, then newest first, then REP_ID.
            Collections.sort(tempData, new CoachingItemComparator());
            return null;
        }

        /**
         * Runs on the UI thread, replacing the adapter's rows with the freshly built list.
         */
        @Override protected void onPostExecute(Void result) {
            adapter.setData(tempData);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps the status SLO_NUM2 value of a row (item.extraInt3) to text and background colors read
     * from the registry.
     */
    private class CoachingColorSelector implements TrippleRowAdapter.ColorSelector {

        /**
         * Keys 0, 1, 2, 3 and 5; each value holds text color at index 0 and background at index 1.
         * Registry values are hex without the "#", and Color.parseColor throws on a malformed one.
         */
        Map<Integer, Integer[]> colorMap = new HashMap<Integer, Integer[]>();

        public CoachingColorSelector() {

            Integer[] newItemColor = new Integer[]{
                    Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("audit_color_new_item_text", "000000")),
                    Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("audit_color_new_item_background", "FFFFFF"))
            };
            colorMap.put(0, newItemColor);

            Integer[] readItemColor = new Integer[]{
                    Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("audit_color_read_item_text", "AA00F9")),
                    Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("audit_color_read_item_background", "FFFFFF"))
            };
            colorMap.put(1, readItemColor);

            Integer[] acceptedItemColor = new Integer[]{
                    Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("audit_color_accepted_item_text", "267F00")),
                    Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("audit_color_accepted_item_background", "FFFFFF"))
            };
            colorMap.put(2, acceptedItemColor);

            Integer[] rejectedItemColor = new Integer[]{
                    Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("audit_color_rejected_item_text", "7F0000")),
                    Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("audit_color_rejected_item_background", "FFFFFF"))
            };
            colorMap.put(3, rejectedItemColor);

            Integer[] draftItemColor = new Integer[]{
                    Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("audit_color_draft_item_text", "FF6A00")),
                    Color.parseColor("#" + SysRegistryUtils.getInstance().getStringRegistryValue("audit_color_draft_item_background", "FFFFFF"))
            };
            colorMap.put(5, draftItemColor);
        }

        @Override
        public void setRowColor(TripleRowItem item, TrippleRowAdapter.RowHolder rowsHolder, View view) {
            // Rows whose key is not in the map keep whatever coloring the adapter gives them.
            Integer[] colors = colorMap.get(item.extraInt3);
            if (colors != null) {

                StateListDrawable selectedColor = new StateListDrawable();
                selectedColor.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.GRAY));
                selectedColor.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.GRAY));
                // The empty state set matches every state, so it must be added last; otherwise
                // pressed and focused rows would never turn gray.
                selectedColor.addState(new int[]{}, new ColorDrawable(colors[1]));
                rowsHolder.row1.setTextColor(colors[0]);
                rowsHolder.row2.setTextColor(colors[0]);
                rowsHolder.row3.setTextColor(colors[0]);
                view.setBackgroundDrawable(selectedColor);
            }
        }

    }

    /**
     * Ranks by extraInt4 ascending, then creation date newest first with missing dates last, then
     * extraInt5 ascending.
     */
    private class CoachingItemComparator implements Comparator<TripleRowItem> {

        @Override
        public int compare(TripleRowItem item1, TripleRowItem item2) {
            int ret = item1.extraInt4 - item2.extraInt4;
            // This is a reference check: two null dates skip the block, while distinct Date
            // objects with the same time reach compareTo and still give 0.
            if (ret == 0 && item1.creationDate != item2.creationDate) {
                if (item1.creationDate == null) {
                    ret = 1;
                } else if (item2.creationDate == null) {
                    ret = -1;
                } else {
                    // Arguments are swapped so later dates sort first.
                    ret = item2.creationDate.compareTo(item1.creationDate);
                }
            }
            if (ret == 0) {
                // Tie-breaker on the rep ID from column 11.
                ret = item1.extraInt5 - item2.extraInt5;
            }
            return ret;
        }


    }

}
