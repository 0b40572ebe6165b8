package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.SpinnerColorAdapter;
import pl.sellero.sfa.adapters.row.ColorSpinnerRow;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.screens.OrderScreen;
import pl.sellero.sfa.screens.StoreDocumentDetailsMain;
import pl.sellero.sfa.system.CustomHorizontallScrollView;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormSignatureSaveTask;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.SyncRecyclerView;
import pl.sellero.sfa.system.VisitFormDataTask;
import pl.sellero.sfa.system.VisitFormDataTaskListener;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener,
		View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener,
		CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener,
		AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {

	private static final String FOCUSED_FIELD_ID = "focused_field_id";
	private static final String FOCUSED_PRODUCT_ID = "focused_product_id";
	private static final String RETAIN = "RETAIN";
	private static final String SHOW_VOUCHER_DIALOG = "SHOW_VOUCHER_DIALOG";

	private int lastVisitFieldNum = 0;

	// view components
	private MainRecyclerAdapter mainRecyclerAdapter;
	private FixedColumnAdapter fixedColumnAdapter;

	private LinearLayout.LayoutParams fieldParams;

	private Vector<SimpleFormItem> formItems;
	private Vector<SimpleFormItem> dataFormItems;
	private Vector<String> shelvesForThisForm;
	private VisitFormDataTask visitFormDataTask;

	private int customerId;
	private int merchantId;
	private int visitId;
	private int formId;

	private boolean ignoreOnItemSelected;
	private boolean firstStart = true;
	private boolean showOnlyNotEmpty = false;
	private boolean showOnlyNotEmptyChange = false;

	private boolean showLastVisitData = false;
	private boolean showPriceCNN = false;
	private boolean showPriceWPP = false;
	private boolean showPricePW = false;

	private boolean hideNoEditable = false;
	private boolean searchAndAddSubMode = false;
	private boolean useExtendedVat = false;
	private boolean hideNotEmptyOption = false;
	private boolean notEditable = false;
	private boolean supplierIdChanged = false;

	private Date startDate;

	private View l1Layout;

	private TextView productInfoTextView;
	private TextView formValuesTextView;

	private LinearLayout headerLayout;
	private LinearLayout footerLayout;
	private LinearLayout footerProductInfoLayout;

	private Vector<String[]> brandsSpinnerValues;

	private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;

	// brand filter spinner
	private Spinner brandsSpinner;

	private int screenMode;

	private boolean useListings;
	private int collectiveListingFieldNum;
	private int detailedFieldNum;
	private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;

	private String focusedProductId;
	private int focusedFieldId;

	CustomHorizontallScrollView headerScroll;
	CustomHorizontallScrollView mainHScroll;

	Activity mActivity = null;

	public View fragmentView = null;

	private LinearLayout fixedCellHeader;

	private SyncRecyclerView fixedColumnList;

	private SyncRecyclerView monitoringList;

	private int searchResultsLimit = 0;

	private int stockType = -1;
	private String windowId = null;
	private String priceListId = "";
	private boolean showUomDefaulValue = false;
	private String supplierId = null;
	private boolean kosModeShowOnly = false;
	List<ProductsShelf> orderShelves;
	private boolean isUomChangeAvailable = false;
	private List<String[]> availableUoms;
	private String signaturePath = null;
	private boolean isGlobalStoreDoc = false;

	List<Integer> columnsWidth;
	Vector<String[]> products;
	private Hashtable<String, Boolean> selectedProducts;
	private int tableColumnWidth;
	int lastHeightDiff = 0;
	int lastVisitCellWidth = 0;
	String storeDocBatchNum = null;
	private boolean retainProducts = false;
	private boolean showVoucherDialog = false;

	/**
	 * Static, so one flag is shared by all instances.
	 */
	public static boolean dataHasChanged;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and reused when the view is recreated. Saved state below is
		// still read on every call.
		if(fragmentView == null) {
			fragmentView = inflater.inflate(R.layout.recycler_view, container, false);

			headerLayout = fragmentView.findViewById(R.id.monitoringHeaderLayout);

			fixedCellHeader = fragmentView.findViewById(R.id.fixed_cell);
			monitoringList = fragmentView.findViewById(R.id.recycler);
			mainRecyclerAdapter = new MainRecyclerAdapter();
			monitoringList.setAdapter(mainRecyclerAdapter);
			LinearLayoutManager lm = new LinearLayoutManager(mActivity);
			lm.setOrientation(LinearLayoutManager.VERTICAL);
			monitoringList.setLayoutManager(lm);

			registerForContextMenu(monitoringList);

			fixedColumnList = fragmentView.findViewById(R.id.fixed_column_list);
			fixedColumnAdapter = new FixedColumnAdapter();
			fixedColumnList.setAdapter(fixedColumnAdapter);
			LinearLayoutManager llm = new LinearLayoutManager(mActivity);
			llm.setOrientation(LinearLayoutManager.VERTICAL);
			fixedColumnList.setLayoutManager(llm);

			initStaticComponents();

			syncScrollEvent(fixedColumnList, monitoringList);
			monitoringList.setNestedScrollingEnabled(false);
			fixedColumnList.setNestedScrollingEnabled(false);

			footerLayout = fragmentView.findViewById(R.id.monitoringFooterLayout);
			footerProductInfoLayout = fragmentView.findViewById(R.id.monitoringProductInfoFooterLayout);
			productInfoTextView = fragmentView.findViewById(R.id.monitoringProductInfoTextView);
			productInfoTextView.setTextSize(14);

			brandsSpinner = fragmentView.findViewById(R.id.monitoringBrandSpinner);
			formValuesTextView = fragmentView.findViewById(R.id.monitoringFormValueTextView);

			if (isUomChangeAvailable) {
				View v = fragmentView.findViewById(R.id.amountSummaryFooterLayout);
				v.setVisibility(View.VISIBLE);
			}

			l1Layout = fragmentView.findViewById(R.id.LL1);
			if (screenMode == 0 || screenMode == 5) {
				final View activityRootView = fragmentView;
				// keep the fixed column aligned with the main list when the keyboard opens or closes
				activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                    Rect r = new Rect();

                    activityRootView.getWindowVisibleDisplayFrame(r);
                    // heightDiff is the part of the root view not covered by the visible window
                    // frame, mostly the soft keyboard. For example, a root of 1920 px with a
                    // visible frame of 1200 px gives 720. A jump of more than 200 px between
                    // layouts counts as the keyboard opening or closing. The first layout only
                    // records a value, because lastHeightDiff starts at 0.
                    int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

                    if (lastHeightDiff != 0 && Math.abs(lastHeightDiff - heightDiff) > 200) {

                        int offHorizontal;
                        int offVertical;

                        // Both values are vertical offsets: offHorizontal belongs to the fixed
                        // column and offVertical to the main list. If the main list is at 500 and
                        // the fixed column at 380, the fixed column scrolls by 120 so its rows
                        // line up again.
                        offHorizontal = fixedColumnList.computeVerticalScrollOffset();
                        offVertical = monitoringList.computeVerticalScrollOffset();

                        if (offHorizontal != offVertical) {
                            offHorizontal = offVertical - offHorizontal;
                            fixedColumnList.scrollBy(0, offHorizontal);
                        }
                    }
                    lastHeightDiff = heightDiff;
                });
			}
		}

		// restore saved state
		if (savedInstanceState != null) {
			focusedFieldId = savedInstanceState.getInt(FOCUSED_FIELD_ID);
			focusedProductId = savedInstanceState.getString(FOCUSED_PRODUCT_ID);
			retainProducts = savedInstanceState.getBoolean(RETAIN);
			showVoucherDialog = savedInstanceState.getBoolean(SHOW_VOUCHER_DIALOG);
			System.out.println("retain " + retainProducts);
		}

		return fragmentView;
	}

	private void initStaticComponents() {
		mainHScroll = fragmentView.findViewById(R.id.main_horizontal_scroll);
		headerScroll = fragmentView.findViewById(R.id.header_row);
		// The header does not scroll on its own. Each scroll view copies the other's x position,
		// with y always 0.
		headerScroll.setEnabled(false);
		headerScroll.setListener((x, y, oldx, oldy) -> mainHScroll.scrollTo(x, 0));

		mainHScroll.setListener((x, y, oldx, oldy) -> headerScroll.scrollTo(x, 0));
	}

	/**
	 * formItems must be set before this is called.
	 */
	private void initColumnsWidth() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		// The base width is a third of the shorter screen side, e.g. 1080x1920 gives 360. With
		// fewer than 3 columns, counting visible items and the optional last-visit and price
		// columns, it becomes 540.
		if (display.getWidth() < display.getHeight())
			tableColumnWidth = display.getWidth() / 3;
		else
			tableColumnWidth = display.getHeight() / 3;
		int cnt = 0;
		for (int i = 0; i < formItems.size(); i++) {
			SimpleFormItem item = formItems.get(i);
			if (item.isVisible())
				cnt++;
		}
		if (showLastVisitData)
			cnt++;
		if (showPriceCNN)
			cnt++;
		if (showPriceWPP)
			cnt++;
		if (showPricePW)
			cnt++;

		if (cnt < 3) // fill the whole screen if there is less than 3 columns
			tableColumnWidth = tableColumnWidth * 3 / 2;

		SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);

		// There is one width per form item, visible or not, so indexes match formItems. A saved
		// width overrides the default.
		columnsWidth = new ArrayList<>();
		for (int i = 0; i < formItems.size(); i++) {
			int width = prefs.getInt(getPreferenceColumnWidthName(i), tableColumnWidth);
			columnsWidth.add(width);
		}
		lastVisitCellWidth = prefs.getInt("monitoring_column_width_" + formId + "_LAST_VISIT", tableColumnWidth);
	}

	/**
	 * For formId 12 and position 3 this gives "monitoring_column_width_12_3". The last-visit
	 * column uses the suffix "_LAST_VISIT".
	 */
	private String getPreferenceColumnWidthName(int position) {
		return "monitoring_column_width_" + formId + "_" + position;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Registers this fragment with the host screen so the screen can call back into it.
		if(context instanceof Activity) {
			this.mActivity = (Activity) context;
			if(mActivity instanceof AuditMonitoringScreen){
				((AuditMonitoringScreen) mActivity).setMainFragment(this);
			}
			else if(mActivity instanceof StoreDocumentDetailsMain){
				((StoreDocumentDetailsMain) mActivity).setMonitoringFragment(this);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(FOCUSED_FIELD_ID, focusedFieldId);
		outState.putString(FOCUSED_PRODUCT_ID, focusedProductId);
		// Always true, so any instance rebuilt from saved state takes its entered values from
		// ProductsList in onStart instead of starting empty.
		outState.putBoolean(RETAIN, true);
		outState.putBoolean(SHOW_VOUCHER_DIALOG, showVoucherDialog);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause(){
		super.onPause();
		dismissProgress();
	}

	private void setListAdapter(ListView lv) {
		lv.setDividerHeight(0);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
			int prevScrollX = -1;

			@Override
			public void onScrollStateChanged(AbsListView view,
											 int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view,
								 int firstVisibleItem,
								 int visibleItemCount,
								 int totalItemCount) {

				// -1 means no position has been recorded yet. If the horizontal position moved
				// during a vertical list scroll, it is put back to the recorded value.
				if (prevScrollX == -1) {
					prevScrollX = mainHScroll.getScrollX();
				} else if (prevScrollX == mainHScroll.getScrollX()) {
					prevScrollX = mainHScroll.getScrollX();
				} else {
					mainHScroll.scrollTo(prevScrollX, 0);
					prevScrollX = mainHScroll.getScrollX();
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		checkSuccessReceivingBlueSharkOfflineData();

		// One-time setup. Later starts only re-check the supplier and re-filter the list.
		if (firstStart) {
			firstStart = false;
			// dataHasChanged is static and shared by every instance. It is reset only when no form
			// items remain from an earlier run.
			if (formItems != null) {
				formItems.clear();
				formItems = null;
			} else {
				dataHasChanged = false;
			}

			if (dataFormItems != null) {
				dataFormItems.clear();
				dataFormItems = null;
			}

			if (SysRegistryUtils.getInstance().getRegistryValue("doc_edit_window_hide_readonly_fields", 0) == 1)
				hideNoEditable = true;

			if (screenMode == 4
					&& SysRegistryUtils.getInstance().getRegistryValue("sales_doc_advanced_product_adding", 0) == 1) {
				searchAndAddSubMode = true;
				showOnlyNotEmpty = true;
				showOnlyNotEmptyChange = true;
			}

			// Defaults to 100 results when the registry has no value.
			searchResultsLimit = SysRegistryUtils.getInstance().getRegistryValue("prod_list_search_result_top_limit",
					100);
			useExtendedVat = SysRegistryUtils.getInstance().getBooleanRegistryValue("system_extended_vat_usage", 0);

			// This is the same base width as initColumnsWidth, used here for the default field
			// layout.
			Display display = mActivity.getWindowManager().getDefaultDisplay();
			if (display.getWidth() < display.getHeight())
				tableColumnWidth = display.getWidth() / 3;
			else
				tableColumnWidth = display.getHeight() / 3;

			fieldParams = new LinearLayout.LayoutParams(tableColumnWidth, ViewGroup.LayoutParams.MATCH_PARENT);

			visibleScreenFormValues = new LinkedHashMap<>();
			if (!kosModeShowOnly) {
				if (windowId != null)
					ProductsList.getInstance().setScreenFormValues(visibleScreenFormValues, windowId);
				else
					ProductsList.getInstance().setScreenFormValues(visibleScreenFormValues);
			}
			ProductsList.getInstance().setDataFormItems(null);

			if(getLifecycleActivity() instanceof StoreDocumentDetailsMain) {
				storeDocBatchNum = ((StoreDocumentDetailsMain)getLifecycleActivity()).getBatchNumValue();
			}

			selectedProducts = new Hashtable<>();

			// screenMode picks the product source: 3 uses products to add, 4 uses ordered
			// products, 6 and 7 use stock in store, and anything else uses products to show.
			if(screenMode == 3){
				products = ProductsList.getInstance().getProductsToAdd();
			}
			else if (screenMode == 4) {
				products = ProductsList.getInstance().getOrderedProducts();
				filterPackageProducts();
			}
			else if (screenMode == 6 || screenMode == 7){
				// Read-only documents show only non-empty rows, and that option is hidden.
				if (notEditable) {
					showOnlyNotEmpty = true;
					hideNotEmptyOption = true;
					if(screenMode == 6)
						products = ProductsList.getInstance().getAvailableInStoreProducts(stockType, false);
					else {
						// In mode 7, a barcode or card-code stock type starts with an empty list
						// unless the document is global.
						if(isBarcodeOrCardCodeStockType()  && !isGlobalStoreDoc)
							products = new Vector<>();
						else
							products = ProductsList.getInstance()
									.getAvailableInStoreProducts(stockType, false, false, storeDocBatchNum);
					}
				} else {
					if (screenMode == 6)
						products = ProductsList.getInstance().getAvailableInStoreProducts(stockType, true);
					else {
						if (isBarcodeOrCardCodeStockType() && !isGlobalStoreDoc)
							products = new Vector<>();
						else
							products = ProductsList.getInstance()
									.getAvailableInStoreProducts(stockType, true, false, storeDocBatchNum);
					}
				}
			}
			else {
				products = ProductsList.getInstance().getProductsToShow();
			}

			footerProductInfoLayout.setVisibility(View.GONE);

			buildFilterDialog();
			if (screenMode == 0 || screenMode == 5){
				buildListingsDialog((SimpleFormItem) null);
				footerProductInfoLayout.setVisibility(View.VISIBLE);
			}
			buildSearchDialog("");
			ProductsList.getInstance().setSearchResultProductsIds(null);

			if (screenMode == 4 || screenMode == 6) {

				if (showOnlyNotEmpty && SysRegistryUtils.getInstance()
						.getRegistryValue("doc_item_restore_user_input_sequence", 0) == 1) {
					l1Layout.setVisibility(View.GONE);
				}

				List<ColorSpinnerRow> orderBrandsSpinnerValues = new ArrayList<>();

				if (SysRegistryUtils.getInstance().getRegistryValue("sales_doc_product_listing_is_active", 0) == 1) {
					prepareOrderListings();

					// The "all" shelf, with id "0", is added only when at least one real shelf
					// exists. Only shelves with other ids get the shelf prefix in their label.
					if (orderShelves.size() > 0) {
						ProductsShelf all = new ProductsShelf("0");
						all.setName(getString(R.string.order_shelf_all_label));
						all.setShelfProductsList(new Vector<>());
						orderShelves.add(0, all);
					}

					for (ProductsShelf os : orderShelves) {
						int color = Color.BLACK;
						// A missing or malformed colour makes parseColor throw, so the row falls
						// back to black.
						try {
							color = Color.parseColor("#" + os.getColor());
						} catch (Exception ignored) {
						}

						String name = os.getName();
						if (!os.getId().equals("0")) {
							name = getString(R.string.order_shelf_spinner_label) + ": " + name;
						}

						orderBrandsSpinnerValues.add(new ColorSpinnerRow(name, color));
					}
				}
				// create spinner datasource
				brandsSpinnerValues = new Vector<>(ProductsList.getInstance().getProductsBrands());

				// bundling
				if ((SysRegistryUtils.getInstance().getRegistryValue("sales_doc_show_product_bundles_on_top", 0) == 1)
						&& products.size() > 0 && products.get(0)[12] != null && products.get(0)[12].equals("2")) {
					brandsSpinnerValues.add(0, new String[] { "0", getString(R.string.package_label) });
				}

				// This replaces the brand list, which also drops the package entry added just
				// above.
				if (screenMode == 6) { // available in store
					brandsSpinnerValues = new Vector<>(ProductsList.getInstance().getProductsBrandsFromProducts(products));
				}

				for (int i = 0; i < brandsSpinnerValues.size(); i++) {
					orderBrandsSpinnerValues.add(new ColorSpinnerRow(brandsSpinnerValues.get(i)[1], Color.BLACK));
				}

				SpinnerColorAdapter spinnerArrayAdapter = new SpinnerColorAdapter(mActivity, orderBrandsSpinnerValues);

				// Set before setAdapter because attaching an adapter makes the Spinner report an
				// initial selection. That first callback must not act as a user filter choice.
				ignoreOnItemSelected = true;
				brandsSpinner.setAdapter(spinnerArrayAdapter);
				brandsSpinner.setOnItemSelectedListener(this);

			}
			else {
				footerLayout.setVisibility(View.GONE);
			}

			// These registry keys have formId appended to the name. A read-only form never shows
			// the last-visit or price columns.
			if (SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_show_uin" + formId, 0) == 1
					&& !notEditable)
				showLastVisitData = true;

			if (SysRegistryUtils.getInstance().getRegistryValue("form_price_cnn_show_uinid" + formId, 0) == 1
					&& !notEditable)
				showPriceCNN = true;

			if (SysRegistryUtils.getInstance().getRegistryValue("form_price_wpp_show_uinid" + formId, 0) == 1
					&& !notEditable)
				showPriceWPP = true;

			if (SysRegistryUtils.getInstance().getRegistryValue("form_price_pw_show_uinid" + formId, 0) == 1
					&& !notEditable)
				showPricePW = true;

			lastVisitFieldNum = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_field_no_uin" + formId,
					0);

			startDate = new Date();

			// Modes 0 and 5 load visit form data in the background. The progress indicator is
			// shown before the task starts.
			if (screenMode == 0 || screenMode == 5) {
				monitoringFormItems = new Hashtable<>();
				ProductsList.getInstance().refreshPriceList(null);

				showUomDefaulValue = (SysRegistryUtils.getInstance()
						.getRegistryValue("form_set_default_uom_on_init_uin" + formId, 0) == 1);

				useListings = (SysRegistryUtils.getInstance()
						.getRegistryValue("szablon_polki_wyniki_szczegolowe_uinum" + formId, 0) == 1);
				if (useListings) {
					collectiveListingFieldNum = SysRegistryUtils.getInstance()
							.getRegistryValue("szablon_polki_zbiorcze_pole_nr_uinum" + formId, 0);
					detailedFieldNum = SysRegistryUtils.getInstance()
							.getRegistryValue("szablon_polki_wyniki_szczegolowe_pole_nr_uinum" + formId, 1);

					boolean listingsAreActive = (SysRegistryUtils.getInstance()
							.getRegistryValue("szablon_polki_aktywny_uinum" + formId, 0) == 1);
					if (listingsAreActive && ProductsList.getInstance().getAllShelves().size() > 0)
						shelvesForThisForm = ProductsList.getInstance().getCurrentlySetShelves();
					else
						shelvesForThisForm = new Vector<>();

					prepareListingMap();
				}

				showProgress();

				visitFormDataTask = new VisitFormDataTask(getContext(), 3, this,
						visitId, formId, customerId, startDate, merchantId);
				visitFormDataTask.execute(0);
			} else {
				showProgress();

				if (screenMode == 1 || screenMode == 4 || screenMode == 6 || screenMode == 7) {
					// A price list id that is null, empty or "0" skips the refresh and continues
					// straight away.
					if (priceListId == null || priceListId.equals("") || priceListId.equals("0"))
						continueScreenStart();
					else{
						new RefreshPriceListTask().execute();
					}
				} else {
					continueScreenStart();
				}
			}

			if (isUomChangeAvailable) {
				availableUoms = new ArrayList<>();

				// Loads active units of measure sorted by name. Each entry is {id, name}.
				Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
						.rawQuery("select JED_ID, JED_NAZWA from JEDNOSTKA "
						+ "where JED_AKTYW = 1 order by JED_NAZWA", null);
				while (cursor.moveToNext()) {
					String[] item = new String[] { cursor.getString(0), cursor.getString(1) };
					availableUoms.add(item);
				}
				cursor.close();
			}

			if (notEditable) {
				signaturePath = FormSignatureSaveTask.findOldFormSignaturePath(visitId, formId);
			}

		} else { // returning to the screen: check the supplier and refresh the list

			String supplierIdFromScreen = null;
			if (mActivity instanceof OrderScreen) {
				supplierIdFromScreen = ((OrderScreen) mActivity).getSupplierId();
			}
			// supplierIdChanged is updated only when the host is an OrderScreen with a non-null
			// supplier id. Otherwise it keeps its previous value.
			if (supplierIdFromScreen != null) {
				supplierIdChanged = !supplierIdFromScreen.equals(supplierId);
			}

			loadEcod();
			filterList();
		}
		// This runs on every start, including the first. It replaces the map created for the first
		// start with the values stored in ProductsList. This happens whenever a saved state was
		// restored, because onSaveInstanceState always stores RETAIN as true.
		if (!kosModeShowOnly && retainProducts) {
			if (windowId != null)
				visibleScreenFormValues = ProductsList.getInstance().getProductsListValues(windowId);
			else
				visibleScreenFormValues = ProductsList.getInstance().getProductsListValues();
		}


		// Re-shows the voucher dialog after recreation when it was open before.
		if (showVoucherDialog) {
			showVoucherDialog();
		}

	}

	/**
	 * Refreshes the price list off the UI thread. continueScreenStart then runs on the UI thread
	 * once the refresh finishes.
	 */
	private class RefreshPriceListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ProductsList.getInstance().refreshPriceList(priceListId);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			continueScreenStart();
		}
	}

}
