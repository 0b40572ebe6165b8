/*
 * Lists the WPP definitions that apply to one customer and lets the user narrow them by a date
 * range, by stock period and by whether outdated entries are shown. Every filter change (date
 * pickers, stock checkbox, options menu, first onStart) runs a new GetListTask with three strings:
 * from, to and "true"/"false" for stock mode. The task queries WPP_DEF joined with WPP_ETAP in the
 * background, keeps rows allowed for this customer and rep, marks completed ones via
 * getCompletionDate, then swaps the result into the adapter on the UI thread. The host activity
 * must implement VisitListBlockInterface; when it reports a blocked list, a single message row is
 * shown instead and nothing is queried. getCompletionDate and isWppNotCompleted are static, so
 * other screens can call them without this fragment.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.TrippleRowAdapter;
import pl.sellero.sfa.adapters.row.TripleRowItem;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.fragments.wpp.WppFilterHelper;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.WppElementListScreen;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.system.VisitListBlockInterface;
import pl.sellero.sfa.system.WppColorSelector;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class WppListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Log tag passed to Bpower2Logs by every filter path.
     */
    private final static String TAG = WppListFragment.class.getSimpleName();
    /**
     * Backs the adapter and is indexed by onItemClick, so it is replaced together with the adapter
     * data in onPostExecute to keep list positions matching rows.
     */
    private List<TripleRowItem> wppList;
    /**
     * Set from the options menu; when true the query drops its upper date bound, so definitions
     * that have already ended are listed too.
     */
    private boolean showAll = false;
    /**
     * Cleared on the first onStart that loads data, so returning to the fragment does not reload
     * the list.
     */
    private boolean isFirstStart = true;
    /**
     * Stock mode chosen from the options menu; read by the date listeners and filterWppList, while
     * the checkbox listener uses its own checked state instead.
     */
    private boolean filterByStockingPeriod = false;
    /**
     * Column order matters because GetListTask reads columns by index 0 to 8. The string ends with
     * a space so a where clause can be appended directly. The join returns one row per matching
     * stage, and distinct collapses them so a definition appears once.
     */
    private static String selectPartQuery = "select distinct WPD_ENUM_KLI, WPD_ID_ZB_KLI, WPD_ENUM_REP, WPD_ID_ZB_REP, WPD_ID, WPD_NAZWA, WPD_DATA_OD, WPD_DATA_DO, WPD_ENUM_STATUS from WPP_DEF"
            + " join WPP_ETAP on WPT_ID_DEF = WPD_ID ";
    /**
     * Set in onAttach and cast to VisitListBlockInterface in several places, so a host that does
     * not implement it fails with a ClassCastException.
     */
    private Activity parentAct;
    /**
     * Cached so a later onCreateView returns the same view and skips all setup below, keeping
     * listeners and list contents.
     */
    private View fragmentView;
    private ListView listView;
    private TrippleRowAdapter adapter;
    private CheckBox filterByStock;

    private TextView filterDateFrom;
    private TextView filterDateTo;

    /**
     * Runs before onCreateView, which needs parentAct for the adapter and the block checks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentAct = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Setup happens once per fragment instance; see fragmentView.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.messages_list, container, false);
            listView = (ListView) fragmentView.findViewById(R.id.messagesListView);
            wppList = new ArrayList<TripleRowItem>();
            adapter = new TrippleRowAdapter(parentAct, wppList);

            // The shared messages_list layout holds a hidden filter panel that only this fragment
            // turns on.
            View addtionalFilterView = fragmentView.findViewById(R.id.no_list_no_split_filter);
            addtionalFilterView.setVisibility(View.VISIBLE);
            filterDateFrom = addtionalFilterView.findViewById(R.id.wpp_filter_date_from_picker);
            filterDateTo = addtionalFilterView.findViewById(R.id.wpp_filter_date_to_picker);
            filterByStock = addtionalFilterView.findViewById(R.id.wpp_filter_by_stock);

            WppFilterHelper wppFilterHelper = new WppFilterHelper(addtionalFilterView, getContext());
            // Parses both picker values as yyyy-MM-dd and runs a query only when to is not before
            // from; equal dates pass because compareTo returns 0, so a one-day range is queried,
            // while a reversed range leaves the current list in place.
            wppFilterHelper.setFromChangeListener((from, to) -> {
                Bpower2Logs.Companion.i(TAG,"filterDateFrom: " + from + " TO: " + to);
                SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd");
                Date dataOdDb = dateFormatDB.parse(from);
                Date dataDoDb = dateFormatDB.parse(to);
                final String byStock;
                if (filterByStockingPeriod) {
                    byStock = "true";
                } else {
                    byStock = "false";
                }
                if (dataDoDb.compareTo(dataOdDb) >= 0) {
                    new GetListTask().execute(from, to, byStock);
                }
            });
            // Same checks as the from listener, so either picker can trigger the reload.
            wppFilterHelper.setToChangeListener((from, to) -> {
                Bpower2Logs.Companion.i(TAG,"filterDateFrom: " + from + " TO: " + to);
                SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd");
                Date dataOdDb = dateFormatDB.parse(from);
                Date dataDoDb = dateFormatDB.parse(to);
                final String byStock;
                if (filterByStockingPeriod) {
                    byStock = "true";
                } else {
                    byStock = "false";
                }
                if (dataDoDb.compareTo(dataOdDb) >= 0) {
                    new GetListTask().execute(from, to, byStock);
                }
            });
            // Uses isChecked directly for stock mode; if a picker text cannot be parsed, it falls
            // back to querying today as both from and to.
            filterByStock.setOnCheckedChangeListener((CompoundButton view, boolean isChecked) -> {
                final String dataOd = filterDateFrom.getText().toString();
                final String dataDo = filterDateTo.getText().toString();
                Bpower2Logs.Companion.i(TAG,"filterDateFrom: " + dataOd + " TO: " + dataDo);
                SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date dateOdOk = dateFormatDB.parse(dataOd);
                    Date dateDoOk = dateFormatDB.parse(dataDo);
                    final String byStock;
                    if (isChecked) {
                        byStock = "true";
                    } else {
                        byStock = "false";
                    }
                    if (dateDoOk.compareTo(dateOdOk) >= 0) {
                        new GetListTask().execute(dataOd, dataDo, byStock);
                    }
                } catch (ParseException e) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String todayDate = dateFormat.format(new Date());
                    final String byStock;
                    if (isChecked) {
                        byStock = "true";
                    } else {
                        byStock = "false";
                    }
                    new GetListTask().execute(todayDate, todayDate, byStock);

                }
            });

            // When the host blocks the list or the customer is deleted, one row with itemId 0
            // holds the host's message, and no click listener is set, so tapping it does nothing.
            boolean showListForThisCustomer = ((VisitListBlockInterface) parentAct).isShowListForThisCustomer();
            boolean isDeleted = (((VisitListBlockInterface) parentAct).isBlockVisitForDeletedCustomers());
            if (!showListForThisCustomer || isDeleted) {
                TripleRowItem fistMessage = new TripleRowItem();
                fistMessage.firstRow = ((VisitListBlockInterface) parentAct).getBlockedMessage();
                fistMessage.itemId = 0;
                wppList.clear();
                wppList.add(fistMessage);
                // The blocked row gets its own plain styling instead of the WPP colors.
                adapter.setColorSelector(new WppDiabedColorSelector());
            } else {
                adapter.setColorSelector(new WppColorSelector());
                // the initial list is loaded in onStart
                listView.setOnItemClickListener(this);
            }

            listView.setAdapter(adapter);
            // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
            setHasOptionsMenu(true);
        }
        return fragmentView;
    }

    @Override
    public void onStart() {

        super.onStart();

        // Only CustomerCardScreen has this flag; other hosts skip it.
        if (parentAct instanceof CustomerCardScreen) {
            ((CustomerCardScreen) parentAct).setCheckWppCompletion(true);
        }

        boolean showListForThisCustomer = ((VisitListBlockInterface) parentAct).isShowListForThisCustomer();
        boolean isDeleted = (((VisitListBlockInterface) parentAct).isBlockVisitForDeletedCustomers());

        // Loads only on the first start and only for an unblocked list; later starts or blocked
        // lists just run the scheduled sync check, which a completed load also runs in
        // onPostExecute.
        if (isFirstStart && showListForThisCustomer && !isDeleted) {
            // do the DB query only during the first start
            isFirstStart = false;
            final String dataOd = filterDateFrom.getText().toString();
            final String dataDo = filterDateTo.getText().toString();
            Bpower2Logs.Companion.i(TAG,"filterDateFrom: " + dataOd + " TO: " + dataDo);
            SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dateOdOk = dateFormatDB.parse(dataOd);
                Date dateDoOk = dateFormatDB.parse(dataDo);
                final String byStock;
                // Here stock mode comes from the checkbox state, not from filterByStockingPeriod.
                if (filterByStock.isChecked()) {
                    byStock = "true";
                } else {
                    byStock = "false";
                }
                if (dateDoOk.compareTo(dateOdOk) >= 0) {
                    new GetListTask().execute(dataOd, dataDo, byStock);
                }
            } catch (ParseException e) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String todayDate = dateFormat.format(new Date());
                final String byStock;
                if (filterByStock.isChecked()) {
                    byStock = "true";
                } else {
                    byStock = "false";
                }
                new GetListTask().execute(todayDate, todayDate, byStock);

            }
        } else {
            SynchronizationSchedule.checkScheduledSync(parentAct);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wpp_list_menu, menu);
    }

    /**
     * Each pair shows only the item that switches to the opposite state, so the menu always offers
     * exactly one toggle per setting.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.wpp_hide_outdated).setVisible(showAll);
        menu.findItem(R.id.wpp_show_outdated).setVisible(!showAll);
        menu.findItem(R.id.wpp_filter_by_promo).setVisible(filterByStockingPeriod);
        menu.findItem(R.id.wpp_filter_by_stock).setVisible(!filterByStockingPeriod);
    }

    /**
     * Every handled item updates its flag and reloads with the current picker dates; result is
     * never changed, so this returns true for any item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final String dataOd = filterDateFrom.getText().toString();
        final String dataDo = filterDateTo.getText().toString();
        Bpower2Logs.Companion.i(TAG,"filterDateFrom: " + dataOd + " TO: " + dataDo);
        SimpleDateFormat dateFormatDB = new SimpleDateFormat("yyyy-MM-dd");
        switch (item.getItemId()) {
            case R.id.wpp_show_outdated:
                showAll = true;
                filterWppList(dataOd, dataDo, dateFormatDB);
                break;
            case R.id.wpp_hide_outdated:
                showAll = false;
                filterWppList(dataOd, dataDo, dateFormatDB);
                break;
            case R.id.wpp_filter_by_promo:
                filterByStockingPeriod = false;
                filterWppList(dataOd, dataDo, dateFormatDB);
                break;
            case R.id.wpp_filter_by_stock:
                filterByStockingPeriod = true;
                filterWppList(dataOd, dataDo, dateFormatDB);
                break;
        }
        return result;
    }

    /**
     * Same date validation and today fallback as the listeners, with stock mode taken from
     * filterByStockingPeriod, which the menu cases set just before calling this.
     */
    private void filterWppList(String dataOd, String dataDo, SimpleDateFormat dateFormatDB) {
        Bpower2Logs.Companion.i(TAG,"filterDateFrom: " + dataOd + " TO: " + dataDo);
        try {
            Date dateOdOk = dateFormatDB.parse(dataOd);
            Date dateDoOk = dateFormatDB.parse(dataDo);
            final String byStock;
            if (filterByStockingPeriod) {
                byStock = "true";
            } else {
                byStock = "false";
            }
            if (dateDoOk.compareTo(dateOdOk) >= 0) {
                new GetListTask().execute(dataOd, dataDo, byStock);
            }
        } catch (ParseException e) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String todayDate = dateFormat.format(new Date());
            final String byStock;
            if (filterByStockingPeriod) {
                byStock = "true";
            } else {
                byStock = "false";
            }
            new GetListTask().execute(todayDate, todayDate, byStock);

        }
    }

    /**
     * Returns true as soon as one definition that is visible today, ends today or later, is active
     * and has status 2, and is allowed for this customer and rep, has no completion date; an empty
     * result returns false.
     */
    public static boolean isWppNotCompleted(String customerId) {
        boolean result = false;
        SFARuntime runtime = SFARuntime.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = dateFormat.format(new Date());
        // Both placeholders get today: one is the view start bound, the other the end bound.
        Cursor cursor = runtime.getSfaDb().getReadableDatabase().rawQuery("select WPD_ENUM_KLI, WPD_ID_ZB_KLI, WPD_ENUM_REP, WPD_ID_ZB_REP, WPD_ID, WPD_NAZWA, WPD_DATA_OD, WPD_DATA_DO from WPP_DEF"
                + " where WPD_WIDOK_OD <= ? and WPD_DATA_DO >= ? and WPD_AKTYW = 1 and WPD_ENUM_STATUS = 2"
                + " order by WPD_DATA_OD desc, WPD_NAZWA", new String[]{todayDate, todayDate});

        // Stops reading rows once a match sets result, so later rows are never checked.
        while (result == false && cursor.moveToNext()) {
            if (GroupMembershipUtils.checkAllowedCustomers(customerId, cursor.getInt(0), cursor.getString(1))
                    && GroupMembershipUtils.checkAllowedRep(cursor.getInt(2), cursor.getString(3))) {
                // Column 4 is WPD_ID in this select order.
                String dataWypeniniaDB = getCompletionDate(cursor.getString(4), customerId);
                if (dataWypeniniaDB == null) {
                    result = true;
                }
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Opens the element list for the tapped definition; needs fragment arguments holding
     * customer_id, and marks the definition outdated when the row is not active.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(parentAct, WppElementListScreen.class);
        intent.putExtra("wpp_list_fragment_wpp_id", "" + wppList.get(position).itemId);
        intent.putExtra("customer_id", getArguments().getString("customer_id"));
        intent.putExtra("wpp_list_fragment_wpp_def_outdated", !wppList.get(position).isActive);
        startActivity(intent);
    }

    /**
     * A new instance is made for each run because an AsyncTask can execute only once.
     */
    private class GetListTask extends AsyncTask<String, Void, Void> {

        private ProgressDialog dialog;
        private List<TripleRowItem> tempList;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the query and is dismissed in onPostExecute.
            dialog = ProgressDialog.show(getActivity(), "", getString(R.string.message_please_wait));
        }

        @Override
        protected Void doInBackground(String... parms) {

            SFARuntime runtime = SFARuntime.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String todayDate = dateFormat.format(new Date());
            String dataOd = null;
            String dataDo = null;
            String byStock = "false";

            // Without exactly three arguments it queries today only, in non-stock mode.
            if (parms == null || parms.length != 3) {
                dataOd = todayDate;
                dataDo = todayDate;
            } else {
                dataOd = parms[0];
                dataDo = parms[1];
                byStock = parms[2];
            }

            String query = "";
            String[] params = null;

            // Only the exact string "false" selects definition dates; any other value selects
            // stock mode.
            if (byStock.equals("false")) {
                // With showAll set, the open-ended branch below drops the upper date bound, as
                // in stock mode.
                if (!showAll) {
                    // Keeps definitions whose period overlaps the chosen range: it starts on or
                    // before to and ends on or after from, which is why params lists dataDo before
                    // dataOd to match the placeholder order.
                    query = "where WPT_SLO_TYP = 11014 and WPD_AKTYW = 1 ";
                    query+= "and WPD_DATA_OD <= ? and WPD_DATA_DO >= ? ";
                    params = new String[]{dataDo, dataOd};
                } else {
                    // Only the start bound is kept, so any definition that started by the end of
                    // the range matches, ended or not.
                    query = "where WPT_SLO_TYP = 11014 and WPD_AKTYW = 1 ";
                    query+= "and WPD_DATA_OD <= ? ";
                    params = new String[]{dataDo};
                }
            } else { // by stock
                // Stock mode applies the same overlap test to the stage dates of the joined
                // WPP_ETAP rows.
                if (!showAll) {
                    query = "where WPT_SLO_TYP = 11014 and WPD_AKTYW = 1 ";
                    query+= "and WPT_DATA_OD <= ? and WPT_DATA_DO >= ? ";
                    params = new String[]{dataDo, dataOd};
                } else {
                    // With showAll in stock mode, only the stage view start is bounded by the
                    // range end.
                    query = "where WPT_SLO_TYP = 11014 and WPD_AKTYW = 1 ";
                    query+= "and WPT_WIDOK_OD <= ? ";
                    params = new String[]{dataDo};
                }
            }

            // Newest start first, then by name within the same start date.
            query += "order by WPD_DATA_OD desc, WPD_NAZWA";
            // selectPartQuery ends with a space and the join, so the where clause attaches
            // directly.
            query = selectPartQuery + query;
            Cursor cursor = runtime.getSfaDb().getReadableDatabase().rawQuery(query, params);

            tempList = new ArrayList<TripleRowItem>();
            String customerId = getArguments().getString("customer_id");

            while (cursor.moveToNext()) {
                // Column 0 and 1 feed the customer check and columns 2 and 3 the rep check; rows
                // failing either are skipped.
                if (GroupMembershipUtils.checkAllowedCustomers(getArguments().getString("customer_id"), cursor.getInt(0), cursor.getString(1))
                        && GroupMembershipUtils.checkAllowedRep(cursor.getInt(2), cursor.getString(3))) {
                    TripleRowItem item = new TripleRowItem();
                    item.firstRow = cursor.getString(5);
                    item.itemId = cursor.getInt(4);
                    // The second line shows start and end dates as "start - end".
                    item.secondRow = cursor.getString(6) + " - " + cursor.getString(7);
                    // todayDate is yyyy-MM-dd, which sorts in date order as text; a definition
                    // ending today counts as active since equal strings give 0.
                    item.isActive = (todayDate.compareTo(cursor.getString(7)) <= 0);

                    // A non-null completion date shows the check mark and is appended in
                    // parentheses after the dates.
                    String dataWypeniniaDB = getCompletionDate("" + item.itemId, customerId);
                    if (dataWypeniniaDB != null) {
                        item.showCheckMarkView = true;
                        item.secondRow += " (" + dataWypeniniaDB + ")";
                    }

                    // Column 8 is WPD_ENUM_STATUS; extraBoolean1 is true only for status 2, the
                    // same status isWppNotCompleted counts.
                    item.extraBoolean1 = (cursor.getInt(8) == 2);
                    System.err.println("mandatory " + cursor.getInt(8) + " " + item.extraBoolean1);

                    tempList.add(item);
                }
            }
            cursor.close();

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground returns.
         */
        @Override
        protected void onPostExecute(Void result) {
            // If the activity is finishing, this closes the dialog and returns without touching
            // the adapter.
            if (parentAct == null || parentAct.isFinishing()) {
                // If the activity is finishing, the dialog is closed only while the activity is
                // not yet destroyed, and the result is dropped.
                if (dialog != null && parentAct != null && !parentAct.isDestroyed())
                    dialog.dismiss();
                return;
            }
            if (dialog != null)
                dialog.dismiss();

            // The new list replaces the field so onItemClick indexes the same rows the adapter
            // draws.
            wppList = tempList;
            adapter.setData(wppList);
            adapter.notifyDataSetChanged();
            // The sync check runs after each completed load, which covers the first start skipped
            // in onStart.
            SynchronizationSchedule.checkScheduledSync(parentAct);

        }
    }

    /**
     * Returns the latest filling date among this definition's stages active today, or null when
     * any such stage has no filling date or there are no such stages; for example, stages filled
     * on two different days return the later day, while one unfilled stage makes the result null.
     */
    public static String getCompletionDate(String wpp_def_id, String customerId) {
        List<String> lista = new ArrayList<String>();
        SFARuntime runtime = SFARuntime.getInstance();
        boolean hasEtaps = true;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = dateFormat.format(new Date());

        Cursor cursor = runtime.getSfaDb().getReadableDatabase().rawQuery("select WPT_ID"
                + " from WPP_ETAP"
                + " where WPT_ID_DEF = ? and WPT_DATA_OD <= ? and WPT_DATA_DO >= ? and WPT_AKTYW = 1 ", new String[]{wpp_def_id,
                todayDate, todayDate});

        // The first stage without a filling date stops the scan, since the definition cannot count
        // as completed.
        while (hasEtaps && cursor.moveToNext()) {
            String data = WppElementsListFragment.getFillingDate(cursor.getString(0), customerId);
            if (data != null) {
                lista.add(data);
            } else {
                hasEtaps = false;
            }
        }

        cursor.close();

        String dataWypenienia = null;
        // An empty list also gives null, so a definition with no stage active today never shows as
        // completed.
        if (hasEtaps && lista.size() > 0) {
            // After sorting, the last entry is the greatest string, which is the latest date for
            // yyyy-MM-dd values.
            Collections.sort(lista);
            dataWypenienia = lista.get(lista.size() - 1);
        }
        return dataWypenienia;
    }

    /**
     * Styles the single blocked message row with a normal typeface and a 50 pixel left indent.
     */
    private class WppDiabedColorSelector implements TrippleRowAdapter.ColorSelector {

        @Override
        public void setRowColor(TripleRowItem data, TrippleRowAdapter.RowHolder holder, final View row) {
            holder.row1.setTypeface(null, Typeface.NORMAL);
            holder.row1.setPadding(50, 0, 0, 0);
            // Only pressed and focused states get a white background; in other states no drawable
            // matches, so the drawable draws nothing.
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(Color.WHITE));
            drawable.addState(new int[]{android.R.attr.state_focused},
                    new ColorDrawable(Color.WHITE));
            row.setBackgroundDrawable(drawable);
        }
    }
}
