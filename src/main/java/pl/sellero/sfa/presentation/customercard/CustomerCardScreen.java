/*
 * Drives a customer card screen. It builds a tab host of customer fragments, fills a header with
 * the customer's name, address and last and next visit dates, shows a logo, and runs the checks
 * made when the user leaves a visit. The tab list is worked out on a worker thread from a
 * tab-order table and registry switches, then applied once on the UI thread; flags record whether
 * the activity is in the background when that happens. Leaving goes through onBackPressed, then
 * the print-queue and customer-location checks, then finishVisit. finishVisit may open a visit
 * report, works out a closing status off the main thread, and then either closes the visit through
 * the visit-list fragment or shows a dialog about unfinished mandatory items. Fragments are
 * reached through references passed to the public setters, so the activity can forward permission
 * results, location callbacks and close requests to them.
 */
package pl.sellero.sfa.presentation.customercard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentTabHost;

import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.data.InfoViewAttrs;
import pl.sellero.sfa.common.utils.RxUtils;
import pl.sellero.sfa.data.CustomerFormUtils;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.LocationManagerParams;
import pl.sellero.sfa.data.PrintQueueSingleton;
import pl.sellero.sfa.data.SFALocationManager;
import pl.sellero.sfa.data.SFALocationManagerListener;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.CustomerVisitMainFragment;
import pl.sellero.sfa.fragments.MerchantsListFragment;
import pl.sellero.sfa.fragments.OrderPreviousFragment;
import pl.sellero.sfa.fragments.PreviousVisitsListFragment;
import pl.sellero.sfa.fragments.StoreDocumentsHistoryFragment;
import pl.sellero.sfa.fragments.VisitFormListFragment;
import pl.sellero.sfa.fragments.WppListFragment;
import pl.sellero.sfa.functions.LastVisitTextColumnHelper;
import pl.sellero.sfa.functions.WppItemListSingleton;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.CustomersListManager;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.FileDownloadTask;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.system.VisitListBlockInterface;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;
import pl.sellero.sfa.zebra.ZebraProductBarcodeInterpreter;

import timber.log.Timber;

public class CustomerCardScreen extends BaseActivity implements
		View.OnClickListener, SFALocationManagerListener,
		VisitListBlockInterface {
	private static final String TAG = CustomerCardScreen.class.getSimpleName();

	// tabs
	private static final String TAB_MAIN = "visit_tab_customer_card";
	/**
	 * Tab identifiers serve both as the values looked up in the tab-order table and as the tab
	 * spec tags, so setupCustomerTabs, configureTabs and the tab-change listener all compare
	 * against the same strings.
	 */
	private static final String TAB_VISIT = "visit_tab_visit";
	private static final String TAB_WPP_LIST = "visit_tab_wpp";
	private static final String TAB_HISTORICAL_VISIT = "visit_tab_visit_history";
	private static final String TAB_HISTORICAL_DEPOT = "visit_tab_warehouse_doc";
	private static final String TAB_HISTORICAL_VISIT_BY_MERCH = "visit_tab_supplier_history";
	private static final String TAB_HISTORICAL_SALES = "visit_tab_sales_doc";
	private static final String TAB_MERCH_LIST = "visit_tab_supplier";
	// intent extras
	public static final String KLIENT_ID = "customer_id";
	/**
	 * Intent extra keys read in onCreate and setupCustomerTabs; DEFAULT_CUSTOMER_CARD_TAB_NO is
	 * one-based and is turned into a zero-based index in onCreate.
	 */
	public static final String WORKPLAN_MODE = "workplan_mode";
	public static final String ROW_ITEM_SAVED_POSITION = "row_item_saved_position";
	public static final String PRICELIST_ID = "pricelist_id";
	public static final String COMPANY_NAME = "company_name";
	public static final String START_VISIT = "start_visit";
	public static final String CLIENT_NAME_EXTRAS = "client_name_extras";
	public static final String CLIENT_ADDRESS_EXTRAS = "client_address_extras";
	public static final String DEFAULT_CUSTOMER_CARD_TAB_NO = "default_customer_card_tab_no";

	// Request codes
	public static final int ROW_ITEM_SAVED_REQUEST = 10;
	/**
	 * Dialog id passed with the yes/no question about reading the customer location in
	 * blockCustomerCardWithoutCustomerLocation.
	 */
	private static final int READ_CUSTOMER_LOCATION_QUESTION_DLG_ID = 963;

	/**
	 * Logo download started when the logo file is not found locally; kept so onDestroy can cancel
	 * it.
	 */
	FileDownloadTask fileDownloadTask;
	/** Id of the logo to be displayed. */
	private int logoId;

	private ImageView logoView;
	private TextView infoTextView;
	private ImageView subRepBar;

	/**
	 * Set up in onCreate and filled by configureTabs, which clears it first.
	 */
	private FragmentTabHost mTabHost;

	/**
	 * Each fragment reference stays null until that fragment is passed to its setter below.
	 */
	private VisitFormListFragment visitListFragment = null;
	private PreviousVisitsListFragment previousVisitsListFragment = null;
	private CustomerVisitMainFragment customerVisitMainFragment = null;
	private TabWidget tabWidget;
	public static final int SYNC_ON_VISIT_EXIT_REQUEST = 20;
	private String clientNameExtras;
	private String clientAddressExtras;
	private String customerId;
	private ProgressDialog progressDialog;
	/**
	 * True until the first onStart, which loads the header; later starts configure the tabs
	 * instead if that is still pending.
	 */
	private boolean firstStart = true;
	/**
	 * Whether getClosingStatus looks at WPP completion; set by setCheckWppCompletion and
	 * setIsMandatoryFormsEdited, and rewritten by getClosingStatus from the registry.
	 */
	private boolean checkWppCompletion = false;
	/**
	 * Set through setIsMandatoryFormsEdited and read by getClosingStatus and setUncompletedTab;
	 * the default true means no warning about forms until the flag is set to false.
	 */
	private boolean isVisitMandatoryFormsEdited = true;
	private ProgressDialog finishProgressDialog;
	public static final int EMERGENCY_UIN_ID_REQUEST = 11;
	public static final int EMERGENCY_UIF_ID_REQUEST = 12;
	/**
	 * Both are set by showEndVisitWithNotEditedMandatoryQuestionDialog: the emergency form id, and
	 * whether it came from the uif registry key rather than the uin key; finishVisit resets the id
	 * to 0 before a direct close.
	 */
	public boolean screenExitIsNewForm;
	public int screenExitEmergencyId;
	private CustomerCardViewModel viewModel;
	private StoreDocumentsHistoryFragment storageDocListFragment = null;
	/**
	 * Zero-based index of the tab selected once the tabs are configured.
	 */
	private int defaultCustomerCardTabNo;
	/**
	 * Written by the worker thread started in onCreate; null until that thread finishes, which
	 * isPossibleToConfigureTabs checks.
	 */
	private List<Pair<String, Bundle>> tabsToAdd;
	/**
	 * Set by populateInfoTextView when its queries finish; while it is false, configureTabs
	 * reopens the progress dialog.
	 */
	boolean customerDetailsQueryEnd = false;
	/**
	 * Set at the end of a successful configureTabs; isPossibleToConfigureTabs then refuses further
	 * configuration.
	 */
	boolean tabsConfigured = false;
	/**
	 * True between onStop and onStart; while true, tab configuration and the posted tab selection
	 * are put off.
	 */
	private boolean isAppInBackground = false;
	/**
	 * Set when the posted tab selection found the activity in the background, so onResume performs
	 * it instead.
	 */
	private boolean isPossibleToSetCurrentTab = false;
	/**
	 * Base arguments copied into every tab's Bundle; getClientInfo adds the company name to it
	 * from different threads, so every access is synchronized on it.
	 */
	Bundle bundle = new Bundle();

	/**
	 * Switches to the tab at index 1 when the activity receives a new intent, after setting the
	 * static notificationWasClicked flag on VisitFormListFragment; the new intent's extras are not
	 * read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		int currentTab = mTabHost.getCurrentTab();

		VisitFormListFragment.notificationWasClicked = true;

		if (mTabHost != null && currentTab != 1) {
			mTabHost.setCurrentTab(1);
		}
	}


	/**
	 * Reads the extras, stops a background service session that belongs to another customer,
	 * creates the view model, and starts a worker thread that reads the tab order and builds the
	 * tab list. The progress dialog shown here is replaced or closed later by configureTabs and
	 * applyInfoViewAttrs.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// init layout
		setContentView(R.layout.customer_card);

		// initialize extra params
		this.customerId = getIntent().getStringExtra(KLIENT_ID);
		// A missing name or address extra becomes an empty string; getClientInfo skips the
		// database only when both are non-empty.
		this.clientNameExtras = Optional.ofNullable(getIntent().getStringExtra(CLIENT_NAME_EXTRAS)).orElse("");
		this.clientAddressExtras = Optional.ofNullable(getIntent().getStringExtra(CLIENT_ADDRESS_EXTRAS)).orElse("");

		WppItemListSingleton.getInstance().initWppItemList(getApplicationContext(), customerId, null);

		Timber.i("Customer ID: %s", customerId);

		// Sets the same static flag that onNewIntent sets.
		if (BlueSharkOfflineVisitData.getInstance().isReadBlueSharkDataOffline()) {
			VisitFormListFragment.notificationWasClicked = true;
		}

		SharkBlueRunningServiceSharedData sharkBlueData = SharkBlueRunningServiceSharedData.getInstance();
		// Runs only when the shared service data is for a different customer and its data has not
		// been downloaded. The extras are copied before setEmpty clears the data, so the STOP
		// request still carries the old customer, visit, form and start date.
		if (!sharkBlueData.isEmpty() && !sharkBlueData.getCustomerId().equalsIgnoreCase(String.valueOf(customerId)) && !sharkBlueData.isDataDownloaded()) {
			Timber.i("Stoping shark blue CCS - 167");
			Bundle extras = new Bundle();
			extras.putString(CustomerCardScreen.KLIENT_ID, sharkBlueData.getCustomerId());
			extras.putString("visit_id", sharkBlueData.getVisitId());
			extras.putString("form_to_open", sharkBlueData.getFormId());
			extras.putString("startDate", sharkBlueData.getStartDate());
			sharkBlueData.setEmpty();
			SharkBlueRunningServiceSharedData.manageSharkBlueBackgroundService(this, "STOP", extras);
		}

		boolean workplanMode = getIntent().getBooleanExtra(
				CustomerCardScreen.WORKPLAN_MODE, false);
		this.viewModel = new CustomerCardViewModel(workplanMode, customerId, new CustomersListManager(this.customerId));
		subscribeToViewModel();

		// retrieve logo info
		this.viewModel.updateLogo();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(getString(R.string.app_name) + " - "
					+ getString(R.string.customers_title_bar));
		}

		// The extra is one-based, with a default of 1. After the decrement, 1 gives tab 0 and 3
		// gives tab 2, while 6 or more gives 5 or more and falls back to 0.
		defaultCustomerCardTabNo = getIntent().getIntExtra(
				DEFAULT_CUSTOMER_CARD_TAB_NO, 1);
		--defaultCustomerCardTabNo;
		if (defaultCustomerCardTabNo > 4) {
			defaultCustomerCardTabNo = 0;
		}

		// init widgets
		logoView = (ImageView) findViewById(R.id.logoView);
		logoView.setOnClickListener(this);
		infoTextView = (TextView) findViewById(R.id.customerCardTitleTextView);
		this.subRepBar = (ImageView) findViewById(R.id.sub_rep_bar);

		// init tabs
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// FragmentTabHost must be set up before configureTabs calls addTab.
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		showProgress();
		// The tab-order read and the customer query run off the UI thread, but configureTabs must
		// run on it. It is skipped here when the activity has gone to the background, and onStart
		// configures the tabs later.
		new Thread(() -> {
			Hashtable<String, String> tabOrderNames = this.viewModel.getTabOrder();
			synchronized (bundle) {
				// Called first for its side effect of putting the company name into bundle before
				// setupCustomerTabs copies it into each tab; its return value is dropped.
				getClientInfo();
				tabsToAdd = setupCustomerTabs(bundle, this.customerId, tabOrderNames);
			}
			runOnUiThread(() -> {
				if (!isAppInBackground && isPossibleToConfigureTabs()) {
					configureTabs(tabsToAdd);
				}
			});
		}).start();
	}

	/**
	 * Walks tab slots 1 to 6 of the tab-order table and returns, in slot order, the tab ids paired
	 * with their argument Bundles. A tab is skipped when its registry key "<id>_hide" is non-zero;
	 * that key defaults to 1 (hidden) for the merchant-list and visits-by-merchant tabs and to 0
	 * for the rest. The customer, visit and WPP tabs are added for any visit day, while the
	 * history and merchant tabs are added only for today. Empty slots are logged, and ids matching
	 * no case are dropped.
	 */
	private List<Pair<String, Bundle>> setupCustomerTabs(Bundle bundle, String customerId, Hashtable<String, String> tabOrderNames) {
		List<Pair<String, Bundle>> tabsToAdd = new ArrayList<>();
		for (int i = 1; i < 7; ++i) {
			String tabName = tabOrderNames.get(String.valueOf(i));
			if (tabName != null) {
				int registryTabMerchList = tabName.equals(TAB_MERCH_LIST) || tabName.equals(TAB_HISTORICAL_VISIT_BY_MERCH) ? 1 : 0;
				if (SysRegistryUtils.getInstance().getRegistryValue(tabName + "_hide", registryTabMerchList) == 0) {
					// Each tab gets its own copy of the shared base Bundle, so the company name
					// reaches all of them while the keys added per tab stay separate.
					Bundle b = new Bundle(bundle);
					boolean added = false;
					switch (tabName) {
						case TAB_MAIN:
							b.putString(KLIENT_ID, customerId);
							tabsToAdd.add(new Pair<>(TAB_MAIN, b));
							added = true;
							break;
						case TAB_VISIT:
							b.putString(KLIENT_ID, customerId);
							// The visit-day, unlock-visit, start-visit and form-to-open extras
							// pass from the launching intent to the visit fragment unchanged.
							b.putSerializable("sfa_form_list_fragment_visit_day",
									getIntent().getSerializableExtra(
											"sfa_form_list_fragment_visit_day"));
							b.putBoolean(
									"sfa_form_list_fragment_unlock_visit",
									getIntent().getBooleanExtra(
											"sfa_form_list_fragment_unlock_visit",
											false));
							b.putBoolean(START_VISIT, getIntent()
									.getBooleanExtra(START_VISIT, false));
							b.putString("form_to_open", getIntent()
									.getStringExtra("form_to_open"));
							tabsToAdd.add(new Pair<>(TAB_VISIT, b));
							added = true;
							break;
						case TAB_WPP_LIST:
							b.putString(KLIENT_ID, customerId);
							tabsToAdd.add(new Pair<>(TAB_WPP_LIST, b));
							added = true;
							break;
					}
					// History and merchant tabs are left out when the card was opened for another
					// day; isCurrentDay also returns true when no visit day was given.
					if (!added && isCurrentDay()) {
						switch (tabName) {
							case TAB_HISTORICAL_VISIT:
								b.putString(KLIENT_ID, customerId);
								b.putBoolean(
										"show_with_current_day",
										false);
								tabsToAdd.add(new Pair<>(TAB_HISTORICAL_VISIT, b));
								break;
							case TAB_HISTORICAL_DEPOT:
								b.putString(KLIENT_ID, customerId);
								tabsToAdd.add(new Pair<>(TAB_HISTORICAL_DEPOT, b));
								break;
							case TAB_HISTORICAL_VISIT_BY_MERCH:
								b.putString(KLIENT_ID, customerId);
								// This tab uses the same fragment class as TAB_HISTORICAL_VISIT;
								// the by_merch argument is what differs between the two.
								b.putBoolean("by_merch", true);
								b.putBoolean(
										"show_with_current_day",
										false);
								tabsToAdd.add(new Pair<>(TAB_HISTORICAL_VISIT_BY_MERCH, b));
								break;
							case TAB_HISTORICAL_SALES:
								b.putString("order_screen_client_id",
										customerId);
								b.putInt("order_screen_mode", 13);
								tabsToAdd.add(new Pair<>(TAB_HISTORICAL_SALES, b));
								break;
							case TAB_MERCH_LIST:
								b.putString(KLIENT_ID, customerId);
								tabsToAdd.add(new Pair<>(TAB_MERCH_LIST, b));
								break;
						}
					}
				}
			} else {
				Bpower2Logs.Companion.i(CustomerCardScreen.class.getSimpleName(), "no tab for index: " + i);
			}
		}
		return tabsToAdd;
	}

	/**
	 * Replaces all tabs with those in tabsToAdd, each mapped to its fragment class and icon. It
	 * then sizes the tab indicators, installs the tab-change listener and selects the default tab.
	 * An exception is only logged and leaves tabsConfigured false, so a later onStart can try
	 * again.
	 */
	private void configureTabs(List<Pair<String, Bundle>> tabsToAdd) {
		try {
			// Clearing first keeps a repeated call from duplicating tabs.
			mTabHost.clearAllTabs();
			for (Pair<String, Bundle> t : tabsToAdd) {
				String tab = t.first;
				Bundle b = t.second;
				switch (Objects.requireNonNull(tab)) {
					case TAB_MAIN:
						mTabHost.addTab(
								mTabHost.newTabSpec(tab).setIndicator("",
										getDrawable(R.drawable.tab_customer)),
								CustomerVisitMainFragment.class, b);
						break;
					case TAB_VISIT:
						mTabHost.addTab(
								mTabHost.newTabSpec(tab).setIndicator("",
										getDrawable(R.drawable.tab_visit)),
								VisitFormListFragment.class, b);
						break;
					case TAB_HISTORICAL_VISIT:
						mTabHost.addTab(
								mTabHost.newTabSpec(tab).setIndicator("",
										getDrawable(R.drawable.tab_historical_visits)),
								PreviousVisitsListFragment.class, b);
						break;
					case TAB_HISTORICAL_DEPOT:
						mTabHost.addTab(
								mTabHost.newTabSpec(tab).setIndicator("",
										getDrawable(R.drawable.tab_historical_depot)),
								StoreDocumentsHistoryFragment.class, b);
						break;
					case TAB_HISTORICAL_VISIT_BY_MERCH:
						mTabHost.addTab(
								mTabHost.newTabSpec(tab).setIndicator("",
										getDrawable(R.drawable.tab_historical_visits)),
								PreviousVisitsListFragment.class, b);
						break;
					case TAB_HISTORICAL_SALES:
						mTabHost.addTab(
								mTabHost.newTabSpec(tab).setIndicator("",
										getDrawable(R.drawable.tab_historical_sales_orders)),
								OrderPreviousFragment.class, b);
						break;
					case TAB_MERCH_LIST:
						mTabHost.addTab(
								mTabHost.newTabSpec(tab).setIndicator("",
										getDrawable(R.drawable.tab_supplier_for_visit)),
								MerchantsListFragment.class, b);
						break;
					case TAB_WPP_LIST:
						mTabHost.addTab(
								mTabHost.newTabSpec(tab).setIndicator("",
										getDrawable(R.drawable.tab_promo_plan)),
								viewModel.getWppListClass(), b);
						break;
				}
			}
			tabWidget = (TabWidget) findViewById(android.R.id.tabs);

			final int tabPadding = (int) getResources().getDimension(R.dimen.visit_tab_padding);
			final int tabWidth = (int) getResources().getDimension(R.dimen.visit_tab_min_width);
			// Each indicator gets the configured minimum width, the same padding on all four
			// sides, and 1.15 times its height truncated to whole pixels; a height of 60 becomes
			// 69.
			for (int i = 0; i < tabWidget.getChildCount(); ++i) {
				View v = tabWidget.getChildAt(i);
				v.getLayoutParams().width = tabWidth;
				v.setPadding(tabPadding, tabPadding, tabPadding, tabPadding);
				ViewGroup.LayoutParams params = v.getLayoutParams();
				params.height = (int) (params.height * 1.15);
			}
			// Every tab switch first tries saveVisitData. Switching to the historical-visit tab
			// also asks that fragment, if it is registered, to show the recent visit; failures
			// there are only logged.
			mTabHost.setOnTabChangedListener(tabId -> {
				saveVisitData();
				if (TAB_HISTORICAL_VISIT.equals(tabId) && previousVisitsListFragment != null) {
					try {
						previousVisitsListFragment.setShowRecentVisit(true);
						previousVisitsListFragment.showVisitOnTabChanged();
					} catch (Exception e) {
						Bpower2Logs.Companion.e(CustomerCardScreen.class.getSimpleName(), e.getMessage());
					}
				}
			});
			// Posted so the selection runs after the new tabs are attached; if the activity is in
			// the background by then, onResume makes the selection instead.
			mTabHost.post(() -> {
				if (!isAppInBackground) {
					mTabHost.setCurrentTab(defaultCustomerCardTabNo);
				} else {
					isPossibleToSetCurrentTab = true;
				}
			});
			// The dialog is reopened until populateInfoTextView sets customerDetailsQueryEnd;
			// applyInfoViewAttrs then closes it.
			dismissProgress();
			if (!customerDetailsQueryEnd) {
				showProgress();
			}
			tabsConfigured = true;
		} catch (Exception e) {
			Bpower2Logs.Companion.e(TAG, e.getMessage());
		}
	}

	/**
	 * Reacts to each logo model from the view model. A file found locally is loaded directly, a
	 * missing one is downloaded and then loaded by ImageDownloadListener, and a null file name
	 * hides the logo. logoId is stored for the listener's database lookup.
	 */
	private void subscribeToViewModel() {
		addDisposable(viewModel.getLogoModel().subscribe(logoModel -> {
			this.logoId = logoModel.getLogoId();
			if (logoModel.getLogoFileName() != null) {
				if (logoModel.isFileFound()) {
					loadLogoImage(logoModel.getLogoFileName(), logoModel.getNameWithExtension(), logoModel.getFileCrc(), false);
				} else {
					// The server path is the first segment of the stored file name plus the name
					// with extension; for "dir/123.bin" and "logo.png" it is "dir/logo.png".
					String serverFileName = logoModel.getLogoFileName().split("/")[0] + "/" + logoModel.getNameWithExtension();
					// Closed by ImageDownloadListener.fileDownloaded.
					showProgress();
					fileDownloadTask = new FileDownloadTask(this, new ImageDownloadListener(),
							serverFileName, false);
					fileDownloadTask.execute();
				}
			} else {
				logoView.setVisibility(ImageView.GONE);
			}
		}, Timber::e));
	}

	/**
	 * Dismisses any open dialog first, so progressDialog only ever refers to the one now showing.
	 */
	private void showProgress() {
		dismissProgress();
		progressDialog = ProgressDialog.show(CustomerCardScreen.this,
				"", getString(R.string.message_please_wait), true);
	}

	/**
	 * Does nothing when no dialog is open; clearing the field lets later calls see that.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Compares the launching intent's visit day with today as yyyy-MM-dd strings, so the time of
	 * day is ignored; without a Date extra the card counts as opened for today.
	 */
	private boolean isCurrentDay() {
		boolean isCurrentDay = true;
		Object visitDayObj = getIntent().getSerializableExtra(
				"sfa_form_list_fragment_visit_day");
		if (visitDayObj instanceof Date) {
			Date visitDay = (Date) visitDayObj;
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String dateVisitDay = dateFormat.format(visitDay);
			String dateCurrentDay = dateFormat.format(new Date());

			isCurrentDay = dateVisitDay.compareTo(dateCurrentDay) == 0;
		}
		return isCurrentDay;
	}

	/**
	 * Marks the activity as backgrounded. When it is finishing, any running background service
	 * session is stopped, with the shared data copied into the STOP extras before it is cleared.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		isAppInBackground = true;
		if (isFinishing()) {
			SharkBlueRunningServiceSharedData sharkBlueData = SharkBlueRunningServiceSharedData.getInstance();
			if (!sharkBlueData.isEmpty()) {
				Timber.i("Stoping shark blue CCS - 381");
				Bundle extras = new Bundle();
				extras.putString(CustomerCardScreen.KLIENT_ID, sharkBlueData.getCustomerId());
				extras.putString("visit_id", sharkBlueData.getVisitId());
				extras.putString("form_to_open", sharkBlueData.getFormId());
				extras.putString("startDate", sharkBlueData.getStartDate());
				sharkBlueData.setEmpty();
				SharkBlueRunningServiceSharedData.manageSharkBlueBackgroundService(this, "STOP", extras);
			}
		}
	}

	/**
	 * Performs the tab selection that configureTabs' posted task had to skip while the activity
	 * was in the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isPossibleToSetCurrentTab) {
			isPossibleToSetCurrentTab = false;
			mTabHost.setCurrentTab(defaultCustomerCardTabNo);
		}
	}

	/**
	 * The first start loads the header; a later start configures the tabs if the worker thread
	 * finished while the activity was stopped. The subtitle bar and the scheduled-sync check run
	 * on every start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		isAppInBackground = false;
		if (firstStart) {
			firstStart = false;
			readCustomerDetails();
		} else if (isPossibleToConfigureTabs()) {
			configureTabs(tabsToAdd);
		}
		drawSubtitleBar();
		SynchronizationSchedule.checkScheduledSync(this);
	}

	private void drawSubtitleBar() {
		SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, this);
	}

	/**
	 * Clicking the logo returns to the first tab.
	 */
	@Override
	public void onClick(View v) {
		if (v == logoView) {
			mTabHost.setCurrentTab(0);
		}
	}

	/**
	 * Method to load information about the customer visited to populate on the
	 * text view on screen top.
	 */
	private void readCustomerDetails() {
		// Closed by applyInfoViewAttrs once both the header text and the colours are ready.
		showProgress();
		// The header text and the colour pair are computed in parallel and combined into one
		// InfoViewAttrs, which is applied on the schedulers set by RxUtils.
		addDisposable(Single.zip(populateInfoTextView(), viewModel.getTextColor(), (text, textAndBackgroundId) ->
						new InfoViewAttrs(text,
								textAndBackgroundId.first, textAndBackgroundId.second))
				.compose(RxUtils.applySingleSchedulers()).subscribe(this::applyInfoViewAttrs, Timber::e));
		// The logo is reloaded here only when storage permission is already granted;
		// onRequestPermissionsResult reloads it when a grant arrives later.
		if (PermissionManager.checkExternalStoragePermission(this, PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION)) {
			prepareLogoView();
		}
	}

	/**
	 * Apply interface attributes received from database.
	 *
	 * @param viewAttrs view attributes like text, text color and background color
	 */
	private void applyInfoViewAttrs(InfoViewAttrs viewAttrs) {
		dismissProgress();
		infoTextView.setText(viewAttrs.getText());
		findViewById(android.R.id.tabcontent).setVisibility(View.VISIBLE);
		// Colours arrive as hex digits without '#', so "FF0000" becomes "#FF0000"; an empty string
		// keeps the current colour.
		if (viewAttrs.getTextColor().length() > 0) {
			infoTextView.setTextColor(Color.parseColor("#"
					+ viewAttrs.getTextColor()));
		}
		if (viewAttrs.getBackgroundColor().length() > 0) {
			infoTextView.setBackgroundColor(Color.parseColor("#"
					+ viewAttrs.getBackgroundColor()));
		}
	}

	/**
	 * Builds the header text inside a Single: client info, a newline, the visit-dates label and
	 * the last visit date, then " /" and the next planned visit date. It also sets
	 * customerDetailsQueryEnd and may post a missing-next-visit alert to the UI thread.
	 */
	private Single<String> populateInfoTextView() {
		return Single.fromCallable(() -> {
			String sloRodzaj = SysRegistryUtils.getInstance().getStringRegistryValue("klient_ostatnia_wizyta_bez_stanowisk", "");
			Bpower2Logs.Companion.i(CustomerCardScreen.class.getSimpleName(), "sloRodzaj: " + sloRodzaj);
			SQLiteDatabase readableDb = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			// Finds the latest visit day for this customer, excluding today and the rep kinds from
			// the registry. MAX yields one row with NULL when there are no visits, hence the null
			// check below.
			List<String> argList = new ArrayList<>();
			// The customer id must be added first because its placeholder comes before the NOT IN
			// list; addExcludedRepKinds receives the list and returns the text placed inside NOT
			// IN.
			argList.add(viewModel.getCustomerId());
			String excludedKinds = LastVisitTextColumnHelper.addExcludedRepKinds(argList);
			String sql = "SELECT MAX(WIZ_DZIEN) FROM "
					+ "WIZYTA " + "JOIN REP ON REP_ID = WIZ_ID_REP "
					+ "WHERE WIZ_ID_KLIENT = ? AND REP_SLO_RODZAJ NOT IN (" + excludedKinds + ") "
					+ "AND WIZ_DZIEN <> date('now')";
			String[] args = argList.toArray(new String[0]);
			Cursor c = readableDb.rawQuery(sql, args);
			String lastVisit;
			StringBuilder sBuffer = new StringBuilder();
			sBuffer.append(getClientInfo());
			sBuffer.append("\n").append(getString(R.string.label_customer_visits_dates));
			// A null, empty or literal "null" date falls back to the empty-visit label.
			if (c.moveToFirst()) {
				// last visit date
				if (c.getString(0) != null && !c.getString(0).equals("null")
						&& !c.getString(0).equals("")) {
					lastVisit = " " + c.getString(0);
				} else {
					lastVisit = " " + getString(R.string.last_visit_empty_label);
				}
			} else {
				lastVisit = " " + getString(R.string.last_visit_empty_label);
			}
			c.close();
			sBuffer.append(lastVisit);
			// next visit date
			String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);

			// Picks the earliest date after today on an active route of the current rep that
			// contains this customer.
			sql = "select TRN_DATA from TRASA join TRASA_NAZWA on TRN_ID = TRA_ID_TRASA where TRN_ID_REP = ? and TRA_ID_KLIENT = ? and TRN_DATA > date('now') and TRN_AKTYW = 1 order by TRN_DATA asc";
			String[] args2 = {repId, viewModel.getCustomerId()};
			String nextVisit = " ";
			c = readableDb.rawQuery(sql, args2);
			if (c.moveToFirst()) {
				if (c.getString(0) != null && !c.getString(0).equals("null")
						&& !c.getString(0).equals("")) {
					nextVisit += c.getString(0);
				} else {
					nextVisit += getString(R.string.last_visit_empty_label);
				}

			} else {
				// When no visit is planned, an alert is posted to the UI thread, but only outside
				// work-plan mode and when the registry switch is 1.
				if (!viewModel.isWorkPlanMode()
						&& SysRegistryUtils.getInstance().getRegistryValue(
						"visit_message_missing_next_visit", 0) == 1) {
					runOnUiThread(() -> {
						DialogFactory
								.getAlertDialog(
										CustomerCardScreen.this,
										getString(R.string.no_planned_visit_for_this_customer))
								.show();

					});
				}
				nextVisit += getString(R.string.last_visit_empty_label);
			}
			c.close();
			// Tells configureTabs it need not reopen the progress dialog.
			customerDetailsQueryEnd = true;
			return sBuffer.toString() + " /" + nextVisit;
		}).compose(RxUtils.applySingleSchedulers());
	}

	/**
	 * Returns "name (id)\naddress" from the intent extras when both are non-empty; otherwise it
	 * reads the KLIENT row and returns "name (id)\ncity, street number". Both paths store the
	 * company name in bundle under COMPANY_NAME. With no matching row the result is an empty
	 * string and bundle is left unchanged. Called from onCreate's worker thread and from
	 * populateInfoTextView.
	 */
	private String getClientInfo() {
		if (!clientNameExtras.isEmpty() && !clientAddressExtras.isEmpty()) {
			synchronized (bundle) {
				bundle.putString(COMPANY_NAME,
						clientNameExtras);
			}
			return clientNameExtras + " (" + viewModel.getCustomerId() + ")\n" + clientAddressExtras;
		}
		SQLiteDatabase readableDb = SFARuntime.getInstance().getSfaDb()
				.getReadableDatabase();
		String sql = "select KLI_NAZWA, KLI_MIEJSCOWOSC, KLI_ULICA, KLI_NRDOMU from KLIENT where KLI_ID = ?";
		String[] args = {viewModel.getCustomerId()};
		Cursor c = readableDb.rawQuery(sql, args);
		String clientInfo = "";
		if (c.moveToFirst()) {
			// company name
			String customerName = c.getString(0);
			String customerCity = c.getString(1);
			String customerStreet = c.getString(2);
			String customerHouseNumber = c.getString(3);

			// A street or house number that is null or the text "null" becomes empty, so "Town",
			// null, "5" gives "Town,  5"; the city is used as read.
			customerStreet = customerStreet == null
					|| customerStreet.equalsIgnoreCase("null") ? ""
					: customerStreet;
			customerHouseNumber = customerHouseNumber == null
					|| customerHouseNumber.equalsIgnoreCase("null") ? ""
					: customerHouseNumber;

			clientInfo = customerName + " ("
					+ viewModel.getCustomerId() + ")\n"
					+ customerCity + ", " + customerStreet + " "
					+ customerHouseNumber;
			synchronized (bundle) {
				bundle.putString(COMPANY_NAME,
						customerName);
			}
		}
		c.close();
		return clientInfo;
	}

	/**
	 * The new logo data arrives through the subscription made in subscribeToViewModel.
	 */
	private void prepareLogoView() {
		viewModel.updateLogo();
	}

	/**
	 * The three VisitListBlockInterface methods delegate to the view model.
	 */
	@Override
	public boolean isShowListForThisCustomer() {
		return viewModel.isShowListForThisCustomer();
	}

	@Override
	public boolean isBlockVisitForDeletedCustomers() {
		return viewModel.isBlockVisitForDeletedCustomers();
	}

	@Override
	public String getBlockedMessage() {
		return viewModel.getBlockedMessage();
	}

	/**
	 * Load image from a file located on the SD card.
	 *
	 * @param logoImageFiname Filename of the logo file to be loaded.
	 */
	private void loadLogoImage(String logoImageFiname, String logoName, String logoHash, boolean deleteAfterLoad) {
		// When the binary file task finishes, the image is decoded in two passes: first bounds
		// only, then at a reduced sample size.
		Bpower2Logs.Companion.i(CustomerCardScreen.class.getSimpleName(), "Logo file name: " + logoImageFiname + "; name with extension: " + logoName);
		new SimpleFormItem.OpenBinaryFileTask(this, logoImageFiname, logoName, logoHash, deleteAfterLoad, new ImageDownloadListener()) {
			@Override
			protected void onPostExecute(Void result) {
				progressDialog.dismiss();
				if (fileBytes != null) {
					// Load image scaled to view dimensions.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length, options);
					Bitmap bitmap;
					int viewWidth = logoView.getWidth();
					int viewHeight = logoView.getHeight();
					// Before layout the view reports zero size, so a quarter of the screen width
					// and the header text height are used instead.
					if (viewWidth == 0 || viewHeight == 0) {
						Display display = getWindowManager().getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						viewWidth = size.x / 4;
						viewHeight = infoTextView.getHeight();
					}
					int imageWidth = options.outWidth;
					int imageHeight = options.outHeight;
					// The sample size is the smaller of the width and height ratios; an 800x400
					// image in a 200x50 view gives min(4, 8) = 4. Math.max(…, 1) avoids dividing
					// by zero, and BitmapFactory treats a value of 1 or less as no downsampling.
					int sampleSize = Math.min(imageWidth / Math.max(viewWidth, 1), imageHeight / Math.max(viewHeight, 1));
					options.inJustDecodeBounds = false;
					options.inSampleSize = sampleSize;
					options.inPurgeable = true;
					// The second pass decodes from binaryFile's path; fileBytes were used only to
					// read the bounds.
					bitmap = BitmapFactory.decodeFile(binaryFile.getAbsolutePath(), options);
					logoView.setImageBitmap(bitmap);
					logoView.setVisibility(ImageView.VISIBLE);
				}
			}
		}.execute();
	}

	/**
	 * System back runs every exit check, starting with the print queue.
	 */
	@Override
	public void onBackPressed() {
		onBackPressed(true);
	}

	/**
	 * Exit path. A pending print queue for this customer asks first. Work-plan mode finishes the
	 * visit without the location check. Otherwise the visit finishes unless the location check
	 * blocked it or opened its own dialog. Passing false skips only the print-queue step.
	 */
	public void onBackPressed(boolean checkClearQueueData) {
		if (checkClearQueueData && PrintQueueSingleton.getInstance().isNotEmptyQueueData(customerId)) {
			showClearQueueDataAlertDialog();
			return;
		} else if (viewModel.isWorkPlanMode()) {
			finishVisit();
			return;
		}
		if (!blockCustomerCardWithoutCustomerLocation()) {
			finishVisit();
		}
	}

	/**
	 * Yes clears the queue and runs the full back handling again, which checks the queue once
	 * more; No keeps the queue and runs the back handling without the queue check.
	 */
	private void showClearQueueDataAlertDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(getString(R.string.clear_queue_alert_dialog_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_button_yes),
						(dialog, id) -> {
							PrintQueueSingleton.getInstance().clearData();
							dialog.dismiss();
							onBackPressed();
						})
				.setNegativeButton(getString(R.string.dialog_button_no),
						((dialog, id) -> {
							dialog.dismiss();
							onBackPressed(false);
						}));
		alertDialogBuilder.show();
	}

	/**
	 * Returns true when leaving must wait. Registry value 1, the default, blocks with a message
	 * unless the view model allows exit. Value 2 asks whether to read the location now, saving it
	 * on Yes and finishing the visit on No. Value 0, any other value, or a customer that passes
	 * checkCustomerStatus returns false.
	 */
	public boolean blockCustomerCardWithoutCustomerLocation() {
		SysRegistryUtils sysRegistryUtils = SysRegistryUtils.getInstance();
		int gpsForVisitMandatory = sysRegistryUtils.getRegistryValue(
				"gps_location_mandatory_event_5", 1);
		// block only if location is mandatory and the customer has none
		if (gpsForVisitMandatory != 0
				&& !CustomerFormUtils.checkCustomerStatus(viewModel.getCustomerId())) {
			if (gpsForVisitMandatory == 1 && !viewModel.isAllowedToExitVisit()) {
				DialogFactory.getAlertDialog(CustomerCardScreen.this,
						getString(R.string.no_customer_location_message)).show();
				return true;
			}
			if (gpsForVisitMandatory == 2) {
				DialogFactory
						.getYesNoAlertDialog(
								CustomerCardScreen.this,
								getString(R.string.no_customer_location_read_now_question),
								READ_CUSTOMER_LOCATION_QUESTION_DLG_ID,
								(dialogId, which) -> {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										saveCustomerLocation();
									} else {
										finishVisit();
									}
								})
						.show();
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows a wait dialog, may open the visit report, then works out the closing status off the
	 * main thread. The visit data is saved before either the mandatory-items dialog is shown or
	 * the visit is closed directly.
	 */
	private void finishVisit() {
		finishProgressDialog = ProgressDialog.show(CustomerCardScreen.this, "",
				getString(R.string.message_please_wait), true);

		checkVisitReport();

		addDisposable(getClosingStatus().compose(RxUtils.applySingleSchedulers()).subscribe(statusPair -> {
			finishProgressDialog.cancel();
			saveVisitData();
			if (statusPair.first) {
				showEndVisitWithNotEditedMandatoryQuestionDialog(true, 0, statusPair.second);
			} else {
				screenExitEmergencyId = 0;
				closeVisit(true);
			}
		}, Timber::e));
	}

	/**
	 * The pair's first value says whether to warn about unfinished mandatory work, and the second
	 * whether incomplete WPP items caused it. checkWppCompletion stays true only if it was already
	 * true and the registry switch is 1, so this call can turn it off. A customer without a shown
	 * list, or one blocked as deleted, gives (false, false) unless unlock mode is on.
	 */
	private Single<Pair<Boolean, Boolean>> getClosingStatus() {
		return Single.fromCallable(() -> {
			boolean showEndVisitWithNotEditedMandatoryQuestdialog = false;
			boolean wppOffersNotCompleted = false;
			if (checkWppCompletion) {
				checkWppCompletion = SysRegistryUtils.getInstance().getRegistryValue("visit_block_work_on_incomplete_mandatory_wpp", 0) == 1;
			}

			boolean unlockVisitMode = getIntent().getBooleanExtra("sfa_form_list_fragment_unlock_visit", false);
			if (!(isShowListForThisCustomer() && !isBlockVisitForDeletedCustomers()) && !unlockVisitMode) {
				return new Pair<>(false, false);
			}
			if (checkWppCompletion) {
				showEndVisitWithNotEditedMandatoryQuestdialog = WppListFragment.isWppNotCompleted(viewModel.getCustomerId());
				wppOffersNotCompleted = showEndVisitWithNotEditedMandatoryQuestdialog;
			}
			if (!showEndVisitWithNotEditedMandatoryQuestdialog) {
				// When the visit-list fragment exists, its reported flag is used; otherwise the
				// database is checked, but only when WPP checking is on.
				if (visitListFragment != null) {
					showEndVisitWithNotEditedMandatoryQuestdialog = !isVisitMandatoryFormsEdited;
				} else if (checkWppCompletion) {
					showEndVisitWithNotEditedMandatoryQuestdialog = !isVisitFormsEdited();
				}
			}
			return new Pair<>(showEndVisitWithNotEditedMandatoryQuestdialog, wppOffersNotCompleted);
		});
	}

	/**
	 * Cancels any logo download still running.
	 */
	@Override
	protected void onDestroy() {
		if (fileDownloadTask != null) {
			fileDownloadTask.cancel(true);
		}
		super.onDestroy();
	}


	/**
	 * True when today's visit by this rep for this customer has a PRODINFO_MERCH row or, failing
	 * that, a PRODINFO_FORM row. No visit today (id 0) gives false. The day is matched as
	 * yyyy-MM-dd through the d alias for date(WIZ_DZIEN).
	 */
	private boolean isVisitFormsEdited() {
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		Date dnow = Calendar.getInstance().getTime();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(dnow);
		String sql = "select WIZ_ID, date(WIZ_DZIEN) as d from WIZYTA where WIZ_ID_REP = ? and WIZ_ID_KLIENT = ? and d = ?";
		String[] args = {repId, viewModel.getCustomerId(), today};
		Cursor c = db.rawQuery(sql, args);
		int visitId = 0;
		if (c.moveToFirst()) {
			visitId = c.getInt(0);
		}
		c.close();
		if (visitId == 0) {
			return false;
		}
		boolean isVisitEdited = false;
		Cursor cursor = SFARuntime
				.getInstance()
				.getSfaDb()
				.getReadableDatabase()
				.query("PRODINFO_MERCH", new String[]{"PIM_ID_UIN"},
						"PIM_ID_WIZYTA=?", new String[]{visitId + ""}, null,
						null, null);
		if (cursor.moveToFirst()) {
			isVisitEdited = true;
		}
		cursor.close();
		if (!isVisitEdited) {
			cursor = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.query("PRODINFO_FORM", new String[]{"PIF_ID"},
							"PIF_ID_REF=?", new String[]{visitId + ""}, null,
							null, null);
			if (cursor.moveToFirst()) {
				isVisitEdited = true;
			}
			cursor.close();
		}
		return isVisitEdited;
	}


	/**
	 * Returns early without GPS permission; onRequestPermissionsResult shows a dialog if
	 * permission is denied. A non-numeric customer id is sent as 0. An existing location is marked
	 * for deletion when the view model says it should not be overwritten. This activity is the
	 * listener, so continueAction forwards the result to the customer fragment.
	 */
	private void saveCustomerLocation() {
		if (!PermissionManager.checkGpsPermission(this, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)) {
			return;
		}
		int objectId = 0;
		try {
			objectId = Integer.parseInt(viewModel.getCustomerId());
		} catch (Exception e) {
			objectId = 0;
		}
		LocationManagerParams params = new LocationManagerParams();
		boolean hasGpsLocation = CustomerFormUtils.checkCustomerStatus(viewModel.getCustomerId());
		boolean deleteGPS = false;
		if (hasGpsLocation) {
			deleteGPS = !viewModel.gpsStatusToOverwrite();
		}
		SFARuntime
				.getInstance()
				.getSfaLocationManager()
				.storeLocationEvent(this,
						5, objectId, this,
						params, deleteGPS);
	}

	/**
	 * Outside work-plan mode, opens the visit report before closing: registry value 2 always opens
	 * it, value 1 only when the current visit was started by the user, and any other value never.
	 * Each case also needs a visit-list fragment and a non-zero visit id.
	 */
	private void checkVisitReport() {
		int visitScoreRegistry = SysRegistryUtils.getInstance()
				.getRegistryValue("visit_score_show_on_finish", 0);
		if (!viewModel.isWorkPlanMode()
				&& visitScoreRegistry != 0) {
			boolean showReport = false;
			switch (visitScoreRegistry) {
				case 2:
					showReport = true;
					break;
				case 1:
					if (visitListFragment != null) {
						CustomerVisit currentVisit = visitListFragment
								.getCurrentCustomerVisit();
						if (currentVisit != null
								&& currentVisit.isStartByUser()) {
							showReport = true;
						}
					}
					break;
			}
			if (showReport && visitListFragment != null) {
				CustomerVisit currentCustomerVisit = visitListFragment
						.getCurrentCustomerVisit();
				if (currentCustomerVisit != null
						&& currentCustomerVisit.getVisitId() != 0) {
					Intent intent = new Intent(this, ReportScreen.class);
					intent.putExtra("report_screen_report_mode", ReportScreen.VISIT_REPORT_MODE);
					intent.putExtra("report_screen_visit_id",
							currentCustomerVisit.getVisitId());
					intent.putExtra("customer_id",
							viewModel.getCustomerId());
					intent.putExtra("report_of_audited_rep",
							false);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Builds the dialog for unfinished mandatory work. Registry value 0 gives a warning with Yes
	 * (close the visit) and No (go to the unfinished tab). A non-zero value blocks, except that
	 * value 2 with no WPP result and no mandatory form edited today falls back to the warning. A
	 * block offers an emergency reason form when one is configured; otherwise it shows only OK,
	 * which goes to the unfinished tab.
	 */
	private void showEndVisitWithNotEditedMandatoryQuestionDialog(
			final boolean positiveAction, int screenExitMode, boolean wppOffersNotCompleted) {
		boolean anyMandatoryFormEdited = true;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		int notEditedMandatoryItemRegistry = SysRegistryUtils.getInstance().getRegistryValue(
				"visit_block_work_on_incomplete_mandatory_item", 0);
		if (notEditedMandatoryItemRegistry == 2) {
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
			String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
			String sql = "select * from "
					+ "WPP_FORM_WYNIK join WPP_ETAP on WFW_ID_ETAP = WPT_ID "
					+ "join WPP_DEF on WPD_ID = WPT_ID_DEF "
					+ "where WFW_ID_REP=? and WFW_ID_KLIENT = ? "
					+ "and WFW_DATA = ? and WPD_ENUM_STATUS = 2";
			String[] args = {repId, viewModel.getCustomerId(), today};
			Cursor c = db.rawQuery(sql, args);
			anyMandatoryFormEdited = c.moveToFirst();
			c.close();
			if (!anyMandatoryFormEdited && visitListFragment != null) {
				anyMandatoryFormEdited = visitListFragment
						.isAnyMandatoryFormEdited();
			}
		}
		if (notEditedMandatoryItemRegistry != 0 && anyMandatoryFormEdited) {
			screenExitEmergencyId = 0;
			screenExitIsNewForm = false;
			// emergency uif id first, uin id as fallback
			try {
				screenExitEmergencyId = SysRegistryUtils.getInstance()
						.getRegistryValue("visit_block_work_emergency_uif_id",
								0);
				// screenExitIsNewForm is true only when the uif key supplied the id.
				screenExitIsNewForm = screenExitEmergencyId != 0;
			} catch (Exception e) {
				screenExitEmergencyId = 0;
			}
			if (screenExitEmergencyId == 0) {
				try {
					screenExitEmergencyId = SysRegistryUtils.getInstance()
							.getRegistryValue(
									"visit_block_work_emergency_uin_id", 0);
				} catch (Exception e) {
					screenExitEmergencyId = 0;
				}
			}
			if (screenExitEmergencyId != 0) {
				alertDialogBuilder
						.setMessage(
								R.string.message_visit_mandatory_forms_show_reason_form)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.button_yes_label),
								(dialog, id) -> {
									dialog.cancel();
									closeVisit(positiveAction);
								})
						.setNegativeButton(getString(R.string.button_no_label),
								(dialog, id) -> dialog.cancel());
			} else {
				alertDialogBuilder
						.setMessage(
								wppOffersNotCompleted ? R.string.message_visit_mandatory_wpp_not_completed
										: R.string.message_visit_mandatory_forms_not_edited_block)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.button_ok_label),
								(dialog, id) -> {
									dialog.cancel();
									setUncompletedTab(wppOffersNotCompleted);
								});
			}
		} else {
			alertDialogBuilder
					.setMessage(
							wppOffersNotCompleted ? R.string.wpp_offers_not_completed_warning
									: R.string.message_visit_mandatory_forms_not_edited)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.button_yes_label),
							(dialog, id) -> {
								dialog.cancel();
								closeVisit(positiveAction);
							})
					.setNegativeButton(getString(R.string.button_no_label),
							(dialog, id) -> {
								dialog.cancel();
								setUncompletedTab(wppOffersNotCompleted);
							});
		}

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Moves from tab 1 to tab 2 when the mandatory forms are marked edited, and from tab 2 to tab
	 * 1 unless the WPP items caused the warning; any other tab stays selected.
	 */
	private void setUncompletedTab(boolean checkWpp) {
		int tabNum = mTabHost.getCurrentTab();

		if (tabNum == 1 && isVisitMandatoryFormsEdited) {
			mTabHost.setCurrentTab(2);
		} else if (tabNum == 2 && !checkWpp) {
			mTabHost.setCurrentTab(1);
		}
	}

	/**
	 * Delegates to the visit-list fragment when one is registered; otherwise it just finishes the
	 * activity.
	 */
	private void closeVisit(boolean positiveAction) {
		if (visitListFragment != null) {
			visitListFragment.closeVisit(positiveAction, false);
		} else {
			finish();
		}
	}

	public void setRefreshVisitList(boolean isRefresh) {
		viewModel.setRefreshVisitList(isRefresh);
	}

	public boolean getRefreshVisitList() {
		return viewModel.getRefreshVisitList();
	}

	/**
	 * Reloads the header and refreshes the visit list; a failing refresh is logged and ignored.
	 */
	public void onCustomerDataChanged() {
		readCustomerDetails();
		try {
			if (visitListFragment != null) {
				visitListFragment.refreshVisitList();
			}
		} catch (Exception e) {
			Bpower2Logs.Companion.e(CustomerCardScreen.class.getSimpleName(), e.getMessage() + " CustomerVisitScreen not refreshed, it wasn't opened");
		}
	}

	public void setAllowedToExit(boolean allowed) {
		viewModel.setAllowedToExitVisit(allowed);
	}

	/**
	 * Fragments are passed in through these setters; the activity uses the references when
	 * closing, for permission results and for location callbacks.
	 */
	public void setVisitListFragment(VisitFormListFragment visitListFragment) {
		this.visitListFragment = visitListFragment;
	}

	public void setCustomerVisitMainFragment(CustomerVisitMainFragment customerVisitMainFragment) {
		this.customerVisitMainFragment = customerVisitMainFragment;
	}

	public void setPreviousVisitsListFragment(PreviousVisitsListFragment fragment) {
		this.previousVisitsListFragment = fragment;
	}

	public void setStorageDocListFragment(StoreDocumentsHistoryFragment storageDocListFragment) {
		this.storageDocListFragment = storageDocListFragment;
	}

	/**
	 * Location results from storeLocationEvent go to the customer fragment if it is registered.
	 */
	@Override
	public void continueAction(LocationManagerParams params) {
		if (customerVisitMainFragment != null) {
			customerVisitMainFragment.continueAction(params);
		}
	}

	public void setCheckWppCompletion(boolean checkWppCompletion) {
		this.checkWppCompletion = checkWppCompletion;
	}

	/**
	 * Also turns on WPP checking, so the next getClosingStatus consults the registry and this
	 * flag.
	 */
	public void setIsMandatoryFormsEdited(boolean isVisitMandatoryFormsEdited) {
		checkWppCompletion = true;
		this.isVisitMandatoryFormsEdited = isVisitMandatoryFormsEdited;
	}

	/**
	 * Writes today's date into the customer's KLI_DATA field numbered by the registry and queues
	 * that row for upload, both in one transaction. A failed replace returns before
	 * setTransactionSuccessful, so endTransaction rolls the transaction back. The in-memory
	 * customer list is updated only after success. Called on every tab change and when a visit
	 * finishes.
	 */
	private void saveVisitData() {
		if (!isPossibleToSaveVisitData()) {
			return;
		}
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb()
				.getWritableDatabase();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String todayDate = dateFormat.format(new Date());
		int customerCardFieldNumber = SysRegistryUtils.getInstance()
				.getRegistryValue(
						"customer_card_update_last_visit_date_field_no", 0);
		db.beginTransaction();
		try {
			ContentValues valuesKliData = new ContentValues();
			valuesKliData.put("KLD_ID_KLIENT", customerId);
			valuesKliData.put("KLD_NR", customerCardFieldNumber);
			valuesKliData.put("KLD_DATA", todayDate);
			// replace inserts or overwrites the row and returns -1 on error.
			long id = db.replace("KLI_DATA", null, valuesKliData);
			if (id == -1) {
				return;
			}
			// The stored row is read back as text to fill the upload queue entry.
			String rowInsertQuery = SFARuntime.getInstance().getSfaDb()
					.selectRowQueryAsString("select * from KLI_DATA where KLD_ID_KLIENT = " + customerId
							+ " AND KLD_NR = " + customerCardFieldNumber);
			ContentValues valuesPrintQueue = new ContentValues();
			valuesPrintQueue.put("table_name", "KLI_DATA");
			valuesPrintQueue.put("fields", rowInsertQuery);
			valuesPrintQueue.put("type", "upload_update");
			valuesPrintQueue.put("is_main_table", "0");

			id = db.replace("scn_upload", null, valuesPrintQueue);
			if (id == -1) {
				return;
			}
			db.setTransactionSuccessful();
			CustomersList.getInstance().setCustomerFieldValue(
					String.valueOf(customerId),
					String.valueOf(customerCardFieldNumber), todayDate);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Requires a registered visit-list fragment reporting all mandatory forms filled, and the
	 * registry switch set to 1.
	 */
	private boolean isPossibleToSaveVisitData() {
		boolean isAllMandatoryFieldsFilled = visitListFragment != null
				&& visitListFragment.isAllMandatoryFormFilled();
		return isAllMandatoryFieldsFilled
				&& SysRegistryUtils.getInstance().getRegistryValue(
				"customer_card_update_last_visit_date", 0) == 1;
	}

	/**
	 * Routes each permission result to the action waiting for it; only the first grant result is
	 * checked, and an empty result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case PermissionManager.REQUEST_EXTERNAL_STOREGE_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					prepareLogoView();
				}
				break;
			case SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
					PermissionManager.showNoGpsPermissionDialog(CustomerCardScreen.this);
				}
				break;
			case StoreDocumentsHistoryFragment.REQUEST_EXTERNAL_STORAGE_STORE_DOC_CONFIRM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (storageDocListFragment != null) {
						storageDocListFragment.proceedConfirmation();
					}
				}
				break;
			case CustomerVisitMainFragment.REQUEST_EXTERNAL_STORAGE_SHOW_INFO_PERMISSION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (customerVisitMainFragment != null) {
						customerVisitMainFragment.showInfoAccessGranted();
					}
				}
				break;
		}
	}

	/**
	 * A sync started on visit exit closes the visit when it returns, whatever its result. A report
	 * request shows the dialog manager's current message again. A barcode result is processed only
	 * with RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SYNC_ON_VISIT_EXIT_REQUEST) {
			closeVisit(true);
		} else if (requestCode == SfaDialogManager.REPORT_REQUEST
				&& visitListFragment.getSfaDialogManager() != null) {
			visitListFragment.getSfaDialogManager().showCurrentMessage();
		}

		if (resultCode == RESULT_OK && requestCode == ZebraProductBarcodeInterpreter.ZEBRA_PRODUCT_BARCODE_REQUEST_CODE) {
			new ZebraProductBarcodeInterpreter(this, resultCode, data, customerId).processBarcodeData();
		}
	}

	/**
	 * Tabs are configured once, only after the worker thread has produced them and while the
	 * activity is alive.
	 */
	private boolean isPossibleToConfigureTabs() {
		return !tabsConfigured && tabsToAdd != null && !isFinishing() && !isDestroyed();
	}

	/**
	 * Handles the logo download result. On success, the blob row for logoId gives the local file
	 * name; the downloaded file under SFA/pdata is renamed to it and loaded with deleteAfterLoad
	 * set. An empty file is deleted and the logo hidden, any other code also hides it, and both
	 * cases show a toast.
	 */
	private class ImageDownloadListener implements FileDownloadTask.FileDownloadListener {
		@Override
		public void fileDownloaded(int responseCode, String fileName, Activity activity) {
			dismissProgress();
			if (responseCode == FileDownloadTask.DOWNLOAD_OK) {
				SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
				Cursor cursor = db.rawQuery("select DPB_PLIK_NAZWA, DPB_NAZWA, DPB_CRC from DANE_PODST_BLOB where DPB_ID = ?",
						new String[]{String.valueOf(logoId)});
				String fileName2 = null;
				String logoName = null;
				String logoHash = null;
				if (cursor.moveToFirst()) {
					fileName2 = cursor.getString(0);
					logoName = cursor.getString(1);
					logoHash = cursor.getString(2);
				}
				cursor.close();
				File fileFrom = new File(
						Environment.getExternalStorageDirectory(), "SFA/pdata/"
						+ fileName);
				File fileTo = new File(Environment.getExternalStorageDirectory(),
						"SFA/pdata/" + fileName2);
				fileFrom.renameTo(fileTo);
				loadLogoImage(fileName2, logoName, logoHash, true);
			} else if (responseCode == FileDownloadTask.DOWONLOAD_EMPTY_FILE) {
				logoView.setVisibility(ImageView.GONE);
				File file = new File(Environment.getExternalStorageDirectory(), "SFA/pdata/" + fileName);
				if (file.exists()) {
					file.delete();
				}
				Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.logo_download_error, Toast.LENGTH_LONG).show();
			} else {
				logoView.setVisibility(ImageView.GONE);
				Toast.makeText(SFARuntime.getInstance().getAppContext(), R.string.logo_download_error, Toast.LENGTH_LONG).show();
			}
		}
	}
}
