/*
 * Lists products that have active WPP definitions as rows in a RecyclerView, loading them from the
 * local SFA database on a background task. The view is inflated once and then cached. Its date
 * pickers, stock checkbox and options menu each start a GetDetailsTask with the current from/to
 * dates and a flag that chooses between definition dates and stage dates. The task runs the query,
 * filters rows by customer and representative group membership, merges adjacent rows of the same
 * product into one item and hands the list to the adapter on the UI thread. Tapping a row opens
 * WppListScreen with the product id and the current filter values.
 */
package pl.sellero.sfa.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.MultilineRecyclerAdapter;
import pl.sellero.sfa.adapters.fontsetters.BoldHeaderSmall;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.fragments.wpp.WppFilterHelper;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.WppListScreen;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.system.VisitListBlockInterface;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class WppItemsListFragment extends BaseSupportFragment {
    public static final String TAG = "WppItemsListFragment";
    /**
     * Extra key under which the tapped product's TO3_ID is passed to WppListScreen.
     */
    public static final String WPP_PRODUCT_ID = "pl_sellero_sfa_wpp_product_id";
    /**
     * Base query without a where clause, which doInBackground appends. Rows are read by index, so
     * the column order matters: 0-1 customer restriction, 2-3 representative restriction, 4-5 name
     * and description, 6 product id, 7 definition end date, 8 status.
     */
    public static final String skuQuery = "select " +
            "WPD_ENUM_KLI, WPD_ID_ZB_KLI, " +
            "WPD_ENUM_REP, WPD_ID_ZB_REP, TO3_NAZWA, TO3_OPIS, TO3_ID, WPD_DATA_DO, WPD_ENUM_STATUS from TOWAR3 " +
            "join WPP_PRZEDMIOT on TO3_ID = WPZ_ID_OBIEKT " +
            "join WPP_DEF on WPD_ID = WPZ_ID_DEF " +
            "join WPP_ETAP on WPT_ID_DEF = WPD_ID ";

    private RecyclerView         recyclerView;
    private MultilineRecyclerAdapter adapter;
    private ProgressDialog       progressDialog;
    private View fragmentView;

    private TextView filterDateFrom, filterDateTo;
    private CheckBox filterByStock;
    /**
     * Set from the options menu. When true, the queries drop the end-date condition (WPD_DATA_DO
     * >= from), or use WPT_WIDOK_OD for stage dates, so definitions that already ended are still
     * listed.
     */
    private boolean showAll = false;
    /**
     * True when the host activity blocks the list. In that case no data is loaded and the rows are
     * not clickable.
     */
    private boolean blockList = false;
    /**
     * Makes onStart load data only on the first start, so returning to the fragment keeps the last
     * filtered list.
     */
    boolean firstStart = true;
    /**
     * Chooses stage dates (true) over definition dates (false) in the query. It reaches the task
     * as the string third parameter.
     */
    private boolean filterByStockingPeriod = false;

    // VIEW
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built only once and reused on later onCreateView calls, so listeners and
        // adapter data survive view re-creation for as long as the fragment instance lives.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.multiline_list_layout, container, false);
            recyclerView = fragmentView.findViewById(R.id.multiline_list);

            adapter = new MultilineRecyclerAdapter(2);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            adapter.setFontAppearanceSetter(new BoldHeaderSmall());

            View visits_filter = fragmentView.findViewById(R.id.no_split_filter);
            visits_filter.setVisibility(View.VISIBLE);

            filterDateFrom = (TextView) visits_filter.findViewById(R.id.wpp_filter_date_from_picker);
            filterDateTo = (TextView) visits_filter.findViewById(R.id.wpp_filter_date_to_picker);
            filterByStock = (CheckBox) visits_filter.findViewById(R.id.wpp_filter_by_stock);

            WppFilterHelper filterHelper = new WppFilterHelper(visits_filter, getContext());
            // Reloads only when the range is valid, meaning the end is not before the start; equal
            // dates count as valid. The stock flag comes from the menu field, not from the
            // checkbox.
            filterHelper.setFromChangeListener((from, to) -> {
                Bpower2Logs.Companion.i(TAG, "filterDateFrom: " + from + " TO: " + to);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date_from = sdf.parse(from);
                Date date_to = sdf.parse(to);
                String stockFilter = filterByStockingPeriod ? "true" : "false";
                if (date_to.compareTo(date_from) >= 0) {
                    new GetDetailsTask().execute(from, to, stockFilter);
                }
            });

            filterHelper.setToChangeListener((from, to) -> {
                Bpower2Logs.Companion.i(TAG, "filterDateFrom: " + from + " TO: " + to);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date date_from = sdf.parse(from);
                Date date_to = sdf.parse(to);
                String stockFilter = filterByStockingPeriod ? "true" : "false";
                if (date_to.compareTo(date_from) >= 0) {
                    new GetDetailsTask().execute(from, to, stockFilter);
                }
            });

            // Unlike the date listeners, this passes the checkbox state itself as the flag and
            // leaves filterByStockingPeriod unchanged. If either date text fails to parse, both
            // dates fall back to today and the list is still reloaded.
            filterByStock.setOnCheckedChangeListener((buttonView, isChecked) -> {
                String from = filterDateFrom.getText().toString();
                String to = filterDateTo.getText().toString();
                Bpower2Logs.Companion.i(TAG, "filterDateFrom: " + from + " TO: " + to);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date_from = sdf.parse(from);
                    Date date_to = sdf.parse(to);
                    if (date_to.compareTo(date_from) >= 0) {
                        new GetDetailsTask().execute(from, to, isChecked ? "true" : "false");
                    }
                } catch (ParseException e) {
                    from = to = sdf.format(new Date());
                    new GetDetailsTask().execute(from, to, isChecked ? "true" : "false");
                }
            });

            // The host can block the list when it hides the list for this customer or blocks
            // inactive customers. Then the adapter shows one unclickable row with the block
            // message instead of data. Hosts that are not a VisitListBlockInterface get clickable
            // rows.
            if (getActivity() instanceof VisitListBlockInterface) {
                boolean showForThisClient = ((VisitListBlockInterface) getActivity()).isShowListForThisCustomer();
                boolean blockForInactive = ((VisitListBlockInterface) getActivity()).isBlockVisitForDeletedCustomers();
                if (showForThisClient && !blockForInactive) {
                    adapter.setOnRowClickListener(new OnRowClickListener());
                } else {
                    blockList = true;
                    MultilineRowItem item = new MultilineRowItem();
                    item.rowTexts.add(((VisitListBlockInterface) getActivity()).getBlockedMessage());
                    item.itemId = 0;
                    List<MultilineRowItem> data = new ArrayList<MultilineRowItem>();
                    data.add(item);
                    adapter.setData(data);
                }
            }

            recyclerView.setAdapter(adapter);
            // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
            // fragment.
            setHasOptionsMenu(true);
        }
        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells the customer card screen to check WPP completion each time this fragment starts.
        if (getActivity() instanceof CustomerCardScreen) {
            ((CustomerCardScreen)getActivity()).setCheckWppCompletion(true);
        }
        if (!blockList){
            if (firstStart) {
                firstStart = false;
                // Called with no parameters, so doInBackground uses today for both bounds and
                // filters on definition dates.
                new GetDetailsTask().execute();
            }
        } else {
            // When blocked, only the sync check runs, the same check that otherwise follows a
            // completed load.
            SynchronizationSchedule.checkScheduledSync(getActivity());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wpp_list_menu, menu);
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each pair shows only the item that switches to the opposite state, so the menu works as
        // two toggles.
        menu.findItem(R.id.wpp_hide_outdated).setVisible(showAll);
        menu.findItem(R.id.wpp_show_outdated).setVisible(!showAll);
        menu.findItem(R.id.wpp_filter_by_promo).setVisible(filterByStockingPeriod);
        menu.findItem(R.id.wpp_filter_by_stock).setVisible(!filterByStockingPeriod);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each of the four actions rereads the current picker texts, flips one flag and reloads
        // through filterWppList. The method returns true even for items it does not handle.
        String from = filterDateFrom.getText().toString();
        String to = filterDateTo.getText().toString();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            switch (item.getItemId()) {
                case R.id.wpp_hide_outdated:
                    showAll = false;
                    filterWppList(from, to, sdf);
                    break;
                case R.id.wpp_show_outdated:
                    showAll = true;
                    filterWppList(from, to, sdf);
                    break;
                case R.id.wpp_filter_by_stock:
                    filterByStockingPeriod = true;
                    filterWppList(from, to, sdf);
                    break;
                case R.id.wpp_filter_by_promo:
                    filterByStockingPeriod = false;
                    filterWppList(from, to, sdf);
                    break;
                default:
                    break;
            }
        return true;
    }

    private class OnRowClickListener implements View.OnClickListener {
        public void onClick(View view) {
            // Maps the clicked view back to its adapter position to find the product id.
            MultilineRowItem item = adapter.getItem(recyclerView.getChildAdapterPosition(view));
            Intent intent = new Intent(getActivity(), WppListScreen.class);
            // Writes into the fragment's own arguments bundle and forwards it, so the customer
            // data already stored there travels together with the filter values. The arguments
            // must be non-null here.
            Bundle bundle = getArguments();
            bundle.putInt(WPP_PRODUCT_ID, item.itemId);
            bundle.putString("WPP_FILTER_DATE_FROM", filterDateFrom.getText().toString());
            bundle.putString("WPP_FILTER_DATE_TO", filterDateTo.getText().toString());
            bundle.putBoolean("WPP_FILTER_BY_STOCK", filterByStockingPeriod);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    }

    /**
     * Runs the query off the UI thread. onPreExecute and onPostExecute run on the UI thread and
     * show the dialog or replace the list.
     */
    private class GetDetailsTask extends AsyncTask<String, Void, Void> {
        private List<MultilineRowItem> tempList;

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected Void doInBackground(String... params) {

            Cursor cursor;
            String sDate = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
            String from = sDate;
            String to   = sDate;
            String showOutdated = "false";
            String whereClause = "";
            // A call without exactly three parameters, such as the one from onStart, keeps today
            // for both bounds and the "false" flag.
            if (params != null && params.length == 3) {
                from = params[0];
                to = params[1];
                showOutdated = params[2];
            }

            // showOutdated actually carries the stock flag. "false" filters on the definition
            // dates WPD_DATA_OD and WPD_DATA_DO, while any other value filters on the stage dates
            // WPT_DATA_OD and WPT_DATA_DO, or on WPT_WIDOK_OD. With both bounds, a period matches
            // when it overlaps the range: start <= to and end >= from.
            if (showOutdated.equals("false")) {
                // A request with all items shown drops the upper date bound
                if (!showAll) {
                    whereClause = "where WPZ_ENUM_OBIEKT = 1 and WPD_AKTYW = 1 and WPT_SLO_TYP = 11014 and WPD_DATA_OD <= ? and WPD_DATA_DO >= ? ";
                    cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                            skuQuery + whereClause + "order by TO3_NAZWA, TO3_OPIS ", new String[]{to, from});
                } else {
                    whereClause = "where WPZ_ENUM_OBIEKT = 1 and WPD_AKTYW = 1 and WPT_SLO_TYP = 11014 and WPD_DATA_OD <= ? ";
                    cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                            skuQuery + whereClause + "order by TO3_NAZWA, TO3_OPIS ", new String[]{to});
                }
            }
            else {
                if (!showAll) {
                    whereClause = "where WPZ_ENUM_OBIEKT = 1 and WPD_AKTYW = 1 and WPT_SLO_TYP = 11014 and WPT_DATA_OD <= ? and WPT_DATA_DO >= ? ";
                    cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                            skuQuery + whereClause + "order by TO3_NAZWA, TO3_OPIS ", new String[]{to, from});
                } else {
                    whereClause = "where WPZ_ENUM_OBIEKT = 1 and WPD_AKTYW = 1 and WPT_SLO_TYP = 11014 and WPT_WIDOK_OD <= ? ";
                    cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                            skuQuery + whereClause + "order by TO3_NAZWA, TO3_OPIS ", new String[]{to});
                }
            }
            tempList = new ArrayList<MultilineRowItem>();
            MultilineRowItem item = new MultilineRowItem();
            int currentType = 0;
            // Rows come sorted by name and description, so rows of the same product are usually
            // adjacent. For example, product ids 5, 5, 7 yield two items, and the first item is
            // built from the first row with id 5.
            while (cursor.moveToNext()) {
                // Rows that fail the customer or representative group check are skipped before
                // grouping, so they never create an item or change isActive.
                String customer = getArguments().getString("customer_id");
                if (!GroupMembershipUtils.checkAllowedCustomers(customer, cursor.getInt(0), cursor.getString(1))) {
                    continue;
                }
                if (!GroupMembershipUtils.checkAllowedRep((cursor.getInt(2)), cursor.getString(3))) {
                    continue;
                }

                if (currentType != cursor.getInt(6)) {
                    item = new MultilineRowItem();
                    item.rowTexts.add(cursor.getString(4));
                    item.rowTexts.add(cursor.getString(5));
                    item.itemId = cursor.getInt(6);
                    item.type = getType(cursor.getString(8));
                    currentType = cursor.getInt(6);

                    // Dates are yyyy-MM-dd strings, so comparing the strings orders them like
                    // dates. The item is active when its end date is today or later.
                    item.isActive = sDate.compareTo(cursor.getString(7)) <= 0;
                    tempList.add(item);
                } else {
                    // A product becomes active as soon as any of its adjacent rows ends today or
                    // later. Later rows can only switch it on, never off.
                    if (!item.isActive) {
                        item.isActive = sDate.compareTo(cursor.getString(7)) <= 0;
                    }
                }
            }
            // The list is built in the task field and only reaches the adapter in onPostExecute on
            // the UI thread.
            cursor.close();
            return null;
        }
        private MultilineRowItem.Type getType(String type) {
            return MultilineRowItem.getType(type);
        }

        /**
         * Replaces the whole adapter data, including any block message row, then hides the dialog
         * and checks the sync schedule.
         */
        protected void onPostExecute(Void result) {
            adapter.setData(tempList);
            dismissProgress();
            SynchronizationSchedule.checkScheduledSync(getActivity());
        }
    }

    /**
     * Clearing the field makes repeated calls harmless, for example onPostExecute followed by
     * onDestroyView.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the dialog from outliving the view when the task has not finished yet.
        dismissProgress();
    }

    private void showProgress() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.message_please_wait));
    }

    /**
     * Shared reload path for the menu. It keeps the same valid-range rule as the date listeners
     * and uses today for both dates when either text cannot be parsed.
     */
    private void filterWppList(String from, String to, SimpleDateFormat sdf) {
        Bpower2Logs.Companion.i(TAG, "filterDateFrom: " + from + " TO: " + to);
        try {
            Date date_from = sdf.parse(from);
            Date date_to = sdf.parse(to);
            if (date_to.compareTo(date_from) >= 0) {
                new GetDetailsTask().execute(from, to, filterByStockingPeriod ? "true" : "false");
            }
        } catch (ParseException e) {
            from = to = sdf.format(new Date());
            new GetDetailsTask().execute(from, to, filterByStockingPeriod ? "true" : "false");
        }
    }
}
