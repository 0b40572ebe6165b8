/*
 * Shows a customer's WPP items in a split screen: a RecyclerView list on top and, below a
 * draggable divider managed by SliderHelper, a preview area that hosts a WppListScreenFragment for
 * the tapped row. Data comes either from WppItemListSingleton, narrowed by a radio group and a
 * per-product priority filter into WppItemRecyclerAdapter, or from WppDetailsAsyncTask into
 * MultilineRecyclerAdapter; the newWppList flag picks the path, the visible controls and the
 * adapter. onCreateView builds and caches the view and wires the filters, onStart triggers the
 * first load, and date-picker and menu filter changes reload the list, drop the preview found by
 * REMOVABLE_FRAGMENT_TAG and reset the divider. Each load opens a progress dialog that its data
 * callback closes.
 */
package pl.sellero.sfa.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import pl.sellero.sfa.R;
import pl.sellero.sfa.adapters.MultilineRecyclerAdapter;
import pl.sellero.sfa.adapters.WppItemRecyclerAdapter;
import pl.sellero.sfa.adapters.WppItemTextColorSetter;
import pl.sellero.sfa.adapters.fontsetters.BoldHeaderSmall;
import pl.sellero.sfa.adapters.row.ItemPriority;
import pl.sellero.sfa.adapters.row.MultilineRowItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.wpp.WppDetailsAsyncTask;
import pl.sellero.sfa.data.wpp.WppItem;
import pl.sellero.sfa.fragments.wpp.SliderHelper;
import pl.sellero.sfa.fragments.wpp.WppColors;
import pl.sellero.sfa.fragments.wpp.WppFilterHelper;
import pl.sellero.sfa.functions.WppGroupDialogPreparer;
import pl.sellero.sfa.functions.WppItemListSingleton;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.system.VisitListBlockInterface;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Filter flags, the cached view and the last selection are kept in fields, so they persist when
 * onCreateView runs again for the same instance.
 */
public class WppItemsSplitListFragment extends BaseSupportFragment {

    private static final String FOCUS_TYPE = "11003";
    private static final String WPP_TYPE = "11002";

    public static final String WPP_PRODUCT_ID = "pl_sellero_sfa_wpp_product_id";
    public static final String REMOVABLE_FRAGMENT_TAG = "RemovableFragment";
    public static final String GROUP_ENUM_TYPE = "2";
    public static final String TAG = "WppItemsSplitListFragment";

    /**
     * Joins products to their WPP subject, definition and stage with no WHERE clause; the trailing
     * space lets a caller append one directly.
     */
    public static final String skuQuery = "select WPD_ENUM_KLI, WPD_ID_ZB_KLI, WPD_ENUM_REP, "
            + "WPD_ID_ZB_REP, TO3_NAZWA, TO3_OPIS, TO3_ID, WPD_DATA_DO, WPD_ENUM_STATUS from TOWAR3 "
            + "join WPP_PRZEDMIOT on TO3_ID = WPZ_ID_OBIEKT "
            + "join WPP_DEF on WPD_ID = WPZ_ID_DEF "
            + "join WPP_ETAP on WPT_ID_DEF = WPD_ID ";

    /**
     * Object kind 1 joins a product and 2 joins a product group, and coalesce lets whichever
     * matched fill the name, description and id columns; promo falls back to an empty string when
     * the stage field row is absent. It already ends in a WHERE clause with a trailing space, so
     * appended conditions must start with "and".
     */
    public static final String skuQueryGrouped = "select WPD_ENUM_KLI, WPD_ID_ZB_KLI, WPD_ENUM_REP, "
            + "WPD_ID_ZB_REP, coalesce(TO3_NAZWA, GT3_NAZWA) as nazwa, coalesce(TO3_OPIS, GT3_OPIS) as opis, "
            + "coalesce(TO3_ID, GT3_ID) as itemId, WPD_DATA_DO, WPD_ENUM_STATUS, "
            + "coalesce(WEP_TEKST1, '') as promo, WPZ_ENUM_OBIEKT as obiekt_typ from WPP_PRZEDMIOT "
            + "join WPP_DEF on WPD_ID = WPZ_ID_DEF "
            + "join WPP_ETAP on WPT_ID_DEF = WPD_ID "
            + "left outer join TOWAR3 on WPZ_ENUM_OBIEKT = 1 and TO3_ID = WPZ_ID_OBIEKT "
            + "left outer join GRUPA_T3 on WPZ_ENUM_OBIEKT = 2 and GT3_ID = WPZ_ID_OBIEKT "
            + "left outer join WPP_ETAP_POLE on WEP_ID_ETAP = WPT_ID and WEP_NR = 38700264 "
            + "where WPD_AKTYW = 1 and WPT_SLO_TYP = 11014 ";


    /**
     * Built once and returned again by later onCreateView calls, which is why the listeners are
     * wired only inside the null check.
     */
    private View fragmentView;
    private RecyclerView recyclerView;
    private ImageButton switchPreview;
    private MultilineRecyclerAdapter adapter;
    private WppItemRecyclerAdapter newWppAdapter;
    private SliderHelper sliderHelper;
    private ProgressDialog progressDialog;
    private TextView tvTitle;
    private Button btnClose;
    private TextView filterDateFrom;
    private TextView filterDateTo;
    private CheckBox filterByStock;
    /**
     * currentItem is the row shown in the preview and previousItem the row whose highlight must be
     * cleared when another row is tapped.
     */
    private MultilineRowItem currentItem;
    private Dialog dialog;
    /**
     * Sent to WppDetailsAsyncTask and the preview fragment; onPrepareOptionsMenu uses it to offer
     * whichever of show/hide outdated flips it.
     */
    private boolean showAll = false;
    /**
     * Set when the hosting activity blocks the list for this customer; onStart then skips loading
     * and only checks scheduled sync.
     */
    private boolean blockList = false;
    /**
     * Makes onStart load data only on the first start, so returning to the fragment keeps the
     * loaded list.
     */
    private boolean firstStart = true;
    private MultilineRowItem previousItem = null;
    /**
     * Chosen through the menu and passed to loads and to the preview; the stock checkbox sends its
     * own checked state instead of this flag.
     */
    private boolean filterByStockingPeriod = false;
    /**
     * Starts true; decides between the singleton/radio-group list and the date-filtered task list,
     * including which controls are visible.
     */
    private boolean newWppList = true;
    /**
     * Last list delivered by WppItemListSingleton; the radio group filters this copy instead of
     * fetching again, so it must be loaded before those filters are used.
     */
    private List<WppItem> wppItemList;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (fragmentView == null) {

            fragmentView = inflater.inflate(R.layout.wpp_splited_screen, container, false);
            recyclerView = fragmentView.findViewById(R.id.top_list);
            switchPreview = fragmentView.findViewById(R.id.preview_switch);
            // The preview toggle, date filter and divider line appear only in the task-based mode,
            // while initRadioGroup shows the radio group only in the new mode.
            switchPreview.setVisibility(!newWppList ? View.VISIBLE : View.GONE);
            ConstraintLayout mainVerticalLayout = fragmentView.findViewById(R.id.cl_parent);

            // The divider drags between top_list and bottom_preview inside cl_parent; the same
            // SliderHelper is later the touch listener of switchPreview.
            SliderHelper.SliderViews sliderViews = new SliderHelper.SliderViews(mainVerticalLayout);

            sliderViews.setBottomId(R.id.bottom_preview);
            sliderViews.setTopId(R.id.top_list);

            sliderHelper = new SliderHelper(sliderViews);

            View filterView = fragmentView.findViewById(R.id.split_filter);
            filterView.setVisibility(newWppList ? View.GONE : View.VISIBLE);

            LinearLayout horizontalLine = fragmentView.findViewById(R.id.horizontal_line);
            horizontalLine.setVisibility(newWppList ? View.GONE : View.VISIBLE);
            // Must run after fragmentView is inflated because it looks its buttons up there.
            initRadioGroup();

            filterDateFrom = filterView.findViewById(R.id.wpp_filter_date_from_picker);
            filterDateTo = filterView.findViewById(R.id.wpp_filter_date_to_picker);
            filterByStock = filterView.findViewById(R.id.wpp_filter_by_stock);

            WppFilterHelper filterHelper = new WppFilterHelper(filterView, getContext());

            // Both dates are parsed as yyyy-MM-dd and the list reloads only when To is not earlier
            // than From; for equal dates compareTo returns 0 and the reload runs. The preview is
            // removed and the divider reset in every case.
            filterHelper.setFromChangeListener((from, to) -> {

                Bpower2Logs.Companion.i(TAG, "filterDateFrom: " + from + " TO: " + to);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date fromDate = sdf.parse(from);
                Date toDate = sdf.parse(to);
                if (toDate.compareTo(fromDate) >= 0) {
                    executeWppDetailsAsyncTask(from, to, filterByStockingPeriod);
                }

                // The preview showed a row from the previous result, so it is removed;
                // commitAllowingStateLoss lets this run even after state has been saved.
                Fragment oldFragment =
                        getChildFragmentManager().findFragmentByTag(REMOVABLE_FRAGMENT_TAG);

                if (oldFragment != null) {
                    getChildFragmentManager().beginTransaction().remove(oldFragment).commitAllowingStateLoss();
                }
                sliderHelper.resetToInitRatio();
                sliderHelper.applyChanges();
            });

            // Same steps as the From listener, run when the To date changes.
            filterHelper.setToChangeListener((from, to) -> {

                Bpower2Logs.Companion.i(TAG, "filterDateFrom: " + from + " TO: " + to);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date fromDate = sdf.parse(from);
                Date toDate = sdf.parse(to);
                if (toDate.compareTo(fromDate) >= 0) {
                    executeWppDetailsAsyncTask(from, to, filterByStockingPeriod);
                }

                Fragment oldFragment =
                        getChildFragmentManager().findFragmentByTag(REMOVABLE_FRAGMENT_TAG);

                if (oldFragment != null) {
                    getChildFragmentManager().beginTransaction().remove(oldFragment).commitAllowingStateLoss();
                }
                sliderHelper.resetToInitRatio();
                sliderHelper.applyChanges();

            });

            // Unlike the picker listeners this catches ParseException and then loads only today
            // (From and To both today), and it leaves the preview in place.
            filterByStock.setOnCheckedChangeListener((buttonView, isChecked) -> {

                String from = filterDateFrom.getText().toString();
                String to = filterDateTo.getText().toString();

                Bpower2Logs.Companion.i(TAG, "filterDateFrom: " + from + " TO: " + to);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    Date fromDate = sdf.parse(from);
                    Date toDate = sdf.parse(to);
                    if (toDate.compareTo(fromDate) >= 0) {
                        executeWppDetailsAsyncTask(from, to, isChecked);
                    }
                } catch (ParseException pe) {
                    String date = sdf.format(new Date());
                    executeWppDetailsAsyncTask(date, date, isChecked);
                }

            });

            switchPreview.setOnTouchListener(sliderHelper);
            adapter = new MultilineRecyclerAdapter(2);
            newWppAdapter = new WppItemRecyclerAdapter(getContext());

            // Both adapters share this one RecyclerView; only the one chosen at the end of this
            // block is attached.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            adapter.setFontAppearanceSetter(new BoldHeaderSmall());

            // When the activity does not implement VisitListBlockInterface neither branch runs: no
            // row listeners are attached and blockList stays false.
            if (getActivity() instanceof VisitListBlockInterface) {

                final boolean showListForThisCustomer =
                        ((VisitListBlockInterface) getActivity()).isShowListForThisCustomer();

                final boolean blockVisitForDeletedCustomer =
                        ((VisitListBlockInterface) getActivity()).isBlockVisitForDeletedCustomers();


                if (showListForThisCustomer && !blockVisitForDeletedCustomer) {
                    adapter.setColorSelector(new WppItemTextColorSetter());
                    adapter.setOnRowClickListener(new OnRowClickListener());
                    adapter.setOnLongClickListener(new OnRowLongPressListener());
                } else {
                    // The task adapter receives a single header row holding the blocked message,
                    // and no click listeners, so nothing can be opened.
                    blockList = true;

                    MultilineRowItem mainHeaderItem = new MultilineRowItem();
                    mainHeaderItem.rowTexts.add(
                            ((VisitListBlockInterface) getActivity()).getBlockedMessage()
                    );

                    mainHeaderItem.itemId = 0;
                    List<MultilineRowItem> items = new ArrayList<>();
                    items.add(mainHeaderItem);
                    adapter.setData(items);
                }
            }

            // setHasOptionsMenu makes the fragment receive the onCreateOptionsMenu,
            // onPrepareOptionsMenu and onOptionsItemSelected calls below.
            recyclerView.setAdapter(newWppList ? newWppAdapter : adapter);
            setHasOptionsMenu(true);
        }

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tells the customer card screen to check WPP completion each time this fragment starts.
        if (getActivity() instanceof CustomerCardScreen) {
            ((CustomerCardScreen) getActivity()).setCheckWppCompletion(true);
        }

        if (!blockList) {
            if (firstStart) {
                firstStart = false;

                // Uses the dates currently in the pickers; if either cannot be parsed, both ends
                // fall back to today's date.
                String from = filterDateFrom.getText().toString();
                String to = filterDateTo.getText().toString();

                Bpower2Logs.Companion.i(TAG, "filterDateFrom: " + from + " TO: " + to);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                try {
                    Date fromDate = sdf.parse(from);
                    Date toDate = sdf.parse(to);
                    if (toDate.compareTo(fromDate) >= 0) {
                        executeWppDetailsAsyncTask(from, to, filterByStock.isChecked());
                    }
                } catch (ParseException pe) {
                    String date = sdf.format(new Date());
                    executeWppDetailsAsyncTask(date, date, filterByStock.isChecked());
                }
            }
        } else {
            // A blocked list never loads data, so scheduled sync is checked here instead of in a
            // load callback.
            SynchronizationSchedule.checkScheduledSync(getActivity());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wpp_list_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Each pair shows only the option that flips the current flag, e.g. with showAll false
        // only show-outdated is visible, and only in the task-based mode.
        menu.findItem(R.id.wpp_hide_outdated).setVisible(showAll);
        menu.findItem(R.id.wpp_filter_by_promo).setVisible(filterByStockingPeriod);
        menu.findItem(R.id.wpp_show_outdated).setVisible(!newWppList && !showAll);
        menu.findItem(R.id.wpp_filter_by_stock).setVisible(!newWppList && !filterByStockingPeriod);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Read before the switch so every menu action reloads with the dates currently in the
        // pickers.
        String from = filterDateFrom.getText().toString();
        String to = filterDateTo.getText().toString();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        switch (item.getItemId()) {
            case R.id.wpp_show_outdated:
                showAll = true;
                filterWppList(from, to, sdf);
                sliderHelper.resetToInitRatio();
                sliderHelper.applyChanges();
                break;
            case R.id.wpp_hide_outdated:
                showAll = false;
                filterWppList(from, to, sdf);
                sliderHelper.resetToInitRatio();
                sliderHelper.applyChanges();
                break;
            // The promo option clears filterByStockingPeriod and the stock option sets it, so the
            // two items toggle one flag.
            case R.id.wpp_filter_by_promo:
                filterByStockingPeriod = false;
                filterWppList(from, to, sdf);
                break;
            case R.id.wpp_filter_by_stock:
                filterByStockingPeriod = true;
                filterWppList(from, to, sdf);
                break;
            default:
                break;
        }
        // Returns true even for items not handled in the switch, so every selection counts as
        // consumed here.
        return true;
    }

    /**
     * Shared reload for menu actions: reloads with the current flags, falls back to today on
     * unparsable dates, then removes the stale preview and resets the divider.
     */
    private void filterWppList(final String from, final String to, final SimpleDateFormat sdf) {
        Bpower2Logs.Companion.i(TAG, "filterDateFrom: " + from + " TO: " + to);

        try {
            Date fromDate = sdf.parse(from);
            Date toDate = sdf.parse(to);
            if (toDate.compareTo(fromDate) >= 0) {
                executeWppDetailsAsyncTask(from, to, filterByStockingPeriod);
            }
        } catch (ParseException pe) {
            String date = sdf.format(new Date());
            executeWppDetailsAsyncTask(date, date, filterByStockingPeriod);
        }

        Fragment oldFragment =
                getChildFragmentManager().findFragmentByTag(REMOVABLE_FRAGMENT_TAG);

        if (oldFragment != null) {
            getChildFragmentManager().beginTransaction().remove(oldFragment).commitAllowingStateLoss();
        }
        sliderHelper.resetToInitRatio();
        sliderHelper.applyChanges();
    }

    /**
     * dayStart, dayEnd and filterByStock are used only by the task path; the singleton path loads
     * by customer alone.
     */
    private void executeWppDetailsAsyncTask(String dayStart, String dayEnd, boolean filterByStock) {
        showProgress();

        final Bundle arguments = getArguments();
        // Requires arguments containing customer_id; getArguments() returning null would fail
        // here.
        final String clientId = arguments.getString("customer_id");

        if (newWppList) {

            // The callback stores the list and always renders ongoing plus incoming items,
            // whatever radio button is checked; notifyDataAdapter closes the progress dialog.
            WppItemListSingleton.getInstance().getWppItemList(getContext(), clientId, wppItemList -> {
                this.wppItemList = wppItemList;
                notifyDataAdapter(getAllWppItemList());
                SynchronizationSchedule.checkScheduledSync(getActivity());
            });
        } else {
            // A nonzero registry value turns on grouping by promo number; 0 is the default when
            // the key is missing.
            boolean grouping = SysRegistryUtils.getInstance().getRegistryValue("wpp_list_group_by_promo_number", 0) != 0;

            WppDetailsAsyncTask.builder()
                    .grouping(grouping)
                    .showAll(showAll)
                    .clientId(clientId)
                    .filterDayStart(dayStart)
                    .filterDayEnd(dayEnd)
                    .filterByStock(filterByStock)
                    .isNewWpp(newWppList)
                    .onFinishListener(rows -> {
                        adapter.setData(rows);
                        dismissProgress();
                        SynchronizationSchedule.checkScheduledSync(getActivity());
                    })
                    .build()
                    .execute();
        }
    }

    /**
     * Safe before any load because it checks for null; dismissing an already dismissed dialog is
     * allowed by the platform.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a still-open progress dialog so it does not outlive the fragment's view.
        dismissProgress();
    }

    /**
     * Each call replaces the reference in progressDialog, and dismissProgress closes only the
     * dialog held there.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(getActivity(), "",
                getString(R.string.message_please_wait));
    }

    /**
     * Called from a row click with that row's view; with a null view it reopens the preview for
     * the last currentItem.
     */
    private void showDetails(View view) {
        if (view != null) {
            currentItem = adapter.getItem(recyclerView.getChildAdapterPosition(view));
            // The old highlight is cleared before the label check, so tapping a group label
            // removes the highlight and returns without changing the preview.
            if (previousItem != null) {
                previousItem.color = 0;
            }
            if (currentItem.type.equals(MultilineRowItem.Type.GROUP_LABEL)) {
                return;
            }
            // The highlight is the row's color field; notifyDataSetChanged redraws both the newly
            // highlighted and the cleared row.
            currentItem.color = Color.parseColor(WppColors.getWppSelectedElementBackgroundColor());
            previousItem = currentItem;
            adapter.notifyDataSetChanged();
        }

        if (currentItem != null) {

            // Opens the divider to its default ratio when the preview is collapsed so the new
            // details are visible.
            if (sliderHelper.isBottomViewCollapsed()) {
                sliderHelper.resetToDefaultRatio();
                sliderHelper.applyChanges();
            }

            WppListScreenFragment wppListScreenFragment = new WppListScreenFragment();
            wppListScreenFragment.setFilterDateFrom(filterDateFrom.getText().toString());
            wppListScreenFragment.setFilterDateTo(filterDateTo.getText().toString());
            wppListScreenFragment.setFilterByStock(filterByStockingPeriod);
            wppListScreenFragment.setDisplayMode(3);
            wppListScreenFragment.setWppProdId(String.valueOf(currentItem.itemId));
            wppListScreenFragment.setClientId(getArguments().getString("customer_id"));
            wppListScreenFragment.setShowAll(showAll);
            wppListScreenFragment.setWppType(getWppType(currentItem));

            // replace swaps out any earlier preview, and the tag lets filter changes find and
            // remove it later.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.bottom_preview, wppListScreenFragment, REMOVABLE_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * A null object kind counts as a product; only GROUP_ENUM_TYPE ("2", the value skuQueryGrouped
     * uses to join product groups) gives GROUP.
     */
    private WppListScreenFragment.WppType getWppType(MultilineRowItem rowItem) {

        if (rowItem.wpzEnumObject == null) {
            return WppListScreenFragment.WppType.PRODUCT;
        }

        return rowItem.wpzEnumObject.equals(GROUP_ENUM_TYPE) ?
                WppListScreenFragment.WppType.GROUP : WppListScreenFragment.WppType.PRODUCT;
    }

    private class OnRowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showDetails(view);
        }
    }

    /**
     * Opens the group dialog for the pressed row and returns true so no click is also delivered
     * for that press.
     */
    private class OnRowLongPressListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            MultilineRowItem item = adapter.getItem(recyclerView.getChildAdapterPosition(view));
            new WppGroupDialogPreparer(getContext(), item).showDialog();
            return true;
        }
    }

    /**
     * The checks below are not exclusive in form but in a RadioGroup only one button is checked,
     * so one branch runs per change.
     */
    private void initRadioGroup() {
        RadioButton rbAll = fragmentView.findViewById(R.id.rb_all);
        RadioButton rbOngoing = fragmentView.findViewById(R.id.rb_ongoing);
        RadioButton rbIncoming = fragmentView.findViewById(R.id.rb_incoming);

        RadioGroup rbGroup = fragmentView.findViewById(R.id.radio_group);
        rbGroup.setVisibility(newWppList ? View.VISIBLE : View.GONE);

        rbGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (rbAll.isChecked()) {
                // Filtering is local over wppItemList; showProgress is paired with the dismiss
                // inside notifyDataAdapter.
                showProgress();
                notifyDataAdapter(getAllWppItemList());
            }
            if (rbOngoing.isChecked()) {
                showProgress();
                notifyDataAdapter(getWppItemListFilteredByType(WppItem.WppItemType.ONGOING));
            }
            if (rbIncoming.isChecked()) {
                showProgress();
                notifyDataAdapter(getWppItemListFilteredByType(WppItem.WppItemType.INCOMING));
            }
        });
    }

    /**
     * Keeps INCOMING and ONGOING items in their order; any other type is left out, so "all" means
     * these two kinds.
     */
    private List<WppItem> getAllWppItemList() {
        List<WppItem> filteredWppItemList = new ArrayList<>();
        for (WppItem wppItem : wppItemList) {
            if (wppItem.getWppItemType() == WppItem.WppItemType.INCOMING ||
                    wppItem.getWppItemType() == WppItem.WppItemType.ONGOING) {
                filteredWppItemList.add(wppItem);
            }
        }
        return filteredWppItemList;
    }

    /**
     * Returns a new list holding only items of the given type, in order; an empty source gives an
     * empty result.
     */
    private List<WppItem> getWppItemListFilteredByType(WppItem.WppItemType wppItemType) {
        List<WppItem> filteredWppItemList = new ArrayList<>();
        for (WppItem wppItem : wppItemList) {
            if (wppItem.getWppItemType() == wppItemType) {
                filteredWppItemList.add(wppItem);
            }
        }
        return filteredWppItemList;
    }

    /**
     * Every displayed list goes through the priority filter first; the progress dialog is closed
     * after the adapter is refreshed.
     */
    private void notifyDataAdapter(List<WppItem> wppItemList) {
        newWppAdapter.setWppItemList(getFilteredWppItemList(wppItemList));
        newWppAdapter.notifyDataSetChanged();
        dismissProgress();
    }

    // Keeps only the rows whose priority matches the highest saved priority for the same product and promotion period
    private List<WppItem> getFilteredWppItemList(List<WppItem> wppItemList) {

        // An empty input is returned as is.
        if (wppItemList.isEmpty()) {
            return wppItemList;
        }

        List<WppItem> filteredWppItemList = new ArrayList<>();
        for (WppItem wppItem : wppItemList) {

            List<MultilineRowItem> multilineRowItemList = wppItem.getMultilineRowItemList().stream()
                    .filter(multilineRowItem -> {

                        // The priority table is rebuilt from the whole input list for each row, so
                        // a row is compared with every item in the list, not only with its own
                        // item.
                        ItemPriority itemPriority = geSavedItemPriority(
                                getItemPriorityList(wppItemList),
                                multilineRowItem.name,
                                multilineRowItem.promotionFrom,
                                multilineRowItem.promotionTo);

                        // A row with no table entry is kept; otherwise only equal priority
                        // survives, e.g. rows of one product and period with priorities 1 and 3
                        // give a saved 3, keeping the 3 and dropping the 1.
                        return itemPriority == null || itemPriority.priority == multilineRowItem.priority;
                    })
                    .collect(Collectors.toList());

            // The kept rows are written back onto the item, and an item left with no rows is
            // dropped from the result.
            if (!multilineRowItemList.isEmpty()) {
                wppItem.setMultilineRowItemList(multilineRowItemList);
                filteredWppItemList.add(wppItem);
            }
        }

        return filteredWppItemList;
    }

    /**
     * Builds one entry per product name and promotion period holding the highest priority seen,
     * e.g. rows with 2, 5, then 3 give 2, then 5, then max(5, 3) = 5.
     */
    private List<ItemPriority> getItemPriorityList(List<WppItem> wppItemList) {

        List<ItemPriority> itemPriorityList = new ArrayList<>();


        for (WppItem wppItem : wppItemList) {
            for (MultilineRowItem rowItem : wppItem.getMultilineRowItemList()) {

                final String productName = rowItem.name;
                final int priority = rowItem.priority;

                // The period comes from the WppItem, while the lookup in getFilteredWppItemList
                // uses the row's own promotionFrom and promotionTo.
                final String promotionFrom = wppItem.getPromotionFrom();
                final String promotionTo = wppItem.getPromotionTo();

                ItemPriority savedItemPriority = geSavedItemPriority(
                        itemPriorityList,
                        productName,
                        promotionFrom,
                        promotionTo);

                if (savedItemPriority == null) {
                    itemPriorityList.add(new ItemPriority(productName, promotionFrom, promotionTo, priority));
                } else {
                    // Removing before adding keeps at most one entry per key, which is why the
                    // first match returned by geSavedItemPriority is the only one.
                    itemPriorityList.remove(savedItemPriority);
                    itemPriorityList.add(new ItemPriority(productName,
                            promotionFrom,
                            promotionTo,
                            Math.max(savedItemPriority.priority, priority)));
                }
            }
        }

        return itemPriorityList;
    }

    /**
     * Matches name, start and end with equals on each stored string and returns the first match,
     * or null when none matches.
     */
    private ItemPriority geSavedItemPriority(List<ItemPriority> itemPriorityList, String productName, String promotionFrom, String promotionTo) {
        return itemPriorityList.stream()
                .filter(itemPriority -> itemPriority.productName.equals(productName))
                .filter(itemPriority -> itemPriority.promotionFrom.equals(promotionFrom))
                .filter(itemPriority -> itemPriority.promotionTo.equals(promotionTo))
                .findFirst()
                .orElse(null);
    }
}
