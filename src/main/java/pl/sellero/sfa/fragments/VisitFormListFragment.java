/*
 * Runs the visit tab of a customer card: it loads the forms and documents available for the
 * customer's visit, lets the user start and end that visit, and opens each list row in the screen
 * that matches its type. A background task gathers the rows from the local database and registry,
 * orders them by the chosen section and hands them to the adapter; a tap then passes a form-order
 * check and, if needed, a start-visit question before a form screen starts. Starting and ending
 * can wait for a stored GPS location, in which case the location manager re-enters through
 * continueAction. State shared by these paths lives in the CustomerVisit object, the adapter and a
 * few static flags that survive while form screens are in front. Several paths need the host to be
 * a CustomerCardScreen that also implements VisitListBlockInterface.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.VisitListAdapter;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomerFormUtils;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.LocationManagerParams;
import pl.sellero.sfa.data.LocationManagerUtils;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SFALocationManager;
import pl.sellero.sfa.data.SFALocationManagerListener;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.VisitManagerHelper;
import pl.sellero.sfa.functions.CustomerCardRefresh;
import pl.sellero.sfa.functions.FormLauncher;
import pl.sellero.sfa.functions.LastVisitTextColumnHelper;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.presentation.newform.NewFormActivity;
import pl.sellero.sfa.presentation.newform.NewFormFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.screens.AuditNewFormScreen;
import pl.sellero.sfa.screens.AuditOldFormScreen;
import pl.sellero.sfa.screens.MonitoringHeaderScreen;
import pl.sellero.sfa.screens.MonitoringScreen;
import pl.sellero.sfa.screens.OrderScreen;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.SalesVansellingScreen;
import pl.sellero.sfa.screens.StoreDocumentDetailsMain;
import pl.sellero.sfa.screens.VisitFormScreen;
import pl.sellero.sfa.screens.VisitNoteDialog;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.system.AuditFormFilter;
import pl.sellero.sfa.system.ConfirmStoreDocumentTask;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.ReportProgressTimer;
import pl.sellero.sfa.system.ReportsGeneratorTask;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.system.StoreDocumentStatusTask;
import pl.sellero.sfa.system.StoreDocumentStatusTaskListener;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.system.VisitFormsUtils;
import pl.sellero.sfa.system.VisitListBlockInterface;
import pl.sellero.sfa.system.VisitSynchronization;
import pl.sellero.sfa.system.synch.AutoSynchConditions;
import pl.sellero.sfa.system.synch.AutoSynchHelper;
import pl.sellero.sfa.system.synch.VisitSyncConfig;
import pl.sellero.sfa.system.synch.VisitSynchConditions;
import pl.sellero.sfa.utils.internet.DataTransferSpeed;
import pl.sellero.sfa.utils.internet.InternetUtils;
import pl.sellero.sfa.utils.internet.UploadSpeedTest;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.visit.CustomerName;
import pl.sellero.sfa.utils.visit.SurveyFillChecker;
import pl.sellero.sfa.utils.visit.VisitContainerTable;
import pl.sellero.sfa.utils.visit.VisitFromDB;

import timber.log.Timber;

/**
 * The fragment passes itself as the callback to the dialogs, background tasks and location manager
 * it starts, so each interface method below is an entry point reached after one of those finishes
 * rather than straight from the UI.
 */
public class VisitFormListFragment extends BaseSupportFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, DialogInterface.OnCancelListener,
		ConfirmStoreDocumentTask.ConfirmStoreDocumentTaskListener, StoreDocumentStatusTaskListener,
		FormSaveTaskListener, SFALocationManagerListener, DialogFactoryListener {

	private static final String TAG = "VisitFormListFragment";

	private static final int DEFAULT_POS = -1;

	/**
	 * Shared by every instance: GetVisitListTask.onPreExecute creates and starts this trace and
	 * sets the flag below to TRUE; the audit-filter callback finishes it and sets the flag to
	 * FALSE, so a second delivery does not finish it again.
	 */
	public static PerformanceTrace VISIT_TAB_LOAD_TRACE;
	public static Boolean VISIT_TAB_LOAD_TRACE_MEASUREMENT;

	/**
	 * Row loops in the stores and allDocuments callables keep reading only while this is true; it
	 * starts true, and a false value stops them after the current row.
	 */
	private boolean showNewThings = true;

	/**
	 * Boolean extra read in onActivityResult: when a form screen returns without RESULT_OK but
	 * sets it, the list is still reloaded.
	 */
	public static final String REFRESH_VISIT_LIST = "sfa_refresh_visit_list";
	/**
	 * Argument read in onCreate; when true, GetVisitListTask loads the forms even if the host
	 * reports the customer as blocked.
	 */
	public static final String UNLOCK_VISIT = "sfa_form_list_fragment_unlock_visit";
	public static final String FORM_TO_OPEN = "form_to_open";
	private CustomerVisit customerVisit;
	private boolean unlockVisit = false;
	/**
	 * Argument holding a java.util.Date; any other value, or none, makes onCreate use the current
	 * date, which then drives every date filter in the list queries.
	 */
	public static final String VISIT_DAY = "sfa_form_list_fragment_visit_day";
	public static final String VISIT_ID = "visit_id";
	public static final String MERCHANT_ID = "merchant_id";
	/**
	 * SLOWNIK.SLO_NUM1 value that turns a kind-3 section entry into the note row (item type 1000)
	 * in GetVisitListTask; onItemClick opens the note dialog for that row.
	 */
	public static final int MOCK_ITEM_NOTE_DIALOG = 1001;

	/**
	 * Customer id as text from the arguments; many paths call Integer.parseInt on it, so a
	 * non-numeric value throws NumberFormatException there.
	 */
	public String customerId = null;

	private String merchantId;
	private String formToOpen;
	/**
	 * Together with firstStart, makes the first onStart build the filter dialog and load the list
	 * once; later starts reload only when a refresh was requested.
	 */
	private boolean visitListCreated = false;

	private boolean firstStart = true;

	private ListView customerVisitListView;
	private VisitListAdapter visitListAdapter;
	private ImageButton startVisit;
	private ImageButton endVisit;
	private ImageButton filterVisit;
	private ImageButton noteVisit;
	private AlertDialog filterVisitDialog;
	/**
	 * Section id passed to GetVisitListTask. makeFilterVisitDialog presets it and the filter
	 * dialog replaces it; while it is null or empty the task loads nothing and the list stays as
	 * it was.
	 */
	private String currentFilterVisitId;
	/**
	 * Row of the last context-menu action; onCancel reads it after the confirmation dialog closes,
	 * so it must stay set until then.
	 */
	private CustomerVisitItem longClickedItem;

	/**
	 * onCancel compares the cancelled dialog with these two by identity to choose between submit
	 * and cancel handling.
	 */
	private AlertDialog cancelConfirmation;
	private AlertDialog submitConfirmation;

	public static final String SHOW_VISIT_REPORT_PDF = "sfa_form_list_fragment_show_visit_report_pdf";
	private ImageButton ibVisitReport;
	private TextView infoTextView;
	private PerformanceTrace performanceTrace;

	/**
	 * Ids of shelves allowed for this customer and rep; getOldTypeForms rebuilds it on a pool
	 * thread for each form whose shelf template is active.
	 */
	private List<String> customersShelves = new ArrayList<String>();
	/**
	 * Set by refreshVisitList and cleared only when the loaded list reaches the adapter or when
	 * nothing was loaded, so refresh requests that overlap a load are dropped instead of starting
	 * a second task.
	 */
	private boolean currentlyRefreshing = false;

	/**
	 * Static, so the values survive while another activity is in front: openForm stores the opened
	 * row's type and id, and the next onStart passes them to CustomerCardRefresh.isRefreshNeeded.
	 */
	private static int formType;
	private static int formId;
	/**
	 * Set true by openForm and false by onResume. Because onResume runs after the first onStart
	 * and before any later one, this Boolean is never null when onStart unboxes it.
	 */
	private static Boolean isRefreshNeeded;

	private static final int NOTE_TO_SHOW_EXIST = 1;
	private static final int NO_NOTE_ON_LAST_VISIT = 2;
	private static final int NO_PREVIOUS_VISIT = 3;

	/**
	 * Argument "start_visit"; startFormFromNotification starts a visit and opens the requested
	 * form only when it is true.
	 */
	private boolean startVisitOnStart = false;

	private PresenceHandler presenceHandler;

	/**
	 * Blocks onItemClick while a form screen is being launched so a second tap does not open
	 * another; openForm clears it when no screen opens, and onStop clears it when the fragment
	 * leaves the screen.
	 */
	private boolean isFormScreenStarting = false;

	/**
	 * Kept across onCreateView calls because the instance is retained; the layout is inflated and
	 * wired only the first time.
	 */
	private View fragmentView = null;

	private SfaDialogManager dialogManager;
	private ProgressDialog progressDialog;

	/**
	 * Static request flag: the next onStart of any instance reloads the list and clears it.
	 */
	public static Boolean forceRefresh = false;

	/**
	 * Dialog ids that dialogButtonPressed uses to tell the location prompt shown before a visit
	 * start from the one shown before a visit end.
	 */
	public static final int TURN_ON_LOCATION_MANAGER_FOR_VISIT_START_DIALOD_ID = 13532;
	public static final int TURN_ON_LOCATION_MANAGER_FOR_VISIT_END_DIALOD_ID = 13533;

	private Activity parentActivity;

	/**
	 * Set true by startNewVisit on the GPS path; the location listener shows the start dialogs
	 * only while it is true and then clears it, so they appear once per start. closeVisit clears
	 * it as well.
	 */
	public static Boolean STARTING_VISIT;

	private PerformanceTrace formVisitStartTrace;

	/**
	 * Static flag consumed by onResume: when true, onResume clears it and opens the form id
	 * supplied by FormLauncher or by the shared service data.
	 */
	public static boolean notificationWasClicked = false;

	/**
	 * Exit form chosen by showEndVisitWithNotEditedMandatoryQuestionDialog (0 for none), with the
	 * flag below telling whether it is a new-type form; closeVisitScreen reads both in merchant
	 * mode.
	 */
	public int visitExitEmergencyId;

	public boolean visitExitIsNewForm;

	/**
	 * Day the visit belongs to; every date-bound query and the shelf date checks format or compare
	 * this value.
	 */
	private Date visitDay;

	/**
	 * Visit counter and sync rules; the start paths add the customer id to its counter, and
	 * showVisitDialogsOnEnd checks fulfilled() before starting an automatic sync.
	 */
	private VisitSynchConditions conditions;

	private SurveyFillChecker surveyFillChecker;

	public CustomerVisit getCurrentCustomerVisit() {
		return customerVisit;
	}

	/**
	 * Set once the automatic sync after a visit end has run, so a later visit end on the same
	 * instance does not sync again.
	 */
	private Boolean isSyncDone = false;

	private ImageView visitProgressBar;

	/**
	 * Registry switches read once, when the instance is created; the first two choose which
	 * start-order rules startNewVisit and showNeedVisitQuestionDialog apply, and closeVisit checks
	 * survey fill when the third is 1.
	 */
	private int switchStartWhenNotLastVisit = SysRegistryUtils.getInstance().getRegistryValue("visit_block_start_when_not_last_visit", 0);
	private int switchStartWhenAnotherIsUnfinished = SysRegistryUtils.getInstance().getRegistryValue("visit_block_start_when_another_is_unfinished", 0);
	private int switchCheckSurveyIsFill = SysRegistryUtils.getInstance().getRegistryValue("visit_block_set_null_time_on_finish_without_mandatory_items", 0);

	/**
	 * Requires arguments with a numeric "customer_id"; merchantId, when present, must be numeric
	 * too. onAttach has already set parentActivity, which SurveyFillChecker receives. Retaining
	 * the instance keeps the visit, adapter and view across configuration changes, so this runs
	 * once per fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Timber.i("on create");
		super.onCreate(savedInstanceState);

		conditions =
				VisitSynchConditions.getInstance(new VisitSyncConfig(), new AutoSynchConditions.DistinctVisitCounter(new HashSet<>()));

		customerId = getArguments().getString("customer_id");
		formToOpen = getArguments().getString(FORM_TO_OPEN);
		merchantId = getArguments().getString(MERCHANT_ID);
		unlockVisit = getArguments().getBoolean(UNLOCK_VISIT);
		startVisitOnStart = getArguments().getBoolean("start_visit", false);

		Timber.i("START PARAMS %s, %s", formToOpen, startVisitOnStart);

		Object visitDayObj = getArguments().getSerializable(VISIT_DAY);
		if (visitDayObj instanceof Date)
			visitDay = (Date) visitDayObj;
		else
			visitDay = new Date();

		presenceHandler = new PresenceHandler(visitDay);

		Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(), "MerchantId: " + merchantId);

		// Without a merchant the visit is keyed by customer and day only; with one it is also
		// keyed by merchant, and the form queries later add a merchant filter.
		if (merchantId == null) { // tryb zwykly - bez dostawcy
			customerVisit = new CustomerVisit(Integer.parseInt(customerId), visitDay);
		} else {
			customerVisit = new CustomerVisit(Integer.parseInt(customerId),
					Integer.parseInt(merchantId), visitDay);
		}

		surveyFillChecker = new SurveyFillChecker(parentActivity);
		// Clears what the checker has saved before closeVisit can call checkSurveyFill for this
		// visit.
		surveyFillChecker.clearSaveData();

		setHasOptionsMenu(true);

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A new dialog manager is made on every view creation; several paths below replace it
		// again before showing event dialogs.
		dialogManager = new SfaDialogManager(getActivity());

		// Retained instance: a second onCreateView returns the already inflated view with its
		// listeners, adapter and visibility settings unchanged.
		if (fragmentView == null) {
			fragmentView =
					inflater.inflate(R.layout.customer_card_visit, container, false);

			customerVisitListView =
					(ListView) fragmentView.findViewById(R.id.customerVisitListView);
			// The adapter starts empty; GetVisitListTask fills it through the audit-filter
			// callback.
			visitListAdapter = new VisitListAdapter(parentActivity);
			customerVisitListView.setAdapter(visitListAdapter);
			customerVisitListView.setOnItemClickListener(this);
			registerForContextMenu(customerVisitListView);

			startVisit = (ImageButton) fragmentView.findViewById(R.id.customerVisitStartButton);
			startVisit.setOnClickListener(this);

			endVisit = (ImageButton) fragmentView.findViewById(R.id.customerVisitEndButton);
			endVisit.setOnClickListener(this);
			// End stays disabled until setVisitButtons(true) marks an ongoing visit.
			endVisit.setEnabled(false);

			ibVisitReport = (ImageButton) fragmentView.findViewById(R.id.ib_visit_report);
			ibVisitReport.setOnClickListener(this);

			noteVisit = (ImageButton) fragmentView.findViewById(R.id.customerVisitNoteButton);
			noteVisit.setOnClickListener(this);
			filterVisit = (ImageButton) fragmentView.findViewById(R.id.customerVisitFilterButton);
			filterVisit.setOnClickListener(this);

			LinearLayout linearLayoutFilter = (LinearLayout) fragmentView.findViewById(R.id.customerVisitFilterLayout);
			// Registry value 1 hides the form-group filter row; any other value leaves it as the
			// layout defines it.
			int hideFormsGroups =
					SysRegistryUtils.getInstance().getRegistryValue(
							"visit_screen_hide_forms_group", 0);
			if (hideFormsGroups == 1){
				linearLayoutFilter.setVisibility(View.GONE);
			}
			LinearLayout linearLayoutVisitReport = (LinearLayout) fragmentView.findViewById(R.id.linear_layout_visit_report);
			// Despite the variable name, value 1 shows the report button row and any other value
			// hides it.
			int hideVisitReport =
					SysRegistryUtils.getInstance().getRegistryValue(
							"visit_toolbar_report_button_show", 0);
			if (hideVisitReport == 1){
				linearLayoutVisitReport.setVisibility(View.VISIBLE);
			} else {
				linearLayoutVisitReport.setVisibility(View.GONE);
			}

			infoTextView =
					(TextView) fragmentView.findViewById(R.id.customerVisitTitleTextView);

			// In merchant mode the header that readCustomerDetails fills with customer, visit
			// dates and merchant name is made visible.
			if (merchantId != null) {
				infoTextView.setVisibility(View.VISIBLE);
				View row = fragmentView.findViewById(R.id.customerVisitRowLineLayout);
				row.setVisibility(View.VISIBLE);
			}

			visitProgressBar = (ImageView) fragmentView.findViewById(R.id.visitProgressBar);

			registerForContextMenu(customerVisitListView);
		}

		return fragmentView;
	}

	/**
	 * Keeps the host for all later dialogs and intents and registers this fragment with
	 * CustomerCardScreen so that screen can reach it. onAttach runs before onCreate, so
	 * parentActivity is already set there.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = activity;

		if (parentActivity instanceof CustomerCardScreen) {
			((CustomerCardScreen) parentActivity).setVisitListFragment(this);
		}
	}

	/**
	 * The first start loads the merchant header and the filter sections, then the list, then sets
	 * the buttons from the current visit. Later starts reload only when the last opened form
	 * requires it or the host asks; otherwise they check scheduled sync. refreshVisitList drops
	 * calls while a load runs, so the several triggers here cause at most one load at a time.
	 */
	@Override
	public void onStart() {
		Timber.i("on start");
		super.onStart();
		if (firstStart) {
			firstStart = false;
			customersShelves.clear();

			if (merchantId != null) {
				readCustomerDetails();
			}

			// Must run before refreshVisitList: it presets currentFilterVisitId, without which the
			// load task returns no list.
			makeFilterVisitDialog();
			if (!visitListCreated) {
				visitListCreated = true;
				refreshVisitList();
			}

			// A visit counts as ongoing only if it exists and was started by the user in the app;
			// one started elsewhere leaves Start enabled.
			if (customerVisit.getVisitId() > 0 && customerVisit.isStartByUser()) {
				setVisitButtons(true);
			} else {
				setVisitButtons(false);
			}

		} else {

			// This branch casts the host to CustomerCardScreen, so later starts need that host.
			CustomerCardScreen customerCardActivity = (CustomerCardScreen) parentActivity;

			// formId and formType come from the last openForm; isRefreshNeeded is true only
			// between that openForm and the following onResume.
			if (CustomerCardRefresh.isRefreshNeeded(formId, formType) && isRefreshNeeded) {
				customerCardActivity.setRefreshVisitList(false);
				refreshVisitList();
			}

			if (parentActivity instanceof CustomerCardScreen) {
				if (customerCardActivity.getRefreshVisitList()) {
					customerCardActivity.setRefreshVisitList(false);
					refreshVisitList();
				} else {
					// Without a pending reload the scheduled-sync check runs here; after a reload
					// it runs from the list task's callback instead.
					SynchronizationSchedule.checkScheduledSync(this.parentActivity);
				}
			}

			if (dialogManager != null) {
				dialogManager.refreshCollectiveMsgDialog();
			}
		}

		// Checked on every start, first or not, after the other refresh paths.
		if (forceRefresh){
			refreshVisitList();
			forceRefresh = false;
		}
	}

	/**
	 * Resets the per-form refresh flag after onStart has used it, then, if a notification was
	 * tapped, opens its form. The form id comes from FormLauncher when it holds a form to launch,
	 * else from the shared service data; a blank id is ignored and a non-numeric one is logged and
	 * dropped.
	 */
	@Override
	public void onResume() {
		super.onResume();

		isRefreshNeeded = false;

		if (notificationWasClicked) {
			notificationWasClicked = false;

			String formIdString;

			FormLauncher formLauncher = FormLauncher.getInstance();
			if (formLauncher.isLaunchForm()) {
				formIdString = formLauncher.getFormIdToLaunch();
			} else {
				SharkBlueRunningServiceSharedData sharkBlueData =
						SharkBlueRunningServiceSharedData.getInstance();
				formIdString = sharkBlueData.getFormId();
			}

			if (formIdString != null && !formIdString.isEmpty()) {

				try {
					int id = Integer.parseInt(formIdString.trim());
					openFormById(id);
				} catch (Exception e) {
					Bpower2Logs.Companion.e(TAG, e.getMessage());
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Clearing these lets list taps work again on return and stops the location manager from
		// calling back into a stopped fragment.
		isFormScreenStarting = false;

		SFARuntime.getInstance().getSfaLocationManager().setVisitListener(null);
	}

	// Menu dla wizyty

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated later, when the registry Single emits, and only for the value 1;
		// for other values the options menu stays empty. The subscription is handed to
		// addDisposable.
		addDisposable(
				SysRegistryUtils.getInstance()
						.getRegistryValueSingle("visit_screen_hide_show_score", 0)
						.filter(s -> s == 1)
						.subscribe(s -> inflater.inflate(R.menu.customer_visit_menu, menu), Timber::e)
		);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.customer_visit_report_item:
				// Visit id 0 means there is no visit record yet, so there is no report to show.
				if (customerVisit.getVisitId() != 0)
					showVisitReport();
				else
					Toast.makeText(parentActivity,
							R.string.customer_visit_menu_option_visti_not_started, Toast.LENGTH_SHORT)
							.show();
				return true;

			default:
				return false;
		}
	}

	/**
	 * Routes the five toolbar buttons. Start counts the customer for auto-sync before checking the
	 * work day, then starts the visit. End either asks to enable location, records the end
	 * location first, or closes directly, depending on registry switches. Note and Start both need
	 * a registered work day; Filter shows the section dialog only if makeFilterVisitDialog built
	 * one.
	 */
	@Override
	public void onClick(View v) {

		if (v.equals(startVisit)) {

			((AutoSynchConditions.DistinctVisitCounter) conditions.getCounter()).increaseVisitCounter(Integer
					.parseInt(customerId));

			if (presenceHandler.isWorkDayRegistered(parentActivity)) {
				startNewVisit(true);
			}

		} else if (v.equals(endVisit)) {

			// With end-of-visit location on, the visit closes here only when storeLocationEvent
			// returns true; otherwise continueAction, for action 4, closes it later with the
			// boolean param as closeScreen and locationGetted true.
			if (SysRegistryUtils.getInstance().getRegistryValue("gps_location_get_on_event_4", 0) == 1) {

				// The enable-location prompt appears only when tips are on, the location manager
				// needs a position and the location tool is off; without GPS permission nothing
				// happens and the visit stays open.
				if (SysRegistryUtils.getInstance().getRegistryValue("gps_location_show_tip_on_every_event", 1) == 1
						&& SFARuntime.getInstance().getSfaLocationManager().isLocationNeeded()
						&& SFARuntime.getInstance().getSfaLocationManager().isLocationToolEnabled(parentActivity) == false) {

					if (PermissionManager.checkGpsPermission(parentActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)){

						AlertDialog alertDialog = DialogFactory.getYesNoAlertDialog(parentActivity,
								getString(R.string.message_location_enable),
								TURN_ON_LOCATION_MANAGER_FOR_VISIT_END_DIALOD_ID,
								this);
						alertDialog.show();
					}

				} else {
					LocationManagerParams lparam = new LocationManagerParams();
					lparam.setParamBoolean(false);
					if (SFARuntime.getInstance().getSfaLocationManager()
							.storeLocationEvent(parentActivity,
									4,
									customerVisit.getVisitId(), this, lparam)) {
						getTrace(Traces.CLOSE_VISIT, true).start();
						closeVisit(false, false); // false, bo z ekranu wizyty nigdy
													// nie zamkyko tylko przez ikonke
													// zamkniecia wizyty
					}
				}

			} else {
				getTrace(Traces.CLOSE_VISIT, true).start();
				closeVisit(false, false); // false, bo z ekranu wizyty nigdy nie
											// zamkyko tylko przez ikonke
											// zamkniecia wizyty
			}

		} else if (v.equals(ibVisitReport)) {
			Intent intent = new Intent(parentActivity, ReportScreen.class);
			intent.putExtra("customer_report", true);
			intent.putExtra("customer_id", customerId);
			startActivity(intent);
		} else if (v.equals(noteVisit)) {
			if (presenceHandler.isWorkDayRegistered(parentActivity))
				new VisitNoteDialog(parentActivity, customerId, getMerchantId()).show();
		} else if (v.equals(filterVisit)) {
			if (filterVisitDialog != null) {
				filterVisitDialog.show();
			}
		}
	}

	/**
	 * Starts a visit from the Start button. With start location on, a one-shot listener is set
	 * and, given GPS permission, the user is asked to enable location, the distance to the
	 * customer is checked, or the location is stored and the visit started. Otherwise the two
	 * start-order switches decide. isLocationNeeded false, as passed when the user declines the
	 * location prompt, skips that prompt.
	 */
	public void startNewVisit(boolean isLocationNeeded) {

		if (SysRegistryUtils.getInstance().getRegistryValue("gps_location_get_on_event_3", 0) == 1) {
			STARTING_VISIT = true;

			// The listener fires once per start thanks to STARTING_VISIT; it shows the start
			// dialogs with -1, meaning no form is opened after them.
			SFARuntime.getInstance().getSfaLocationManager()
					.setVisitListener(() -> {
						if (STARTING_VISIT) {
							STARTING_VISIT = false;
							showVisitDialogs(-1);
						}
					});

			if (PermissionManager.checkGpsPermission(parentActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)){

				int showGPSAlert =
						SysRegistryUtils.getInstance().getRegistryValue("gps_location_show_tip_on_every_event", 1);

				if (isLocationNeeded && showGPSAlert == 1
						&& SFARuntime.getInstance().getSfaLocationManager().isLocationNeeded()
						&& SFARuntime.getInstance().getSfaLocationManager().isLocationToolEnabled(parentActivity) == false){

					if (PermissionManager.checkGpsPermission(parentActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)){
						AlertDialog alertDialog = DialogFactory.getYesNoAlertDialog(parentActivity,
								getString(R.string.message_location_enable),
								TURN_ON_LOCATION_MANAGER_FOR_VISIT_START_DIALOD_ID,
								this);
						alertDialog.show();
					}
				} else {

					// The distance check runs only when the distance rule is on and
					// CustomerFormUtils.checkCustomerStatus passes for this customer.
					if (SysRegistryUtils.getInstance().getRegistryValue("gps_location_customer_to_visit_distance", 0) != 0
							&&
							CustomerFormUtils.checkCustomerStatus(customerId)) {
						// trzeba sprawdzic czy wzgledna odleglosc jest odpowiednia

						checkDistanceRequirementOnButton();

					} else {
						getTrace(Traces.VISIT_START, true).start();

						registerGPSandStartVisit(parentActivity);
					}

				}

			}
		} else {
			VisitFromDB visitFromDB = new VisitFromDB();
			visitFromDB.getDataFromDB();
			VisitManagerHelper vm = new VisitManagerHelper(customerId);

			boolean firstOne = false;

			// Start-order rules by switch values (notLast, unfinished): (0,0) starts at once;
			// (1,0) refuses with a dialog when the customer is on the VisitManagerHelper list but
			// not last, else starts; (0,1), and (1,1) when not refused, start only if the last
			// listed visit is done or this customer is last, else name the customer of the last
			// VisitFromDB entry. Each combination starts at most once.
			if (switchStartWhenNotLastVisit == 1) {
				if (vm.isCustomerOnList() && !vm.isCustomerOnLastPosition()) {
					alertDialogIsNotTheSameCustomer();
				} else {
					if (switchStartWhenAnotherIsUnfinished == 0) {
						startVisitFromGreenButton();
					}
					firstOne = true;
				}
			} else {
				firstOne = true;
			}

			if (switchStartWhenAnotherIsUnfinished == 1) {
				if (firstOne == true) {
					if ((vm.isLastPositionVisitDone()) || (vm.isCustomerOnLastPosition())) {
						startVisitFromGreenButton();
					} else {
						// The blocking customer is the last entry of getVisIdCustomer(); with an
						// empty list the visit neither starts nor shows a message.
						int counter = visitFromDB.getVisIdCustomer().size();
						if (counter > 0) {
							String customerName =
									new CustomerName(String.valueOf(visitFromDB.getVisIdCustomer().get(
											counter - 1))).getCustomerName();
							alertDialogIsNotDone(
									String.valueOf(visitFromDB.getVisIdCustomer().get(counter - 1)),
									customerName);
						}
					}
				}
			}

			if (switchStartWhenNotLastVisit == 0 && switchStartWhenAnotherIsUnfinished == 0) {
				startVisitFromGreenButton();
			}
		}

		// Runs after either path, whether or not a visit was started.
		testNetworkSpeed();
	}

	/**
	 * Chunk size for copying the test asset.
	 */
	private final static int TEST_FILE_BUFFER_SIZE = 2048;

	/**
	 * Copies the bundled asset testFile.txt to the external storage root, replacing any earlier
	 * copy, and returns that file. An IOException is only logged, so the returned file may be
	 * missing or partial.
	 */
	private File getUploadFile() {
		File uploadFile = new File(Environment.getExternalStorageDirectory(),
				"testFile.txt");
		try (FileOutputStream fos = new FileOutputStream(uploadFile);
			 final InputStream inputStream = getContext().getAssets().open("testFile.txt")
		) {
			byte[] buffer = new byte[TEST_FILE_BUFFER_SIZE];
			int readBytes;
			// read returns -1 at end of stream; a 0-byte read writes nothing and the loop goes on.
			while (-1 < (readBytes = inputStream.read(buffer))) {
				fos.write(buffer, 0, readBytes);
			}
		} catch (IOException e) {
			Timber.e(e.getMessage());
		}
		return uploadFile;
	}

	/**
	 * A start code of 0 is success; the start dialogs then run with -1, so no form opens
	 * afterwards.
	 */
	public void startVisitFromGreenButton() {

		if (startNewVisitForToday() == 0) {
			Toast.makeText(parentActivity, R.string.message_visit_start, Toast.LENGTH_SHORT).show();
			showVisitDialogs(-1);
		}

	}

	/**
	 * With a current location, compares its distance to the customer with the registry limit
	 * (text, default "1", parsed as double). Over the limit, registry value 1 asks whether to
	 * start anyway and 2 only warns, leaving the visit unstarted; any other value does nothing.
	 * Without a location, a start location event is stored with secondary event 11 and type 21,
	 * and continueAction calls this method again when the result is 3.
	 */
	public void checkDistanceRequirementOnButton() {
		double[] currentLoc = SFARuntime.getInstance().getSfaLocationManager().getLocation();

		if (currentLoc != null) {
			// liczmy dystans
			double distance = getDistanceToCustomer(currentLoc);

			double refDistance =
					Double.parseDouble(SysRegistryUtils.getInstance().getStringRegistryValue(
							"gps_location_customer_to_visit_distance_limit_km",
							"1"));

			// Example: distance 1.5 against the default limit 1 takes this branch, and the message
			// shows the distance with three decimals, 1.500, using the default locale's decimal
			// separator.
			if (distance > refDistance) {

				int registryValue =
						SysRegistryUtils.getInstance().getRegistryValue(
								"gps_location_customer_to_visit_distance", 0);
				if (registryValue == 1) {

					String question =
							getString(R.string.to_big_distance_to_client_question).replace(
									"[x]", String.format("%.3f", distance));

					AlertDialog alertDialog =
							DialogFactory.getYesNoAlertDialog(parentActivity, question, 1234,
									new DialogFactoryListener() {
										// Captures the host at creation; the positive button
										// starts the visit through it.
										protected Activity ctxAct = parentActivity;

										@Override
										public void dialogButtonPressed(int dialogId, int buttonId) {
											switch (buttonId) {
												case DialogInterface.BUTTON_POSITIVE:
													registerGPSandStartVisit(ctxAct);
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													break;
											}

										}
									});
					alertDialog.show();
				} else if (registryValue == 2) {
					String msg =
							getString(R.string.to_big_distance_to_client_wartning).replace("[x]",
									String.format("%.3f", distance));
					DialogFactory.getAlertDialog(parentActivity, msg).show();
				}

			} else {
				registerGPSandStartVisit(parentActivity);
			}
		} else {
			LocationManagerParams locParams = new LocationManagerParams();
			locParams.setSecondaryEvent(11);
			locParams.setSecondaryEventType(21);
			SFARuntime
					.getInstance()
					.getSfaLocationManager()
					.storeLocationEvent(parentActivity,
							3, customerVisit.getVisitId(),
							this, locParams, true/* real param */, this);
		}
	}

	/**
	 * Starts the visit only when the start location event is stored; otherwise the start trace is
	 * finished as failed. The toast shows only when startNewVisitForToday succeeds.
	 */
	private void registerGPSandStartVisit(Activity ctxAct) {
		System.err.println("registerGPSandStartVisit");

		LocationManagerParams locParams = new LocationManagerParams();
		// Every visit-start path passes event code 3 to storeLocationEvent and every visit-end
		// path passes 4; continueAction branches on the same two values.
		if (SFARuntime
				.getInstance()
				.getSfaLocationManager()
				.storeLocationEvent(ctxAct, 3,
						customerVisit.getVisitId(), null, locParams, true/* real param */, this)) {
			if (startNewVisitForToday() == 0) {
				Toast.makeText(
						parentActivity, R.string.message_visit_start,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			getTrace(Traces.VISIT_START).finish(true);
		}
	}

	/**
	 * Used when the screen is left in merchant mode. If every mandatory form is edited, the exit
	 * form id is reset so closeVisitScreen goes straight to the sync check; otherwise the
	 * mandatory-forms dialog decides, with closeScreen true.
	 */
	public void closeScreenForMerchant() {
		if (isMandatoryFormsEdited()) {
			visitExitEmergencyId = 0;
			closeVisit(true, false);
		} else {
			showEndVisitWithNotEditedMandatoryQuestionDialog(true, 0);
		}
	}

	public void setSyncDone(Boolean value) {
		isSyncDone = value;
	}

	public Boolean getSyncDone() {
		return isSyncDone;
	}

	/**
	 * Does nothing when no dialog is open; nulling the field makes a second call a no-op and lets
	 * showProgress start fresh.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Dismisses any open dialog first so at most one is open, and shows none when the host is
	 * missing, finishing or destroyed.
	 */
	private void showProgress() {
		dismissProgress();
		if (parentActivity == null || parentActivity.isFinishing() || parentActivity.isDestroyed()) return;
		progressDialog =
				ProgressDialog.show(parentActivity, "",
						VisitFormListFragment.this.getString(R.string.message_please_wait), true);
	}

	/**
	 * Finishes any running close-visit trace with true, the flag used elsewhere when a step did
	 * not complete, and tells the dialog manager its view is gone.
	 */
	@Override
	public void onDestroyView() {
		getTrace(Traces.CLOSE_VISIT).finish(true);
		dismissProgress();
		progressDialog = null;
		dialogManager.setDestroyed(true);
		super.onDestroyView();

	}

	@Override
	public void onDestroy() {
		if (performanceTrace != null)
			performanceTrace.finish(true);
		super.onDestroy();
	}

	/**
	 * Opens the list row at pos by type: 3, 333 and 334 go to openMonitoring, 31 and 33 to
	 * openVisitForm, 5 to openInquiry, 102 to openOrder, 104 to openStore. Type 103, unknown types
	 * and a missing row open nothing and clear isFormScreenStarting so taps work again.
	 */
	private void openForm(int pos) {
		Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(), "Open form");
		CustomerVisitItem listRow = visitListAdapter.getItem(pos);

		if (listRow != null) {
			Timber.i("Opening form with title: %s", listRow.getTitle());

			isFormScreenStarting = true;

			// Stored statically for the onStart refresh check after the form screen returns.
			formType = listRow.getType();
			formId = listRow.getId();

			isRefreshNeeded = true;

			Bpower2Logs.Companion.i(VisitFormListFragment.class
					.getSimpleName(), "Clicked type: " + listRow.getType());
			Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(), "Clicked form id: " + listRow.getId());

			switch (listRow.getType()) {
				case 3:
				case 333:
					openMonitoring(pos, listRow);
					break;

				case 31:
				case 33:
					openVisitForm(pos, listRow);
					break;

				case 5:
					openInquiry(pos, listRow);
					break;

				case 102:
					openOrder(pos, listRow);
					break;

				case 104:
					openStore(listRow);
					break;

				case 334:
					openMonitoring(pos, listRow);
					break;

				case 103:
				default:
					isFormScreenStarting = false;
					break;
			}
		} else {
			isFormScreenStarting = false;
		}
	}


	/**
	 * Opens store-document details for the row's document type and this customer; the row id is
	 * passed as the document id only when it is positive. The result comes back under
	 * ROW_ITEM_SAVED_REQUEST.
	 */
	private void openStore(CustomerVisitItem listRow) {
		Bpower2Logs.Companion.i(VisitFormListFragment.class
				.getSimpleName(), "Store document");

		Intent intent = new Intent(parentActivity, StoreDocumentDetailsMain.class);
		intent.putExtra("document_type_id_tag", listRow.getDocumentTypeId());
		intent.putExtra("store_doc_ordering_customer_id", Integer.parseInt(customerId));
		if (listRow.getId() > 0) {
			intent.putExtra("store_doc_id", String.valueOf(listRow.getId()));
		}
		// Paired with formActivityEnd in onActivityResult; every open path calls it before
		// launching.
		customerVisit.formActivityStart();
		startActivityForResult(intent, CustomerCardScreen.ROW_ITEM_SAVED_REQUEST);

	}

	/**
	 * Shows the price-list choice first; the order screen starts only from its callback, with the
	 * chosen id, after the form-open event dialogs. formActivityStart is called before the choice
	 * appears.
	 */
	private void openOrder(int pos, CustomerVisitItem listRow) {
		customerVisit.formActivityStart();
		final Activity ctxAct = parentActivity;

		OrderScreen.showPricelistDialog(
				listRow.getOrderSubType(),
				customerId, "",
				ctxAct,
				pricelistId -> {
					Intent intent = new Intent(ctxAct, OrderScreen.class);
					intent.putExtra("order_screen_visit_id", listRow.getDocumentId());
					intent.putExtra("order_screen_form_id", listRow.getId());
					intent.putExtra("order_screen_rel_form_id", listRow.getRelatedFormId());
					intent.putExtra("order_screen_form_data_id", listRow.getRelatedDataFormId());
					intent.putExtra("order_screen_id_len", listRow.getIdLen());
					intent.putExtra("order_screen_client_id", customerId);
					intent.putExtra("row_item_saved_position", pos);
					intent.putExtra("order_screen_mode", OrderScreen.ORDER_SCREEN_MODE_ACTUAL);
					intent.putExtra("order_screen_sub_type", listRow.getOrderSubType());
					intent.putExtra("monitoring_screen_document_type", listRow.getDocumentTypeId());
					intent.putExtra("order_screen_customer_visit", customerVisit.getVisitId());
					intent.putExtra("order_screen_selected_pricelist_id", pricelistId);
					Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(),
							"ROW_ITEM_SAVED_POSITION do order "
									+ pos);
					System.err.println("pricelistSelected start order");
					startOldFormWithMessages(listRow.getId(), intent);
				});
	}

	/**
	 * Builds the NewFormActivity intent; type 33 adds form mode 2. In KOS mode a row with a
	 * related audit id is redirected to AuditNewFormScreen with all these extras copied. The
	 * screen starts only after the form-open event dialogs, and the QUESTION_DIALOG trace measures
	 * the time spent in them.
	 */
	private void openVisitForm(int pos, CustomerVisitItem listRow){
		Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(),
				"Form of new type visit id " + customerVisit.getVisitId());
		customerVisit.formActivityStart();
		Intent intent = new Intent(parentActivity, NewFormActivity.class);

		intent.putExtra("sfa_new_form_fragemnt_form_id", listRow.getId());
		intent.putExtra("was_edited", listRow.wasEdited());
		intent.putExtra(
				"related_form_was_edited",
				visitListAdapter
						.wasFormEdited(21));
		intent.putExtra("sfa_new_form_fragemnt_visit_id", customerVisit.getVisitId());
		intent.putExtra("customer_id", Integer.parseInt(customerId));
		// A row editable only once that already holds data opens with editing disabled.
		if (listRow.wasEdited() && listRow.isEditedOnlyOnce()) {
			intent.putExtra("no_edit_allowed", true);
		}
		intent.putExtra("row_item_saved_position", pos);
		intent.putExtra("sfa_new_form_screen_form_name", listRow.getTitle());
		intent.putExtra("new_form_fragment_is_signature_obligatory", listRow.isSignatureObligatory());

		intent.putExtra("sfa_form_list_fragment_visit_day", visitDay);

		intent.putExtra("merchant_id", getMerchantId());
		if (listRow.getType() == 33){
			intent.putExtra("new_form_fragment_form_mode", 2);
		}

		// putExtras copies every extra set above, so the audit screen gets the same inputs plus
		// the audit ones.
		if (SFARuntime.getInstance().getSfaPersistence().isKosMode()
				&& listRow.getRelatedKosId() != 0) {
			Intent auditIntent = new Intent(parentActivity, AuditNewFormScreen.class);
			auditIntent.putExtras(intent);
			auditIntent.putExtra("audit_form_customer_id", customerId);
			auditIntent.putExtra("audit_form_form_id", listRow.getId());
			auditIntent.putExtra("related_form_id", listRow.getRelatedKosId());
			auditIntent.putExtra("audit_form_name", listRow.getTitle());
			intent = auditIntent;
		}

		Map paramMap = new HashMap<>();
		paramMap.put("PMT_NUM1", listRow.getId());
		// The trace carries the form id as PMT_NUM1 and is finished with false when the dialogs
		// are done, just before the form screen starts.
		final PerformanceTrace trace = getTrace(Traces.QUESTION_DIALOG, paramMap, false);

		// A fresh manager replaces the field so the listener set below belongs to this open only.
		dialogManager = new SfaDialogManager(parentActivity);
		final Intent finalIntent = intent;
		dialogManager.setAllDialogsShowedListener(new SfaDialogManager.AllDialogsShowedListener() {
			@Override
			public void allDialogsShowed() {
				Bpower2Logs.Companion.i(
						VisitFormListFragment.class.getSimpleName(),
						"Starting NewFormActivity. Finishing dialog measure");
				trace.finish(false);
				startActivityForResult(finalIntent, CustomerCardScreen.ROW_ITEM_SAVED_REQUEST);
			}
		});

		dialogManager.showEventDialog(SfaDialogItem.DialogEvent.FORM_OPEN_EVENT, customerId,
				SfaDialogItem.NEW_FORM_TYPE, listRow.getId(),
				customerVisit.getVisitId());

		Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(),
				"Starting dialog measure");

		trace.start();
	}

	/**
	 * Opens a monitoring-type form. If the registry names a header template for this form and that
	 * template is active, the header screen opens with an extra grid form id; else the full
	 * MonitoringScreen. For type 333 it limits products to the form's shelves valid on the visit
	 * day and sets mode 5; otherwise mode 0. KOS mode redirects to AuditMonitoringScreen as the
	 * other openers do.
	 */
	private void openMonitoring(int pos, CustomerVisitItem listRow){
		Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(), "Monitoring");
		customerVisit.formActivityStart();
		Intent intent = null;
		// czy dolaczony jest szablon naglowka
		int templateUifId =
				SysRegistryUtils.getInstance().getRegistryValue(
						"form_monitoring_header_uinid" + listRow.getId() + "_uifid", 0);
		// getHeaderFormIntent returns null for an inactive or unknown template, which falls back
		// to the full screen below.
		if (templateUifId != 0) {
			intent = getHeaderFormIntent(templateUifId);

			if (intent != null) {
				int additionalGridFormId = SysRegistryUtils.getInstance().getRegistryValue("additional_grid_uinid" + listRow.getId() + "_uinid", 0);
				intent.putExtra("additional_grid_form_id", additionalGridFormId);
			}
		}
		if (intent == null) { // jesli niewypelniony szablon naglowka to pelny
									// audyt
			intent = new Intent(parentActivity, MonitoringScreen.class);
		}
		intent.putExtra("form_id", listRow.getId());
		intent.putExtra("was_edited", listRow.wasEdited());
		intent.putExtra(
				"related_form_was_edited",
				visitListAdapter
						.wasFormEdited(571915133));
		intent.putExtra("visit_id", customerVisit.getVisitId());
		intent.putExtra("customer_id", Integer.parseInt(customerId));
		intent.putExtra("row_item_saved_position", pos);
		intent.putExtra("row_id_len", listRow.getIdLen());

		intent.putExtra("filters_defaults",
				listRow.getMonitoringDefaultFilterSettings());

		String formTitleText = listRow.getTitle();
		intent.putExtra("current_form_name", formTitleText);

		intent.putExtra("monitoring_fragment_is_signature_obligatory", listRow.isSignatureObligatory());
		intent.putExtra("merchant_id", getMerchantId());

		// Clears limits left on the shared ProductsList by an earlier open; only type 333 sets new
		// ones below.
		ProductsList.getInstance().setDelimitProductsToIds(null);
		ProductsList.getInstance().setDelimitShelvesToIds(null, false);
		if (listRow.getType() == 333) {
			// Registry default 1; any nonzero value makes the shelf limit also check shelf
			// belonging.
			boolean shouldCheckShelfBelonging =
					SysRegistryUtils.getInstance().getRegistryValue(
							"szablon_polki_ograniczenie_listy_uinum" + listRow.getId(), 1) != 0 ? true
							: false;

			if (listRow.getShelvesForThisForm().size() > 0) {
				Vector<String> allowedShelvesForForm = listRow.getShelvesForThisForm();
				Vector<String> shelvesWithinJoinDate = new Vector<String>();

				// Formatting and parsing back with yyyy-MM-dd drops the time of day, so a shelf
				// whose end date is the visit day at midnight still counts: midnight is not after
				// midnight.
				Date todayDate = new Date(visitDay.getTime());
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

				try {
					todayDate = sdf.parse(sdf.format(todayDate));
				} catch (ParseException e) {
					Bpower2Logs.Companion.e(VisitFormListFragment.class.getSimpleName(),
							e.getMessage());
				}

				Set<String> orderShelvesTypes = getOrderShelvesTypes();

				for (int i = 0; i < ProductsList.getInstance().getAllShelves().size(); i++) {
					ProductsShelf currentShelf =
							ProductsList.getInstance().getAllShelves().get(i);
					// looks if shelf is in right date frame
					if (todayDate.before(currentShelf.getBeginDate())
							|| todayDate.after(currentShelf.getEndDate()))
						continue;

					if (allowedShelvesForForm.contains(currentShelf.getId())) {
						// Shelves whose type is one of the order listing types from
						// getOrderShelvesTypes are left out.
						if (!orderShelvesTypes.contains(currentShelf.getSloType()))
							shelvesWithinJoinDate.add(currentShelf.getId());
					}
				}

				// Mode 5 is used only when at least one shelf survives the date and type filters;
				// an empty result falls back to mode 0 with no shelf limit.
				if (shelvesWithinJoinDate.size() > 0) {
					ProductsList.getInstance().setDelimitShelvesToIds(shelvesWithinJoinDate,
							shouldCheckShelfBelonging);
					intent.putExtra("mode", 5);
				} else {
					intent.putExtra("mode", 0);
				}
			} else {
				intent.putExtra("mode", 0);
			}
		} else {
			intent.putExtra("mode", 0);
		}

		if (SFARuntime.getInstance().getSfaPersistence().isKosMode()
				&& listRow.getRelatedKosId() != 0) {
			Intent auditIntent =
					new Intent(parentActivity, AuditMonitoringScreen.class);
			auditIntent.putExtras(intent);
			auditIntent.putExtra("audit_form_customer_id", customerId);
			auditIntent.putExtra("audit_form_form_id", listRow.getId());
			auditIntent.putExtra("related_form_id",
					listRow.getRelatedKosId());
			auditIntent.putExtra("audit_form_name", listRow.getTitle());
			intent = auditIntent;

			startOldFormWithMessages(listRow.getId(), intent);
		} else {
			startOldFormWithMessages(listRow.getId(), intent);
		}
	}

	private void openInquiry(int pos, CustomerVisitItem listRow){
		Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(), "Ankieta");
		customerVisit.formActivityStart();
		Intent intent = new Intent(parentActivity, VisitFormScreen.class);

		intent.putExtra("form_id", listRow.getId());
		intent.putExtra("visit_id", customerVisit.getVisitId());
		intent.putExtra("customer_id", Integer.parseInt(customerId));
		intent.putExtra("row_item_saved_position", pos);
		intent.putExtra("form_name", listRow.getTitle());
		intent.putExtra("visit_form_fragment_is_signature_obligatory", listRow.isSignatureObligatory());
		intent.putExtra("merchant_id", getMerchantId());

		if (SFARuntime.getInstance().getSfaPersistence().isKosMode()
				&& listRow.getRelatedKosId() != 0) {
			Intent auditIntent =
					new Intent(parentActivity, AuditOldFormScreen.class);
			auditIntent.putExtras(intent);
			auditIntent.putExtra("audit_form_customer_id", customerId);
			auditIntent.putExtra("audit_form_form_id", listRow.getId());
			auditIntent.putExtra("related_form_id",
					listRow.getRelatedKosId());
			auditIntent.putExtra("audit_form_name", listRow.getTitle());
			intent = auditIntent;

			startOldFormWithMessages(listRow.getId(), intent);
		} else {
			startOldFormWithMessages(listRow.getId(), intent);
		}
	}

	/**
	 * Shows the form-open event dialogs for this form and visit and starts the given screen under
	 * ROW_ITEM_SAVED_REQUEST once all were shown. The new manager replaces the field, so
	 * getSfaDialogManager returns the one for the latest open.
	 */
	private void startOldFormWithMessages(final int formId, final Intent intent) {
		dialogManager = new SfaDialogManager(parentActivity);
		dialogManager.setAllDialogsShowedListener(new SfaDialogManager.AllDialogsShowedListener() {
			@Override
			public void allDialogsShowed() {
				startActivityForResult(intent, CustomerCardScreen.ROW_ITEM_SAVED_REQUEST);
			}
		});

		dialogManager.showEventDialog(SfaDialogItem.DialogEvent.FORM_OPEN_EVENT,
				"" + customerId, SfaDialogItem.OLD_FORM_TYPE, formId, customerVisit.getVisitId());
	}

	/**
	 * Builds the MonitoringHeaderScreen intent for an active UI_FORMULARZ row with this id, or
	 * returns null when there is none. A row whose UIF_RODZAJ is 33 gets form mode 2, as
	 * openVisitForm does for type-33 rows.
	 */
	private Intent getHeaderFormIntent(int uifId) {
		Intent result = null;

		String sql = "select UIF_NAZWA, UIF_RODZAJ from UI_FORMULARZ where UIF_AKTYW = 1 and UIF_ID = ?";
		Cursor c =
				SFARuntime.getInstance().getSfaDb().getReadableDatabase()
						.rawQuery(sql, new String[] { "" + uifId });
		if (c.moveToFirst()) {
			result = new Intent(getActivity(), MonitoringHeaderScreen.class);
			result.putExtra("sfa_new_form_fragemnt_form_id", uifId);
			result.putExtra("sfa_new_form_screen_form_name", c.getString(0));
			if (c.getInt(1) == 33) {
				result.putExtra("new_form_fragment_form_mode", 2);
			}
			result.putExtra("sfa_new_form_fragemnt_visit_id", customerVisit.getVisitId());
			result.putExtra("customer_id", Integer.parseInt(customerId));
			result.putExtra("sfa_form_list_fragment_visit_day", visitDay);
		}

		c.close();

		return result;

	}

	/**
	 * Parses the comma-separated registry list without trimming: "12,15" gives {"12", "15"} and
	 * "12, 15" gives {"12", " 15"}. The empty default gives a set holding one empty string.
	 */
	public static Set<String> getOrderShelvesTypes() {
		String typesString =
				SysRegistryUtils.getInstance().getStringRegistryValue(
						"sales_doc_product_listing_type_id", "");
		String[] types = typesString.split(",");
		Set<String> orderShelvesTypes = new HashSet<String>(Arrays.asList(types));
		return orderShelvesTypes;
	}

	/**
	 * Ignored while a form screen is starting. The note row (type 1000) opens the last-visit note
	 * even without a registered work day; every other row needs one and goes through the
	 * form-order check first.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long arg3) {
			Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(), "On item click, position: "+ pos);

		if (!isFormScreenStarting) {

			if (parent == customerVisitListView) {
				CustomerVisitItem listRow =
						visitListAdapter.getItem(pos);
				if (listRow.getType() == 1000) { // pozycja notatki
					showNoteDialog(true, 0);
				} else if (presenceHandler.isWorkDayRegistered(parentActivity)) {
					checkFormsOrder(pos);
				}
			}
		}
	}

	/**
	 * Picks the open-form trace by row type, with the row id as PMT_NUM1, then runs
	 * CheckOrderTask, which starts the trace and asks about predecessor forms before opening.
	 * Types outside the cases keep whatever trace the field already holds.
	 */
	private void checkFormsOrder(int pos){
		Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(), "Check forms order");

		CustomerVisitItem listRow = visitListAdapter.getItem(pos);

		Map paramMap = new HashMap<>();
		paramMap.put("PMT_NUM1", listRow.getId());

		switch (listRow.getType()){

			case 3:
			case 5:
				performanceTrace =
						getTrace(Traces.VISIT_FORM_OPEN_UIN, paramMap, true);

				break;
			case 31:
			case 33:
				performanceTrace =
						getTrace(Traces.VISIT_FORM_OPEN_UIF, paramMap, true);

				break;
			case 102:
			case 104:
			case 333:
			case 334:
				performanceTrace =
						getTrace(Traces.VISIT_FORM_OPEN_UIN, paramMap, true);

				break;
			default:
		}

		new CheckOrderTask(pos).execute();
	}

	/**
	 * Last step before opening. With no visit, or one not started by the user in the app, a row
	 * that needs a visit, or the registry making a visit mandatory, leads to the start-visit
	 * question; otherwise the form opens directly.
	 */
	private void checkIsVisitStartObligatory(int pos){
		Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(), "Check is visit start obligatory");

		CustomerVisitItem listRow = visitListAdapter.getItem(pos);

		int isVisitPresenceFormObligatory = SysRegistryUtils.getInstance()
				.getRegistryValue("visit_start_is_mandatory", 0);

		if (customerVisit.getVisitId() == 0
				|| (customerVisit.getVisitId() > 0 && !customerVisit.isStartByUser()))
		/* wizyta rozpoczeta poza aplikacja */{
			if (listRow.isNeedVisitToEdit() || isVisitPresenceFormObligatory == 1) {
				showNeedVisitQuestionDialog(pos);
			} else {
				openForm(pos);
			}
		} else {
			openForm(pos);
		}
	}

	/**
	 * Status 1 rows get the submit/cancel menu; status 3 rows of document type 241 or 242 get the
	 * revision menu; other rows get no menu items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) menuInfo;
		CustomerVisitItem orderRow = visitListAdapter.getItem(info.position);

		if (orderRow.getStatus() == 1)
			parentActivity.getMenuInflater().inflate(R.menu.customer_card_context_menu, menu);
		else if (
				orderRow.getStatus() == 3
						&& (orderRow.getDocumentTypeId() == 241
						|| orderRow.getDocumentTypeId() == 242)
				)
			parentActivity.getMenuInflater().inflate(R.menu.customer_card_context_menu_revision, menu);

	}

	/**
	 * Remembers the long-pressed row for onCancel, then either starts the revision screen or shows
	 * a yes/no confirmation for submit or cancel.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info =
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		longClickedItem = visitListAdapter.getItem(info.position);

		// Yes calls dialog.cancel(), which fires the dialog's OnCancelListener, this fragment's
		// onCancel, where the submit or cancel is carried out. No calls dismiss(), which does not
		// fire that listener, so nothing happens.
		DialogInterface.OnClickListener dialogListener = (dialog, which) -> {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					dialog.cancel();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setPositiveButton(getString(R.string.button_yes_label), dialogListener)
				.setNegativeButton(getString(R.string.button_no_label), dialogListener);

		switch (item.getItemId()) {
			case R.id.customerCardMenuRevision:
				Intent revisionIntent =
						new Intent(parentActivity, SalesVansellingScreen.class);

				// Looks up the revision document type named by the row and, through UI_NAZWA, its
				// order form and data form; the intent gets the sales-screen extras only when both
				// rows are found.
				Cursor c =
						SFARuntime
								.getInstance()
								.getSfaDb()
								.getReadableDatabase()
								.rawQuery(
										"select SLO_ID, SLO_NAZWA, UIN_ID, UIN_NUM2, SLO_NUM1, SLO_NUM2 from SLOWNIK left join UI_NAZWA on SLO_ID = UIN_RODZAJ "
												+ "where SLO_AKTYW = 1 and SLO_ID = ?",
										new String[] { "" + longClickedItem.getRevisionDocumentID() });
				Bpower2Logs.Companion.i(TAG, "REVISION DOC TO DOWNLOAD" + longClickedItem.getRevisionDocumentID());
				if (c.moveToFirst()) {
					c.getString(c.getColumnIndex("SLO_ID"));
					final String orderFormId = c.getString(c.getColumnIndex("UIN_NUM2"));
					final String orderFormName =
							getString(R.string.visit_list_new_order_prefix) + " "
									+ c.getString(c.getColumnIndex("SLO_NAZWA"));

					Cursor dataFormCursor =
							SFARuntime
									.getInstance()
									.getSfaDb()
									.getReadableDatabase()
									.rawQuery(
											"select U2.* from UI_NAZWA U1 left join UI_NAZWA U2 on U1.UIN_RODZAJ = U2.UIN_ID where U1.UIN_ID = ?",
											new String[] { orderFormId });
					Bpower2Logs.Companion.i(TAG, "DATA FORM ID TO DOWNLOAD" + orderFormId);
					if (dataFormCursor.moveToFirst()) {

						CustomerVisitItem revisionItem =
								new CustomerVisitItem(c.getInt(c.getColumnIndex("UIN_ID")),
										orderFormName,
										103,
										dataFormCursor.getInt(dataFormCursor.getColumnIndex("UIN_NUM2")));

						// revisionItem only gathers values for the intent; it is not added to the
						// list.
						revisionItem.setDocumentTypeId(c.getInt(c.getColumnIndex("SLO_ID")));
						revisionItem.setRelatedFormId(Integer.parseInt(orderFormId));
						revisionItem.setRelatedDataFormId(dataFormCursor.getInt(dataFormCursor
								.getColumnIndex("UIN_ID")));
						revisionItem.setStorehouseMove(c.getInt(c.getColumnIndex("SLO_NUM1")));
						revisionItem.setRevisionDocumentID(c.getInt(c.getColumnIndex("SLO_NUM2")));
						revisionIntent.putExtra("order_screen_form_id",
								revisionItem.getId());
						revisionIntent.putExtra("order_screen_rel_form_id",
								revisionItem.getRelatedFormId());
						revisionIntent.putExtra("order_screen_form_data_id",
								revisionItem.getRelatedDataFormId());
						revisionIntent.putExtra("order_screen_id_len",
								revisionItem.getIdLen());
						revisionIntent.putExtra("order_screen_client_id", customerId);
						revisionIntent.putExtra("row_item_saved_position",
								info.position);
						revisionIntent.putExtra("order_screen_storehouse_move",
								revisionItem.getStorehauseMove());
						revisionIntent.putExtra("order_screen_revision_doc_id",
								longClickedItem.getDocumentId());
						// Sales screen mode 11, with the long-pressed row's document id as the
						// revision source.
						revisionIntent.putExtra("sales_screen_mode", 11);
						revisionIntent.putExtra("sales_screen_document_type",
								revisionItem.getDocumentTypeId());

						Bpower2Logs.Companion.i(TAG, "ROW_ITEM_SAVED_POSITION do revision " + info.position);
					}
					dataFormCursor.close();
				}
				c.close();

				// Needs a registered work day; formActivityStart pairs with formActivityEnd in
				// onActivityResult.
				if (presenceHandler.isWorkDayRegistered(parentActivity)) {
					customerVisit.formActivityStart();
					startActivityForResult(revisionIntent, CustomerCardScreen.ROW_ITEM_SAVED_REQUEST);
				}
				return true;

			case R.id.customerCardMenuSubmitVisit:
				if (longClickedItem.getType() == 104) {
					builder.setMessage(getString(R.string.store_condition_save_confirm_question));
				} else {
					builder.setMessage(getString(R.string.order_condition_save_confirm_question));
				}
				submitConfirmation = builder.create();
				submitConfirmation.setOnCancelListener(this);
				submitConfirmation.show();
				return true;

			case R.id.customerCardMenuCancelVisit:
				if (longClickedItem.getType() == 104) {
					builder.setMessage(getString(R.string.store_condition_cancel_confirm_question));
				} else {
					builder.setMessage(getString(R.string.order_condition_cancel_confirm_question));
				}
				cancelConfirmation = builder.create();
				cancelConfirmation.setOnCancelListener(this);
				cancelConfirmation.show();
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Branches are tried in order. Submit of a document of type 241 or 242 confirms it by document
	 * id with flag 1; submit of a type-104 row confirms it by row id with flag 0; any other submit
	 * or cancel sets status 5 for type-104 rows or writes ZSP_FLAGA1 in ZLECENIE_SP. The stock
	 * type comes from registry key stock_type_for_doc_type_<type>, default -1.
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		if (dialog == submitConfirmation
				&& (longClickedItem.getDocumentTypeId() == 241 || longClickedItem
						.getDocumentTypeId() == 242)) {
			new ConfirmStoreDocumentTask(String.valueOf(longClickedItem.getDocumentId()),
					1, SysRegistryUtils.getInstance()
							.getRegistryValue(
									"stock_type_for_doc_type_" + longClickedItem.getDocumentTypeId(),
									-1), longClickedItem.getStorehauseMove(),
					3, longClickedItem
							.getDocumentTypeId(), this).execute();
		} else if (dialog == submitConfirmation
				&& longClickedItem.getType() == 104) {
			new ConfirmStoreDocumentTask(String.valueOf(longClickedItem.getId()),
					0, SysRegistryUtils.getInstance()
							.getRegistryValue(
									"stock_type_for_doc_type_" + longClickedItem.getDocumentTypeId(),
									-1), longClickedItem.getStorehauseMove(),
					3, longClickedItem
							.getDocumentTypeId(), this).execute();
		} else if (dialog == submitConfirmation || dialog == cancelConfirmation) {

			if (longClickedItem.getType() == 104) {
				new StoreDocumentStatusTask(String.valueOf(longClickedItem.getId()),
						5, this).execute();
			} else {
				// Example: cancelling an order row with document id 77 hands FormSaveTask one item
				// setting ZSP_FLAGA1 to "5" for table ZLECENIE_SP, key column ZSP_ID, key 77; a
				// submit writes "3". savingResult reloads the list when it reports RESULT_OK.
				Vector<SimpleFormItem> updateVector = new Vector<SimpleFormItem>();
				SimpleFormItem statusItem = new SimpleFormItem();
				statusItem.setTableName("ZLECENIE_SP");
				statusItem.setFieldName("ZSP_FLAGA1");
				if (dialog == submitConfirmation)
					statusItem.setValue("3");
				else
					statusItem.setValue("5");

				updateVector.add(statusItem);
				new FormSaveTask(this, 0, longClickedItem.getDocumentId(), "ZLECENIE_SP", "ZSP_ID")
						.execute(updateVector);
			}

		}
	}

	/**
	 * Handles form screen returns. For ROW_ITEM_SAVED_REQUEST it ends the form activity on the
	 * visit, picks up a visit id a form may have created, marks the returned row edited or reloads
	 * the list, may show a per-form score report and a returned PDF, then updates the host's
	 * mandatory flag and the score bar. Exit forms returning RESULT_OK lead to the sync check and
	 * finishing the screen.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bpower2Logs.Companion.i(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
		if (requestCode == CustomerCardScreen.ROW_ITEM_SAVED_REQUEST) {
			Bpower2Logs.Companion.i(TAG, "onActivityResult proper requestCode");
			customerVisit.formActivityEnd();
			Bpower2Logs.Companion.i(TAG, resultCode + " result");
			if (resultCode == Activity.RESULT_OK) {
				Bpower2Logs.Companion.i(TAG, "onActivityResult proper resultCode");
				if (customerVisit.getVisitId() == 0) {
					customerVisit.refreshVisitId();
				}

				// RESULT_OK requires a data intent here; a missing position extra means row 0.
				int pos = data.getIntExtra("row_item_saved_position", 0);
				CustomerVisitItem listRow = visitListAdapter.getItem(pos);
				if (listRow != null) {
					Bpower2Logs.Companion.i(TAG, "onActivity res form type " + listRow.getType());
					int type = listRow.getType();
					// These forms only change their own row, so setting the flag and redrawing is
					// enough; type 102 and 103 rows are documents read back from the database, so
					// the list is reloaded.
					if (type == 3 || type == 333 || type == 104 || type == 5
							|| type == 334 || type == 31 || type == 33) {
						listRow.setWasEdited(true);
						visitListAdapter.notifyDataSetChanged();
					} else if (type == 102) {
						refreshVisitList();
					} else if (type == 103) {
						listRow.setWasEdited(true);
						refreshVisitList();
					} else {
						listRow.setWasEdited(true);
						visitListAdapter.notifyDataSetChanged();
						// The return value is not used; the call only runs the work-day check.
						presenceHandler.isWorkDayRegistered(parentActivity);
					}

					// With per-form scores on, old forms (3, 333, 5) and type-31 forms show the
					// report only when checkVisitReportForForm finds a report assigned to this
					// form, customer and rep.
					if (SysRegistryUtils.getInstance().getRegistryValue(
							"visit_score_show_for_every_form_on_save", 0) == 1) {
						if (type == 3 || type == 333 || type == 5) {
							if (checkVisitReportForForm(false, listRow.getId(), customerId, "3")) {
								showVisitReport(true, listRow.getId(), false);
							}
						} else if (type == 31 && checkVisitReportForForm(true, listRow.getId(), customerId, "3")) {
							showVisitReport(true, listRow.getId(), true);
						}
					}
				} else {
					refreshVisitList();
				}

				String pdfPath = data.getStringExtra(SHOW_VISIT_REPORT_PDF);
				if (pdfPath != null) {
					openPdf(pdfPath);
				}
			} else if (data != null && data.getBooleanExtra(REFRESH_VISIT_LIST, false)) {
				refreshVisitList();
			}

			// The host is told whether every mandatory form is edited; an empty list counts as all
			// edited.
			if (parentActivity instanceof CustomerCardScreen) {
				((CustomerCardScreen) parentActivity).setIsMandatoryFormsEdited(checkMandatoryFormsEdited());
			}

			drawVisitProgressBar();
		} else if ((requestCode == CustomerCardScreen.EMERGENCY_UIN_ID_REQUEST || requestCode == CustomerCardScreen.EMERGENCY_UIF_ID_REQUEST) && resultCode == Activity.RESULT_OK) {
			checkSynchronizationOnClose();
		}

		// CRITICAL_ERROR is checked for every request code.
		if (resultCode == NewFormFragment.CRITICAL_ERROR) {
			DialogFactory.getAlertDialog(parentActivity, getString(R.string.open_form_unknown_errror)).show();
		}
	}

	private static final int MONTHLY = 3;
	private static final int WEEKLY = 2;

	/**
	 * One row of UI_KOLEJNOSC_FORM joined with its UI_KOLEJNOSC sequence. pos and title are filled
	 * in CheckOrderTask only when the form is in the visible list, and pos then indexes the
	 * adapter.
	 */
	private class SortBean {
		public int sort;
		public int formId;
		public int enumKli;
		public String zbKli;
		public int enumRep;
		public String zbRep;
		public int id;
		public int parentId;
		public int mandatory;
		public int formType;
		public int pos;
		public String title;
	}

	/**
	 * Loads the visit list for the section id given to execute. The background part gathers four
	 * sources in parallel, orders and filters them by the section's ui_sekcja_form rows, drops
	 * cyclic forms and attaches audit ids; onPostExecute passes the result through AuditFormFilter
	 * into the adapter. A blocked customer gets a single row with the block message and the
	 * controls are disabled.
	 */
	private class GetVisitListTask extends AsyncTask<String, Void, Void> {

		private Vector<CustomerVisitItem> formListElements;
		private boolean customerHasShelvesJoined = false;
		/**
		 * Set when the host blocks the visit; onPostExecute then disables the list and every
		 * toolbar button except End.
		 */
		private boolean disableVisit = false;
		/**
		 * Read from KLIENT before the callables are submitted, so getOldTypeForms on a pool thread
		 * sees the value; empty when the column is NULL.
		 */
		private String customerDistributionChannelId = "";

		@Override
		protected void onPreExecute() {
			Timber.i("Getting list");
			VISIT_TAB_LOAD_TRACE_MEASUREMENT = Boolean.TRUE;
			VISIT_TAB_LOAD_TRACE = getTrace(Traces.VISIT_TAB_CLICK, null, true);
			VISIT_TAB_LOAD_TRACE.start();

			// refreshVisitList has usually shown a progress dialog already; showProgress replaces
			// it, so one stays open.
			if (parentActivity != null && !parentActivity.isFinishing())
				showProgress();
		}

		@Override
		protected Void doInBackground(String... filter) {

			String filterId = filter[0];
			// With no section id, or a detached fragment, formListElements stays null and
			// onPostExecute only clears the refresh flag and the progress dialog.
			if (filterId != null && !filterId.isEmpty() && parentActivity != null && isAdded()) {
				formListElements = new Vector<CustomerVisitItem>();

				final boolean showListForThisCustomer =
						((VisitListBlockInterface) parentActivity).isShowListForThisCustomer();
				final boolean blockVisitForDeletedCustomers =
						((VisitListBlockInterface) parentActivity).isBlockVisitForDeletedCustomers();

				// The list loads when the host shows it for this customer and does not block
				// deleted customers, or when the caller unlocked the visit.
				if ((showListForThisCustomer && !blockVisitForDeletedCustomers) || unlockVisit) {

					// stores, oldForms and allDocuments run on three threads; newForms runs alone
					// on a separate thread, started only after the first three finish because
					// invokeAll blocks until all its tasks complete.
					final ExecutorService multiService = Executors.newFixedThreadPool(3);
					final ExecutorService monoService = Executors.newFixedThreadPool(1);

					Cursor clientCursor =
							SFARuntime
									.getInstance()
									.getSfaDb()
									.getReadableDatabase()
									.rawQuery("select KLI_SLO_TYP from KLIENT where KLI_ID = ?",
											new String[] { customerId });

					if (clientCursor.moveToFirst()) {
						customerDistributionChannelId = clientCursor.isNull(0) ? "" : clientCursor.getString(0);
					}

					clientCursor.close();

					// Order-entry rows, only when sales documents show on the visit tab: each
					// active SLOWNIK entry of category 26 with an active UI_NAZWA form becomes a
					// type-102 item whose data form is found through UIN_RODZAJ; entries without
					// such a form are skipped.
					Callable<Vector<CustomerVisitItem>> stores = () -> {
						Vector<CustomerVisitItem> result = new Vector<>();
						if (SysRegistryUtils.getInstance().getRegistryValue(
								"sales_doc_show_on_visit_tab", 0) == 1) {
							Cursor c =
									SFARuntime
											.getInstance()
											.getSfaDb()
											.getReadableDatabase()
											.rawQuery(
													"select SLO_ID, SLO_NAZWA, UIN_ID, UIN_NUM2, SLO_NUM2 from SLOWNIK left join UI_NAZWA on SLO_ID = UIN_RODZAJ where SLO_AKTYW = 1 and SLO_ID_KATEG = 26 "
															+ "and UIN_AKTYW = 1",
													null);

							while (c.moveToNext() && showNewThings) {

								final String orderFormId = c.getString(c.getColumnIndex("UIN_NUM2"));
								final String orderFormName =
										getString(R.string.visit_list_new_order_prefix) + " "
												+ c.getString(c.getColumnIndex("SLO_NAZWA"));
								int subType = c.getInt(c.getColumnIndex("SLO_ID"));
								Cursor dataFormCursor =
										SFARuntime
												.getInstance()
												.getSfaDb()
												.getReadableDatabase()
												.rawQuery(
														"select U2.* from UI_NAZWA U1 left join UI_NAZWA U2 on U1.UIN_RODZAJ = U2.UIN_ID where U1.UIN_ID = ?",
														new String[] { orderFormId });

								if (dataFormCursor.moveToFirst()) {

									CustomerVisitItem item =
											new CustomerVisitItem(c.getInt(c.getColumnIndex("UIN_ID")),
													orderFormName,
													102,
													dataFormCursor.getInt(dataFormCursor
															.getColumnIndex("UIN_NUM2")));

									item.setDocumentTypeId(c.getInt(c.getColumnIndex("SLO_ID")));
									item.setRelatedFormId(Integer.parseInt(orderFormId));
									item.setRelatedDataFormId(dataFormCursor.getInt(dataFormCursor
											.getColumnIndex("UIN_ID")));

									item.setOrderSubType(subType);

									result.add(item);
								}

								dataFormCursor.close();
							}

							c.close();
						}
						return result;

					};

					Callable<Vector<CustomerVisitItem>> oldForms = () -> getOldTypeForms();

					// New-type forms for the visit location, current visit id, merchant, customer
					// and visit day, as VisitFormsUtils.getNewForms returns them.
					Callable<Vector<CustomerVisitItem>> newForms = () -> new Vector<>(VisitFormsUtils.getNewForms(VisitFormsUtils.FormLocation.VISIT_LOCATION.getValue(), String.valueOf(customerVisit.getVisitId()), merchantId, customerId, visitDay));

					// Documents of the day: zlecenie_sp rows dated on the visit day with status 1
					// or 3, for this rep and customer, of kind 102 or 103. Status 1 rows count as
					// edited. Kind 102 rows are kept only when sales documents show on the visit
					// tab; kind 103 rows always.
					Callable<Vector<CustomerVisitItem>> allDocuments = () -> {
						Vector<CustomerVisitItem> result = new Vector<>();
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						String currentDate = simpleDateFormat.format(visitDay);
						String repId =
								SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");

						String sql = "select ZSP_DOK_NAZWA, ZSP_FLAGA1, date(ZSP_DATA_WYSTAW) as d, UIN_ID, ZSP_ID, UIN_NUM2, " +
								"ZSP_FLAGA6, ZSP_FLAGA2, ZSP_SLO_DOK_TYP, ZSP_RODZIC, SLO_NUM1 from zlecenie_sp " +
								"left join ui_nazwa on ZSP_SLO_DOK_TYP = UIN_RODZAJ " +
								"left join SLOWNIK on ZSP_SLO_DOK_TYP = SLO_ID " +
								"where d = ? and (ZSP_FLAGA1 = 1 or ZSP_FLAGA1 = 3) and ZSP_ID_REP = ? " +
								"and ZSP_ID_KLIENT = ? and (ZSP_FLAGA2 = 102 or ZSP_FLAGA2 = 103)";

						// todo przerzucyc to do jednego selecta z outer joinami
						Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
								.rawQuery(sql,
										new String[] { currentDate, repId, customerId });
						while (c.moveToNext() && showNewThings) {

							int orderType = c.getInt(c.getColumnIndex("ZSP_FLAGA2"));

							CustomerVisitItem newItem =
									new CustomerVisitItem(c.getInt(3),
											c.getString(0),
											orderType,
											c.getInt(5));
							newItem.setJustCreated(true);
							newItem.setDocumentId(c.getInt(4));
							newItem.setStatus(c.getInt(1));
							newItem.setDocumentTypeId(c.getInt(c.getColumnIndex("ZSP_SLO_DOK_TYP")));
							if (newItem.getStatus() == 1)
								newItem.setWasEdited(true);

							// getIdLen() is read right after construction and used as the UI_NAZWA
							// id for the relation lookup; when the lookup finds a row, idLen is
							// replaced by that row's UIN_NUM2 and the earlier value becomes the
							// related form id.
							String formRelationId = String.valueOf(newItem.getIdLen());

							Cursor formRelationCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
									.rawQuery(
											"select U2.* from UI_NAZWA U1 left join UI_NAZWA U2 on U1.UIN_RODZAJ = U2.UIN_ID where U1.UIN_ID = ?",
											new String[] { formRelationId });

							if (formRelationCursor.moveToFirst()) {
								newItem.setIdLen(formRelationCursor.getInt(formRelationCursor
										.getColumnIndex("UIN_NUM2")));
								newItem.setRelatedFormId(Integer.parseInt(formRelationId));
								newItem.setRelatedDataFormId(formRelationCursor.getInt(formRelationCursor
										.getColumnIndex("UIN_ID")));
								if (orderType == 102)
									newItem.setOrderSubType(c.getInt(c
											.getColumnIndex("ZSP_FLAGA6")));
								else if (orderType == 103) {
									newItem.setStorehouseMove(c.getInt(c
											.getColumnIndex("SLO_NUM1")));
									newItem.setRevisionDocumentID(c.getInt(c.getColumnIndex("ZSP_RODZIC")));
								}
							}

							formRelationCursor.close();

							if (orderType == 102
									&& SysRegistryUtils.getInstance().getRegistryValue(
									"sales_doc_show_on_visit_tab", 0) == 1) {
								result.add(newItem);
							}  else if (orderType == 103)
								result.add(newItem);

						}
						c.close();

						return result;
					};

					List<Callable<Vector<CustomerVisitItem>>> listForMultiExecRun = new ArrayList<>();
					listForMultiExecRun.add(stores);
					listForMultiExecRun.add(oldForms);
					listForMultiExecRun.add(allDocuments);

					List<Callable<Vector<CustomerVisitItem>>> listForMonoExecRun = new ArrayList<>();
					listForMonoExecRun.add(newForms);

					// Results are appended in list order: stores, old forms, documents, then new
					// forms. If a task failed, its exception is printed and the sources after it
					// are not appended.
					try {
						List<Future<Vector<CustomerVisitItem>>> multiResults =
								multiService.invokeAll(listForMultiExecRun);
						List<Future<Vector<CustomerVisitItem>>> monoResults =
								monoService.invokeAll(listForMonoExecRun);
						for (Future<Vector<CustomerVisitItem>> futureMulti : multiResults) {
							formListElements.addAll(futureMulti.get());
						}
						for (Future<Vector<CustomerVisitItem>> futureMono : monoResults) {
							formListElements.addAll(futureMono.get());
						}
					} catch (InterruptedException | ExecutionException e) {
						e.printStackTrace();
					}

					multiService.shutdown();
					monoService.shutdown();


					// Section ordering: the ui_sekcja_form rows of the chosen section, by
					// uikf_sort, pick items from the gathered list, and only picked items remain.
					// Kind 1 picks old forms (types 5, 3, 333) by id, kind 2 new forms (31, 33) by
					// id, kind 4 documents by document type id, and kind 3 adds the note row when
					// its SLOWNIK entry has SLO_NUM1 equal to MOCK_ITEM_NOTE_DIALOG.
					Cursor c =
							SFARuntime
									.getInstance()
									.getSfaDb()
									.getReadableDatabase()
									.rawQuery(
											"select * from ui_sekcja_form where uikf_id_sekcja = ? order by uikf_sort",
											new String[] { filterId });
					Vector<CustomerVisitItem> finalSoSOrderedFormElements = new Vector<CustomerVisitItem>();
					while (c.moveToNext()) {

						int kind = c.getInt(c.getColumnIndex("UIKF_ENUM_TYP"));
						int formId = c.getInt(c.getColumnIndex("UIKF_ID_FORM"));
						CustomerVisitItem formItem;
						switch (kind) {
							case 1:
							case 2:
								// Example: section rows (kind 2, form 40) then (kind 1, form 12)
								// put item 40 of type 31 before item 12 of type 3; a type-102 item
								// whose document type has no kind-4 row is dropped, and an item
								// matched by two rows appears twice.
								for (int i = 0; i < formListElements.size(); i++) {
									formItem = formListElements.get(i);
									if ((formItem.getId() == formId
											&& kind == 1
											&& (formItem.getType() == 5 || formItem.getType() == 3 || formItem.getType() == 333))
											|| (formItem.getId() == formId
											&& (formItem.getType() == 31 || formItem.getType() == 33) && kind == 2)) {
										finalSoSOrderedFormElements.add(formItem);
									}
								}
								break;
							case 4:
								for (int i = 0; i < formListElements.size(); i++) {
									formItem = formListElements.get(i);
									if (formItem.getDocumentTypeId() == formId) {
										finalSoSOrderedFormElements.add(formItem);
									}
								}
								break;
							case 3:
								Cursor cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select SLO_NUM1, SLO_NAZWA from SLOWNIK where SLO_ID = ?", new String[] {"" + formId});
								if (cc.moveToFirst()) {
									if (cc.getInt(0) == MOCK_ITEM_NOTE_DIALOG) {
										finalSoSOrderedFormElements.add(new CustomerVisitItem(0, cc.getString(1), 1000, 0));
									}
								}
								cc.close();
								break;
						}
					}
					formListElements = finalSoSOrderedFormElements;
					c.close();
				} else {
					String disableMessage = ((VisitListBlockInterface) parentActivity).getBlockedMessage();

					// Placeholder row with the host's block message; it is the only row, and
					// onPostExecute disables the screen.
					CustomerVisitItem disableItem =
							new CustomerVisitItem(0, disableMessage,
									0, 0);
					formListElements.add(disableItem);
					disableVisit = true;
				}

				// Runs on both paths, so the block row also passes through the cyclic-form filter.
				formListElements = VisitFormsUtils.filterCyclicForms(formListElements, customerId, visitDay);

				getKosFormsIds();
			}

			// Runs even when nothing was loaded; the helper then leaves FormLauncher's earlier id
			// list untouched.
			addFormListElementsToFormLauncher();

			return null;
		}

		/**
		 * Method adds ids of the current list items to FormLauncher instance.
		 */
		private void addFormListElementsToFormLauncher() {
			if (formListElements != null && !formListElements.isEmpty()){
				List<String> formListElementsString = new ArrayList<>();
				for (CustomerVisitItem item : formListElements){
					formListElementsString.add(String.valueOf(item.getId()));
				}
				FormLauncher.getInstance().setVisitItemIdList(formListElementsString);
			}
		}

		/**
		 * For each item, the first ui_zaleznosc row of type 3 whose first object matches the item
		 * becomes its related KOS id; the object kind is "3" for type-31 items and "2" for all
		 * others. The openers use a nonzero id in KOS mode to switch to the audit screens.
		 */
		private void getKosFormsIds() {
			for (CustomerVisitItem formListElement : formListElements) {
				String formType;
				if (formListElement.getType() == 31)
					formType = "3";
				else
					formType = "2";
				String sql =
						"select UZL_ID_OBIEKT2 from ui_zaleznosc where UZL_ENUM_TYP = 3 and UZL_ENUM_OBIEKT1 = ? and UZL_ENUM_OBIEKT1 = ? and UZL_ID_OBIEKT1 = ?";
				String[] paramArg = { formType, formType, "" + formListElement.getId() };
				Cursor relationCursor =
						SFARuntime.getInstance().getSfaDb().getReadableDatabase()
								.rawQuery(sql, paramArg);
				if (relationCursor.moveToFirst()) {
					formListElement.setRelatedKosId(relationCursor.getInt(0));
				}
				relationCursor.close();
			}

		}

		@Override
		protected void onPostExecute(Void result) {

			// Nothing is delivered when the host is gone or finishing.
			if (parentActivity == null || parentActivity.isFinishing())
				return;

			// AuditFormFilter gets the loaded items and calls back with the list to show; the
			// adapter, the host's mandatory flag, the refresh flag and a form requested in the
			// arguments are all handled in that callback.
			AuditFormFilter formFilter =
					new AuditFormFilter(
							customerId,
							formElements -> {

								visitListAdapter.setFormListElements(formElements);
								visitListAdapter.notifyDataSetChanged();

								if (parentActivity instanceof CustomerCardScreen && !parentActivity.isFinishing())
									((CustomerCardScreen) parentActivity)
											.setIsMandatoryFormsEdited(checkMandatoryFormsEdited());

								// currentlyRefreshing is cleared here, after the audit filter
								// delivers the list, or below when no list was loaded.
								// refreshVisitList drops calls until then.
								currentlyRefreshing = false;

								if (parentActivity != null && !parentActivity.isFinishing())
									SynchronizationSchedule.checkScheduledSync(parentActivity);

								// Activity.isDestroyed exists from API 17, so only this branch
								// checks it and finishes the load trace; older versions skip both.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
									if (VisitFormListFragment.this.getActivity() != null
											&& VisitFormListFragment.this.getActivity()
											.isDestroyed()) {
										return;
									}
									// formToOpen comes from the arguments;
									// startFormFromNotification opens it only under the
									// start_visit flag and for the service's customer.
									if (formToOpen != null) {
										try {
											int id = Integer.parseInt(formToOpen);
											startFormFromNotification(id);
										} catch (NumberFormatException e) {
											Timber.e(e);
										}
									}
									dismissProgress();
									if (VISIT_TAB_LOAD_TRACE_MEASUREMENT) {
										VISIT_TAB_LOAD_TRACE.finish(false);
										VISIT_TAB_LOAD_TRACE_MEASUREMENT = Boolean.FALSE;
									}
								} else { // for android versions < 4.2
									if (formToOpen != null) {
										try {
											int id = Integer.parseInt(formToOpen);
											startFormFromNotification(id);
										} catch (NumberFormatException e) {
											Timber.e(e);
										}
									}
									dismissProgress();
								}
							});

			if (formListElements != null) {
				formFilter.filter(formListElements);
			} else {
				currentlyRefreshing = false;
				dismissProgress();
			}

			// Drawn as soon as the task returns, independent of when the filter callback delivers
			// the list.
			drawVisitProgressBar();

			if (disableVisit){
				customerVisitListView.setEnabled(false);

				startVisit.setEnabled(false);
				startVisit.setImageResource(R.drawable.visit_begin_disabled);

				ibVisitReport.setEnabled(false);
				ibVisitReport.setImageResource(R.drawable.visit_reports_disabled);

				noteVisit.setEnabled(false);
				noteVisit.setImageResource(R.drawable.visit_note_disabled);

				filterVisit.setEnabled(false);
				filterVisit.setImageResource(R.drawable.visit_forms_group_disabled);
			}
		}

		/**
		 * Builds the old-type form items (UI_NAZWA kinds 3 and 5). For each it sets monitoring
		 * filter defaults, turns a form with shelves for this customer into type 333, marks it
		 * edited from results saved in the current visit, and flags aspects that need a visit. A
		 * form listed in UI_NAZWA_PRZYPISANIE is kept only through a matching assignment; an
		 * unlisted one through registry rules for hiding, merchants and distribution channels.
		 */
		private Vector<CustomerVisitItem> getOldTypeForms() {
			final Vector<CustomerVisitItem> formListElements = new Vector<>();

			ArrayList<String> visitBlockedAspects = new ArrayList<>();

			// Example: "12; 15;;" splits on ';', each part is trimmed and blanks are skipped,
			// giving ["12", "15"]; forms with these ids get needVisitToEdit.
			String[] arrayStringVisitBlockedAspects =
					SysRegistryUtils
							.getInstance()
							.getStringRegistryValue(
									"blokada_wybranych_aspektow_wizyty",
									"").split("\\;");

			for (int i = 0; i < arrayStringVisitBlockedAspects.length; i++) {
				String item = arrayStringVisitBlockedAspects[i].trim();
				if (item.equals(""))
					continue;
				else
					visitBlockedAspects.add(item);
			}

			String sql =
					"select UIN_ID, UIN_NAZWA, UIN_RODZAJ, UIN_NUM2 from UI_NAZWA where (UIN_RODZAJ = 3 or UIN_RODZAJ = 5) and UIN_AKTYW = 1";
			Cursor c =
					SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null);
			while (c.moveToNext()) {
				CustomerVisitItem orderItem =
						new CustomerVisitItem(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3));
				// The four defaults come from per-form registry keys, 0 when unset, and reach the
				// monitoring screen as filters_defaults.
				if (orderItem.getType() == 3) {
					orderItem.setMonitoringDefaultFilterSettings(new int[] {
							SysRegistryUtils
									.getInstance()
									.getRegistryValue(
											"ASPEKT_DEFID_DEF_TOWAR1ID_UINUM"
													+ orderItem.getId(), 0),
							SysRegistryUtils
									.getInstance()
									.getRegistryValue(
											"ASPEKT_DEFID_DEF_TOWAR2ID_UINUM"
													+ orderItem.getId(), 0),
							SysRegistryUtils
									.getInstance()
									.getRegistryValue(
											"ASPEKT_DEFID_DEF_GRUPATOWID_UINUM"
													+ orderItem.getId(), 0),
							SysRegistryUtils
									.getInstance().getRegistryValue(
											"ASPEKT_DEFID_DEF_SORTTOWID_UINUM"
													+ orderItem.getId(), 0) });

					// Shelf template active for this form: customersShelves is rebuilt from all
					// shelves allowed for this customer and rep, then narrowed to this form's
					// shelves plus the shelves with no form restriction.
					if (SysRegistryUtils.getInstance().getRegistryValue(
							"szablon_polki_aktywny_uinum"
									+ orderItem.getId(), 0) == 1) {
						customerHasShelvesJoined = true;
						customersShelves.clear();


						Date todayDate =
								new Date(visitDay.getTime());
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd");
						try {
							sdf.parse(sdf.format(todayDate));
						} catch (ParseException e) {
							Bpower2Logs.Companion.e(VisitFormListFragment.TAG, e.getMessage());
						}

						if (customerHasShelvesJoined && ProductsList.getInstance().getAllShelves().size() > 0) {
							Bpower2Logs.Companion.i(VisitFormListFragment.TAG, "there are shelves and forms which should use them");

							for (int i = 0; i < ProductsList.getInstance()
									.getAllShelves().size(); i++) {
								ProductsShelf currentShelf = ProductsList
										.getInstance().getAllShelves().get(i);
								// sprawdzenie czy polka jest przypisana dla
								// klienta
								if (GroupMembershipUtils.checkAllowedCustomers(
										customerId, currentShelf.getEnumKli(),
										currentShelf.getZbKli())
										&& GroupMembershipUtils
										.checkAllowedRep(currentShelf.getEnumRep(),
												currentShelf.getZbRep())) {
									// jesli ma to dodajemy jej id do polek klienta
									customersShelves.add(currentShelf.getId());

								}

							}
						}

						Vector<String> shelvesForThisForm = ProductsList.getInstance()
								.getShelvesByFormId(String.valueOf(orderItem.getId()),
										customersShelves);

						// dodanie polek ktore nie maja ograniczenia na
						// formularze
						if (customersShelves.size() > 0) {
							for (ProductsShelf shelf : ProductsList.getInstance()
									.getAllShelves()) {
								if (customersShelves.contains(shelf.getId())
										&& (shelf.getAllowedForms() == null || shelf
										.getAllowedForms().size() == 0))
									shelvesForThisForm.add(shelf.getId());
							}
						}

						// Any shelf for this form turns the item into type 333, which
						// openMonitoring treats as shelf-limited.
						if (shelvesForThisForm.size() > 0) {
							Bpower2Logs.Companion.i(VisitFormListFragment.TAG, "there are shelves related with this form");
							// dodajemy formularz
							orderItem.setShelvesForThisForm(shelvesForThisForm);
							orderItem.setType(333);
						}

						// With the list limit on (default 1), the first three filter defaults are
						// replaced by the shelf template's registry values; the sort default is
						// kept.
						if (shelvesForThisForm.size() > 0
								&& SysRegistryUtils.getInstance().getRegistryValue(
								"szablon_polki_ograniczenie_listy_uinum"
										+ orderItem.getId(), 1) == 1) {
							int[] settings =
									orderItem.getMonitoringDefaultFilterSettings();
							settings[0] =
									SysRegistryUtils.getInstance().getRegistryValue(
											"szablon_polki_towar1_id", 0);
							settings[1] =
									SysRegistryUtils.getInstance().getRegistryValue(
											"szablon_polki_towar2_id", 0);
							settings[2] =
									SysRegistryUtils.getInstance().getRegistryValue(
											"szablon_polki_grupa_id", 0);
							orderItem.setMonitoringDefaultFilterSettings(settings);
						}
					}
				}

				// With a visit record, a form counts as edited if UI_MERCH_WYNIK or PRODINFO_MERCH
				// has rows for this visit and form, or, failing both, if its header template was
				// edited in this visit.
				if (customerVisit.getVisitId() != 0) {
					// jesli edytowal juz formula to
					// setujemy jako juz skonczony

					String wynikSql =
							"select UMW_ID from UI_MERCH_WYNIK uf where UMW_ID_WIZYTA = ? and UMW_ID_UIN  = ?";

					String[] wynikParams =
							new String[] {
									String.valueOf(customerVisit.getVisitId()),
									String.valueOf(orderItem.getId()) };

					Cursor cUinWynik =
							SFARuntime.getInstance().getSfaDb().getReadableDatabase()
									.rawQuery(wynikSql, wynikParams);

					if (cUinWynik.getCount() > 0) {
						orderItem.setWasEdited(true);
					}
					cUinWynik.close();

					if (!orderItem.wasEdited()) {
						String prodinfoSql =
								"select * from PRODINFO_MERCH where PIM_ID_WIZYTA = "
										+ customerVisit.getVisitId() + " and PIM_ID_UIN = "
										+ orderItem.getId();

						if (SFARuntime.getInstance().getSfaDb().selectRowQuery(prodinfoSql,
								null).size() > 0) {
							orderItem.setWasEdited(true);
						}
					}

					if (!orderItem.wasEdited()) {
						// jesli nie edytowal jeszcze formula to
						// sprawdzamy czy istnieje dolaczony
						// szablon naglowka
						int templateUifId =
								SysRegistryUtils.getInstance().getRegistryValue(
										"form_monitoring_header_uinid" + orderItem.getId()
												+ "_uifid", 0);
						if (templateUifId != 0) {
							orderItem.setWasEdited(VisitFormsUtils
									.wasFormEdited(templateUifId,
											String.valueOf(customerVisit.getVisitId()),
											VisitFormsUtils.FormLocation.VISIT_LOCATION.getValue(),
											31));
						}
					}
				}

				if (visitBlockedAspects.contains(String.valueOf(orderItem.getId())))
				{
					orderItem.setNeedVisitToEdit(true);
				}

				// A form with any UI_NAZWA_PRZYPISANIE row goes through the assignment query;
				// others go through the registry rules in the else branch.
				String przypisanieSelect =
						"select UNP_ID_UIN from UI_NAZWA_PRZYPISANIE where UNP_ID_UIN = ?";

				Cursor przypisanie =
						SFARuntime.getInstance().getSfaDb().getReadableDatabase()
								.rawQuery(przypisanieSelect, new String[] { String.valueOf(orderItem.getId()) });

				if (przypisanie.moveToFirst()) {
					String przypisanieQuery;
					String[] arg;

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String dzisString = sdf.format(visitDay);

					// Both queries take active assignments for place 2 that are visible from
					// before the visit day, or have no visibility date and are valid on it; the
					// merchant version also needs UNP_NUM1 to equal merchantId. Only the first row
					// by UNP_SORT is used.
					if (merchantId == null) {
						// ZAPYTANIE W WERSJI BEZ DOSTAWCY
						przypisanieQuery =
								"select UNP.*, date(UNP_WAZNE_OD, '+' ||UNP_NOWY_DNI||' days') as NEW_UNTIL from UI_NAZWA_PRZYPISANIE UNP where UNP_ID_UIN = ? and UNP_ENUM_MIEJSCE = 2 "
										+ "and UNP_AKTYW = 1 and ((UNP_WIDOK_OD < ? and UNP_WIDOK_OD <> 'null') or (UNP_WIDOK_OD = 'null' and UNP_WAZNE_OD <= ? and "
										+ "UNP_WAZNE_DO >= ?)) "
										+ "order by UNP_SORT";
						arg =
								new String[] { String.valueOf(orderItem.getId()), dzisString,
										dzisString, dzisString };
					} else {
						// ZAPYTANIE W WERSJI Z DOSTAWCA
						przypisanieQuery =
								"select UNP.*, date(UNP_WAZNE_OD, '+' ||UNP_NOWY_DNI||' days') as NEW_UNTIL from UI_NAZWA_PRZYPISANIE UNP where UNP_ID_UIN = ? and UNP_ENUM_MIEJSCE = 2 "
										+ "and UNP_AKTYW = 1 and ((UNP_WIDOK_OD < ? and UNP_WIDOK_OD <> 'null') or (UNP_WIDOK_OD = 'null' and UNP_WAZNE_OD <= ? and "
										+ "UNP_WAZNE_DO >= ?)) "
										+ "AND UNP_NUM1 = ? order by UNP_SORT";

						arg =
								new String[] { String.valueOf(orderItem.getId()), dzisString,
										dzisString, dzisString, merchantId };
					}

					Cursor cursor =
							SFARuntime
									.getInstance()
									.getSfaDb()
									.getReadableDatabase()
									.rawQuery(przypisanieQuery, arg);
					// No matching assignment for the visit day means the form is not added.
					if (cursor.moveToFirst()) {

						try {
							// NEW_UNTIL is UNP_WAZNE_OD plus UNP_NOWY_DNI days. Example: valid
							// from day D with 7 days gives D+7 at midnight; a visit on D+3 marks
							// the form new, a visit on D+7 does not. A missing or unparsable date
							// leaves it not new.
							Date newUntil =
									sdf.parse(cursor.getString(cursor.getColumnIndex("NEW_UNTIL")));
							if (newUntil.after(visitDay))
								orderItem.setNew(true);
						} catch (Exception exc) {
						}

						// jesli przypisany to setujemy informacje o statusie
						VisitFormsUtils.setFormItemStatus(orderItem,
								cursor.getInt(cursor.getColumnIndex("UNP_ENUM_STATUS")));
						// jesli przypis by mozna bylo
						// modyfikowac tylko raz
						if (cursor.getInt(cursor.getColumnIndex("UNP_MODYF")) == 0) {
							orderItem.setEditedOnlyOnce(true);
						}

						// jesli przypis jest jednokrotny
						int oneTime =
								cursor.getInt(cursor.getColumnIndex("UNP_JEDEN"));

						boolean wasEdited = false;

						// One-time assignment: if this rep filled the form for this customer in
						// any visit dated before the visit day, the form is left out.
						if (oneTime == 1) {

							String repId =
									SFARuntime
											.getInstance()
											.getSfaPersistence()
											.getString("rep_id", "");

							String sqlPim =
									"select WIZ_ID from WIZYTA left join PRODINFO_MERCH on WIZ_ID = PIM_ID_WIZYTA where PIM_ID_UIN = "
											+ orderItem.getId()
											+ " and WIZ_ID_REP = "
											+ repId
											+ " and WIZ_ID_KLIENT = "
											+ customerId
											+ " and WIZ_DZIEN < '" + dzisString + "'";

							if (SFARuntime.getInstance().getSfaDb().selectRowQuery(sqlPim, null).size() > 0) // patrzymy czy wypelnienie bylo
																									// przed data wizyty
							{
								wasEdited = true;
							}
						}
						// Otherwise the form is kept only if the assignment's customer and rep
						// groups allow this customer and rep.
						if (wasEdited == false) {
							// sprawdzamy czy taka zaleznosc jest dla klienta
							if (GroupMembershipUtils.checkAllowedCustomers(
									customerId,
									cursor.getInt(cursor.getColumnIndex("UNP_ENUM_KLI")),
									cursor.getString(cursor.getColumnIndex("UNP_ID_ZB_KLI")))
									&& GroupMembershipUtils
									.checkAllowedRep(
											cursor.getInt(cursor.getColumnIndex("UNP_ENUM_REP")),
											cursor.getString(cursor.getColumnIndex("UNP_ID_ZB_REP")))) {
								formListElements.add(orderItem);
							}
						}
					}
					cursor.close();
				} else {
					// Not assigned: the status comes from registry typ_formularz_<id>, and the
					// form is shown unless ukryj_formularz_<id> is nonzero, merchant mode excludes
					// it, or the channel rule excludes it.
					VisitFormsUtils.setFormItemStatus(
							orderItem,
							SysRegistryUtils.getInstance().getRegistryValue(
									"typ_formularz_" + orderItem.getId(),
									0));

					if (orderItem.getType() == 3
							|| orderItem.getType() == 5
							|| orderItem.getType() == 333) {

						int formHidden =
								SysRegistryUtils.getInstance().getRegistryValue(
										"ukryj_formularz_" + orderItem.getId(),
										0);

						boolean isFormAllowed = false;

						// Without a merchant every form passes; with one, a nonempty comma list in
						// formularz_dostawca_<id> must contain merchantId exactly, and an empty
						// list lets the form pass.
						if (merchantId == null) {
							isFormAllowed = true;
						} else {
							String forDostawca =
									SysRegistryUtils.getInstance().getStringRegistryValue(
											"formularz_dostawca_" + orderItem.getId(),
											"");

							if (!forDostawca.equals("")) {
								String[] forDostawcaAr = forDostawca.split(",");
								for (String dostawcaId : forDostawcaAr) {
									if (dostawcaId.equals(merchantId))
										isFormAllowed = true;
								}
							} else
								isFormAllowed = true;
						}

						if (formHidden == 0 && isFormAllowed) {
							int srcType =
									SysRegistryUtils.getInstance().getEntrySource(
											"kanal_formularz_" + orderItem.getId());

							String kanaly =
									SysRegistryUtils.getInstance().getStringRegistryValue(
											"kanal_formularz_" + orderItem.getId(),
											"");

							// The channel list applies only when getEntrySource reports 2 and the
							// list is nonempty; then the form is added once for each entry equal
							// to the customer's channel, so a repeated entry adds it twice.
							if (srcType == 2
									&& !kanaly.equals("")) {
								String[] listaKanalow = kanaly.split(",");

								for (String kanal : listaKanalow) {
									if (customerDistributionChannelId.equals(kanal)) {
										formListElements.add(orderItem);
									}
								}
							} else
								formListElements.add(orderItem);
						}
					} else {
						formListElements.add(orderItem);
					}
				}

				przypisanie.close();
			}
			c.close();

			return formListElements;
		}


	}

	/**
	 * Starts one load at a time for the current section, and only with a registered work day;
	 * calls during a load are dropped, not queued.
	 */
	public void refreshVisitList() {
		Timber.i("Refreshing visit list");
		if (presenceHandler.isWorkDayRegistered(parentActivity) && !currentlyRefreshing) {
			currentlyRefreshing = true;
			showProgress();
			new GetVisitListTask().execute(currentFilterVisitId);
		}
	}

	/**
	 * Called with FormSaveTask's result; reloads the list and shows a toast only on RESULT_OK.
	 */
	@Override
	public void savingResult(int result) {
		if (result == FormSaveTask.RESULT_OK) {
			refreshVisitList();
			Toast.makeText(parentActivity, R.string.message_form_save_ok,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * super is not called, so nothing is written to outState; the retained instance keeps its
	 * fields across configuration changes instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// intentionally left empty
	}

	@Override
	public void newRowSaved(int save_row_counter) {

	}

	/**
	 * Finishes the host at once when checkVisitSyncCounter returns true; otherwise the listener
	 * finishes it when a scheduled sync reports done.
	 */
	private void checkSynchronizationOnClose() {
		if (new VisitSynchronization(parentActivity).checkVisitSyncCounter(new VisitSynchronization.VisitScreenListener() {
			@Override
			public void scheduledSyncDone() {
				parentActivity.finish();
			}
		})) {
			parentActivity.finish();
		}
	}

	/**
	 * Returns true when an active report assignment of repository type repoType, valid today by
	 * SQLite date('now') in UTC, has a condition naming this form (kind 2 for new forms, 1 for
	 * old) and its customer and rep groups allow this customer and rep. The loop stops at the
	 * first such row.
	 */
	public static boolean checkVisitReportForForm(boolean isNewForm, int formId, String customerId, String repoType) {
		int formKind = isNewForm ? 2 : 1;
		Cursor c =
				SFARuntime
						.getInstance()
						.getSfaDb()
						.getReadableDatabase()
						.rawQuery(
								"select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP from REPO_PRZYPISANIE join REPOZYTORIUM on RTM_ID = RTP_ID_REPO join REPO_ELEMENT on RTM_ID = RTL_ID_REPO join REPO_ELEMENT_WARUNEK on RLW_ID_RTL = RTL_ID join REPO_ELEMENT_WARUNEK_UI on RWG_ID_RLW = RLW_ID join UI_RAPORT on RTL_ID_OBIEKT = UIR_ID where RTM_ENUM_TYP = ? and RTL_ENUM_TYP = 4 and RTL_ENUM_OBIEKT = 2 and RTP_WAZNE_OD <= date('now') and RTP_WAZNE_DO >= date('now') and RTP_AKTYW = 1 and RTM_AKTYW = 1 and RTL_AKTYW = 1 and UIR_AKTYW =1 and RWG_ENUM_FORM = ? and RWG_ID_FORM = ? ",
								new String[] { repoType, "" + formKind, "" + formId });
		boolean result = false;
		while (c.moveToNext()) {
			if (GroupMembershipUtils.checkAllowedCustomers(customerId, c.getInt(0), c.getString(1))
					&& GroupMembershipUtils.checkAllowedRep(c.getInt(2), c.getString(3))) {
				result = true;
				break;
			}
		}
		c.close();
		return result;
	}

	/**
	 * Fills the merchant-mode header: name and address, then last and next visit dates, then the
	 * merchant name. The result reads: name, newline, city, street and number, newline, the dates
	 * label followed by " last / next", and, with a merchant row, newline, prefix and merchant
	 * name. A missing date shows the empty-visit label.
	 */
	private void readCustomerDetails() {
		Cursor c =
				SFARuntime
						.getInstance()
						.getSfaDb()
						.getReadableDatabase()
						.rawQuery("select KLI_NAZWA, KLI_MIEJSCOWOSC, KLI_ULICA, KLI_NRDOMU from KLIENT where KLI_ID = ?",
								new String[] { customerId });
		if (c.moveToFirst()) {
			infoTextView.setText(c.getString(0) + "\n" + c.getString(1) + ", " + c.getString(2) + " "
					+ c.getString(3));
		}
		c.close();

		// Arguments must follow the placeholders: customer id, whatever addExcludedRepKinds adds
		// for the IN list it returns, then the current visit id, which is excluded from the
		// search.
		List<String> lastVisitArgs = new ArrayList<String>();
		lastVisitArgs.add(customerId);
		String excludedKinds = LastVisitTextColumnHelper.addExcludedRepKinds(lastVisitArgs);
		lastVisitArgs.add(String.valueOf(customerVisit.getVisitId()));
		Cursor lastVisitCursor =
				SFARuntime
						.getInstance()
						.getSfaDb()
						.getReadableDatabase()
						.rawQuery(
								"SELECT MAX(WIZ_DZIEN) FROM WIZYTA JOIN REP ON REP_ID = WIZ_ID_REP WHERE WIZ_ID_KLIENT = ? AND REP_SLO_RODZAJ NOT IN ("
										+ excludedKinds + ") AND WIZ_ID <> ?",
								lastVisitArgs.toArray(new String[0]));
		String label = infoTextView.getText() + "\n" + getString(R.string.label_customer_visits_dates);
		String lastVisit = " " + getString(R.string.last_visit_empty_label);
		if (lastVisitCursor.moveToFirst()) {
			String lastVisitDate = lastVisitCursor.getString(0);
			if (lastVisitDate != null && !lastVisitDate.equals("null") && !lastVisitDate.equals(""))
				lastVisit = " " + lastVisitDate;
		}
		lastVisitCursor.close();

		// Next visit: the earliest active route date after today for this rep and customer.
		String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
		Cursor nextVisitCursor =
				SFARuntime
						.getInstance()
						.getSfaDb()
						.getReadableDatabase()
						.rawQuery(
								"select TRN_DATA from TRASA join TRASA_NAZWA on TRN_ID = TRA_ID_TRASA where TRN_ID_REP = ? and TRA_ID_KLIENT = ? and TRN_DATA > date('now') and TRN_AKTYW = 1 order by TRN_DATA asc",
								new String[] { repId, customerId });
		String nextVisit = getString(R.string.last_visit_empty_label);
		if (nextVisitCursor.moveToFirst()) {
			String nextVisitDate = nextVisitCursor.getString(0);
			if (nextVisitDate != null && !nextVisitDate.equals("null") && !nextVisitDate.equals(""))
				nextVisit = nextVisitDate;
		}
		nextVisitCursor.close();

		infoTextView.setText(label + lastVisit + " / " + nextVisit);

		if (merchantId != null) {
			Cursor merchantCursor =
					SFARuntime
							.getInstance()
							.getSfaDb()
							.getReadableDatabase()
							.rawQuery("select DST_NAZWA from DOSTAWCA where DST_ID = ?", new String[] { merchantId });
			if (merchantCursor.moveToFirst()) {
				infoTextView.setText(infoTextView.getText() + "\n" + getString(R.string.merchant_name_prefix) + " "
						+ merchantCursor.getString(0));
			}
			merchantCursor.close();
		}
	}

	/**
	 * Builds the section picker from active UI_SEKCJA rows ordered by UIG_ZWIN then UIK_SORT, and
	 * presets the filter to the last row whose UIG_ZWIN is 0. Example: rows (A, 0, sort 1), (B, 0,
	 * sort 2), (C, 1, sort 1) preset B. With no row at 0 the filter stays as it was; with no rows
	 * no dialog is built and the filter button does nothing. Picking an entry sets the filter and
	 * reloads.
	 */
	private void makeFilterVisitDialog() {
		Cursor c =
				SFARuntime
						.getInstance()
						.getSfaDb()
						.getReadableDatabase()
						.rawQuery(
								"select UIK_ID, UIK_NAZWA, UIG_ZWIN from UI_SEKCJA where UIK_AKTYW = 1 order by UIG_ZWIN, UIK_SORT",
								null);
		if (c.getCount() > 0) {
			final String[] itemsIds = new String[c.getCount()];
			final CharSequence[] items = new CharSequence[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				itemsIds[i] = c.getString(0);
				items[i] = c.getString(1);

				if (c.getInt(2) == 0)
					currentFilterVisitId = c.getString(0);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
			builder.setTitle(R.string.customer_filter_choose_visit_filter_label);
			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int item) {
					Bpower2Logs.Companion.i(TAG, "filter:" + items[item] + " ID:" + itemsIds[item]);
					currentFilterVisitId = itemsIds[item];
					refreshVisitList();
				}
			});

			filterVisitDialog = builder.create();
		}
		c.close();
	}

	/**
	 * Shown when startVisitByCustomer returns -2.
	 */
	private void showRangeMaxDialog() {
		DialogFactory.getAlertDialog(parentActivity, getString(R.string.message_id_range_max)).show();
	}

	/**
	 * Asks whether to start a visit before opening the form at pos. Yes counts the customer for
	 * auto-sync and follows the same two paths as startNewVisit: with start location on, it may
	 * first ask to enable location, else starts with a location check; without it, the start-order
	 * switches apply and the visit starts through startVisitFromRedField, which opens the form
	 * after the start dialogs. No just closes.
	 */
	private void showNeedVisitQuestionDialog(final int pos) {
		final VisitFormListFragment fragment = this;

		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(R.string.message_visit_form_is_mandatory)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int id) {

								((AutoSynchConditions.DistinctVisitCounter) conditions.getCounter())
										.increaseVisitCounter(Integer.parseInt(customerId));
								if (SysRegistryUtils.getInstance().getRegistryValue(
										"gps_location_get_on_event_3", 0) == 1){
									dialog.cancel();

									if (SysRegistryUtils.getInstance().getRegistryValue(
											"gps_location_show_tip_on_every_event", 1) == 1
											&& SFARuntime.getInstance().getSfaLocationManager()
													.isLocationNeeded()
											&& SFARuntime.getInstance().getSfaLocationManager()
													.isLocationToolEnabled(parentActivity) == false) {

										if (PermissionManager.checkGpsPermission(parentActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)){

											showTurnOnLocationManagerDialog(pos);
										}

									} else {

										if (PermissionManager.checkGpsPermission(parentActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)){
											startVisitForForm(pos);
										}
									}

								} else {
									VisitFromDB visitFromDB = new VisitFromDB();
									visitFromDB.getDataFromDB();

									VisitManagerHelper vm = new VisitManagerHelper(customerId);
									boolean firstOne = false;
									if (switchStartWhenNotLastVisit == 1) {
										if (vm.isCustomerOnList() && !vm.isCustomerOnLastPosition()) {
											alertDialogIsNotTheSameCustomer();
										} else {
											if (switchStartWhenAnotherIsUnfinished == 0) {
												startVisitFromRedField(dialog, pos, fragment);
											}
											firstOne = true;
										}
									} else {
										firstOne = true;
									}

									if (switchStartWhenAnotherIsUnfinished == 1) {
										if (firstOne == true) {
											if ((vm.isLastPositionVisitDone()) || (vm.isCustomerOnLastPosition())) {
												startVisitFromRedField(dialog, pos, fragment);
											} else {
												int counter = visitFromDB.getVisIdCustomer().size();
												if (counter > 0) {
													String customerName = new CustomerName(String.valueOf(visitFromDB.getVisIdCustomer().get(counter - 1))).getCustomerName();
													alertDialogIsNotDone(String.valueOf(visitFromDB.getVisIdCustomer().get(counter - 1)), customerName);
												}
											}
										}
									}

									if (switchStartWhenNotLastVisit == 0 && switchStartWhenAnotherIsUnfinished == 0) {
										startVisitFromRedField(dialog, pos, fragment);
									}
								}

								testNetworkSpeed();
							}
				})
				.setNegativeButton(getString(R.string.button_no_label),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Runs only when the speed-test registry switch is 1 and loadAllByVisitId finds no price rows
	 * for the current visit id. The visit id is then refreshed, since a visit may have just
	 * started. Online, an upload test runs with the registry timeout in seconds (default 60) and
	 * its listener stores the result with flag 0; offline, a zero-speed record is stored with flag
	 * 1.
	 */
	private void testNetworkSpeed() {
		List<VisitContainerTable.VisperaSharkBlueProductPrice> list =
				new VisitContainerTable.VisperaSharkBlueProductPrice().loadAllByVisitId(
						SFARuntime.getInstance().getSfaDb(),
						customerVisit.getVisitId());
		int checkNetworkSpeed =
				SysRegistryUtils.getInstance().getRegistryValue(
						"interface_vispera_api_speedtest_on_visit_start",
						0);
		Timber.i("Check upload speed: %s", checkNetworkSpeed);
		if (checkNetworkSpeed == 1 && list.size() == 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			long testTimeout = SysRegistryUtils.getInstance().getRegistryValue(
					"interface_vispera_api_speedtest_timeout", 60);
			customerVisit.refreshVisitId();
			final VisitContainerTable.UploadSpeed uploadSpeed =
					new VisitContainerTable.UploadSpeed(Long.valueOf(customerVisit.getVisitId()));
			if (InternetUtils.checkConnection(getContext())) {
				String date = sdf.format(Calendar.getInstance().getTime());
				final DataTransferSpeed dataTransferSpeed =
						new DataTransferSpeed(0f, date, System.currentTimeMillis());

				UploadSpeedTest.builder()
						.speed(dataTransferSpeed)
						.testDuration(testTimeout)
						.testFile(getUploadFile())
						.uploadUrl("http://speedtest.tele2.net/upload.php")
						.timeUnit(TimeUnit.SECONDS)
						.listener(() -> {
							uploadSpeed.persist(SFARuntime.getInstance().getSfaDb(),
									dataTransferSpeed,
									0);
						}).build().test();
			} else {
				String date = sdf.format(Calendar.getInstance().getTime());
				final DataTransferSpeed dataTransferSpeed =
						new DataTransferSpeed(0f, date, System.currentTimeMillis());
				uploadSpeed.persist(SFARuntime.getInstance().getSfaDb(), dataTransferSpeed, 1);
			}
		}
	}


	/**
	 * Starts the visit and closes the question dialog. On success and with GPS permission it
	 * stores the start location with pos; when that returns true at once, the start dialogs follow
	 * and then the form at pos opens through checkFormsOrder. The fragment argument receives the
	 * location callbacks.
	 */
	public void startVisitFromRedField(final DialogInterface dialog, final int pos, VisitFormListFragment fragment) {
		if (startNewVisitForToday() == 0) {
			dialog.cancel();

			if (PermissionManager.checkGpsPermission(parentActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)) {
				LocationManagerParams lparam =
						new LocationManagerParams();
				lparam.setParamInteger(pos);

				if (SFARuntime
						.getInstance()
						.getSfaLocationManager()
						.storeLocationEvent(
								parentActivity,
								3,
								customerVisit.getVisitId(),
								fragment,
								lparam, true/* real param */, fragment)) {
					showVisitDialogs(pos);
				}
			}
		} else {
			dialog.cancel();

		}

	}

	/**
	 * Counts the customer for auto-sync, then checks the distance when the rule is on and the
	 * customer status check passes, or stores the location and starts directly.
	 */
	public void startVisitForForm(int pos) {

		((AutoSynchConditions.DistinctVisitCounter) conditions.getCounter()).increaseVisitCounter(Integer
				.parseInt(customerId));

		// zob czy trzeba komunikat o odleglosci
		if (SysRegistryUtils.getInstance().getRegistryValue(
				"gps_location_customer_to_visit_distance", 0) != 0
				&& CustomerFormUtils.checkCustomerStatus(customerId)) {
			checkDistanceRequirementOnItem(pos);
		} else
			registerGPSandStartVisitForForm(pos, this);

	}

	/**
	 * Same as checkDistanceRequirementOnButton but carries pos, so the form opens after the start;
	 * the retry after storing a location uses secondary type 22, which continueAction routes back
	 * here.
	 */
	public void checkDistanceRequirementOnItem(int pos) {
		double[] currentLoc = SFARuntime.getInstance().getSfaLocationManager().getLocation();

		if (currentLoc != null) {
			// liczmy dystans
			double distance = getDistanceToCustomer(currentLoc);

			double refDistance =
					Double.parseDouble(SysRegistryUtils.getInstance().getStringRegistryValue(
							"gps_location_customer_to_visit_distance_limit_km",
							"1"));

			if (distance > refDistance) {

				int registryValue =
						SysRegistryUtils.getInstance().getRegistryValue(
								"gps_location_customer_to_visit_distance", 0);
				if (registryValue == 1) {

					String question =
							getString(R.string.to_big_distance_to_client_question).replace(
									"[x]", String.format("%.3f", distance));

					AlertDialog alertDialog =
							DialogFactory.getYesNoAlertDialog(parentActivity, question, 1234,
									new DialogFactoryListener() {
										// Holds the fragment that is passed as location callback
										// when the user confirms.
										private VisitFormListFragment ctxAct = VisitFormListFragment.this;

										@Override
										public void dialogButtonPressed(int dialogId, int buttonId) {
											switch (buttonId) {
												case DialogInterface.BUTTON_POSITIVE:
													registerGPSandStartVisitForForm(pos, ctxAct);
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													break;
											}
										}
									});
					alertDialog.show();
				} else if (registryValue == 2) {
					String msg =
							getString(R.string.to_big_distance_to_client_wartning).replace("[x]",
									String.format("%.3f", distance));
					DialogFactory.getAlertDialog(parentActivity, msg).show();
				}

			} else {
				registerGPSandStartVisitForForm(pos, this);
			}
		} else {
			LocationManagerParams locParams = new LocationManagerParams();
			locParams.setSecondaryEvent(11);
			locParams.setSecondaryEventType(22);
			locParams.setParamInteger(pos);
			SFARuntime
					.getInstance()
					.getSfaLocationManager()
					.storeLocationEvent(parentActivity,
							3, customerVisit.getVisitId(),
							this, locParams, true/* real param */, this);
		}
	}

	/**
	 * Stores the start location with pos; when it returns true the visit is started and the start
	 * dialogs run, ending with the form at pos.
	 */
	private void registerGPSandStartVisitForForm(final int pos, VisitFormListFragment ctxAct) {
		LocationManagerParams lparam = new LocationManagerParams();

		lparam.setParamInteger(pos);

		if (SFARuntime.getInstance().getSfaLocationManager()
				.storeLocationEvent(parentActivity,
						3, customerVisit.getVisitId(),
						ctxAct, lparam, true/* real param */, this)) {
			startNewVisitForToday();
			showVisitDialogs(pos);
		}
	}

	/**
	 * Reads the customer's coordinates from two customer card fields whose numbers come from the
	 * registry (defaults 144 and 143), X first, and measures to the current location with
	 * LocationManagerUtils. A missing field or a non-numeric value throws.
	 */
	private double getDistanceToCustomer(double[] currentLoc) {
		String fldParamX =
				SysRegistryUtils.getInstance().getStringRegistryValue(
						"gps_location_customer_card_coord_x_field_no", "144");
		String fldParamY =
				SysRegistryUtils.getInstance().getStringRegistryValue(
						"gps_location_customer_card_coord_y_field_no", "143");

		CustomerFormItem oX =
				CustomersList.getInstance().getCustomerFormItem(customerId, fldParamX);
		CustomerFormItem oY =
				CustomersList.getInstance().getCustomerFormItem(customerId, fldParamY);

		double[] custLoc =
				new double[] { Double.parseDouble(oX.getValue()), Double.parseDouble(oY.getValue()) };

		double distance = LocationManagerUtils.calculateDistance(custLoc, currentLoc);
		return distance;
	}

	/**
	 * Yes opens the system location settings and starts nothing, so the user has to tap the form
	 * again; No starts the visit for the form without enabling location.
	 */
	public void showTurnOnLocationManagerDialog(final int pos) {

		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(R.string.message_location_enable)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_yes_label),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int id) {
								dialog.cancel();
								Intent callGPSSettingIntent = new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(callGPSSettingIntent);
							}
						})
				.setNegativeButton(getString(R.string.button_no_label),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								startVisitForForm(pos);
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Shown when mandatory forms are not edited. With the block switch off, Yes closes the visit
	 * anyway. With it on, the exit form comes from the new-form registry key, else the old-form
	 * key; if one is set, Yes closes and closeVisitScreen later opens that form, and if none is
	 * set only OK is offered and the visit stays open.
	 */
	private void showEndVisitWithNotEditedMandatoryQuestionDialog(
			final boolean closeScreen, int pos) {
		Bpower2Logs.Companion.i(TAG, "showEndVisitWithNotEditedMandatoryQuestionDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		if (SysRegistryUtils.getInstance().getRegistryValue(
				"visit_block_work_on_incomplete_mandatory_item", 0) == 0) {
			builder.setMessage(R.string.message_visit_mandatory_forms_not_edited)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.button_yes_label),
							(dialog, id) -> {
					dialog.cancel();
					closeVisit(closeScreen, false);
							})
					.setNegativeButton(getString(R.string.button_no_label),
							(dialog, id) -> dialog.cancel());
		} else {
			Bpower2Logs.Companion.i(TAG, "visitExitEmergencyId");
			visitExitEmergencyId = 0;
			visitExitIsNewForm = false;

			try {
				visitExitEmergencyId =
						SysRegistryUtils.getInstance().getRegistryValue(
								"visit_block_work_emergency_uif_id",
								0);

				// A nonzero new-form id marks the exit form as new-type; falling back to the
				// old-form key leaves the flag false.
				visitExitIsNewForm = visitExitEmergencyId != 0;
			} catch (Exception exc) {
				visitExitEmergencyId = 0;
			}

			if (visitExitEmergencyId == 0) {
				try {
					visitExitEmergencyId =
							SysRegistryUtils.getInstance().getRegistryValue(
									"visit_block_work_emergency_uin_id",
									0);
				} catch (Exception exc) {
					visitExitEmergencyId = 0;
				}
			}

			if (visitExitEmergencyId != 0) {
				builder.setMessage(R.string.message_visit_mandatory_forms_show_reason_form)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.button_yes_label),
								(dialog, id) -> {
						dialog.cancel();
						closeVisit(closeScreen, false);
								})
						.setNegativeButton(getString(R.string.button_no_label),
								(dialog, id) -> dialog.cancel());
			} else {
				builder.setMessage(R.string.message_visit_mandatory_forms_not_edited_block)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.button_ok_label),
								(dialog, id) -> dialog.cancel());
			}
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Returns 0 on success, -1 on error or when no work day is registered, and -2 when
	 * showRangeMaxDialog is shown. Any other value from startVisitByCustomer counts as success:
	 * the buttons switch to an ongoing visit and the start trace finishes with false.
	 */
	public int startNewVisitForToday() {

		Bpower2Logs.Companion.e(VisitFormListFragment.class.getSimpleName(),
				"startNewVisitForToday");
		int res = 0;
		if (presenceHandler.isWorkDayRegistered(parentActivity)) {
			res = customerVisit.startVisitByCustomer();
			if (res == -2) {
				showRangeMaxDialog();
			}else if (res == -1) {
				Toast.makeText(parentActivity, R.string.message_visit_error,
						Toast.LENGTH_LONG).show();
			} else {
				setVisitButtons(true);
				getTrace(Traces.VISIT_START).finish(false);
			}
		}else{
			res = -1;
			getTrace(Traces.VISIT_START).finish(true);
		}
		return res;
	}

	public VisitSynchConditions getConditions() {
		return conditions;
	}

	/**
	 * Ends the visit. It stops the background service if its shared data is set, checks survey
	 * fill when switched on, then for a user-started visit stores the end location unless
	 * locationGetted. If storing does not complete at once, nothing more happens here and
	 * continueAction calls back with locationGetted true. Once the visit has ended, matching
	 * reports are generated, and the end dialogs or the screen close follow.
	 */
	public void closeVisit(boolean closeScreen, boolean locationGetted) {

		SharkBlueRunningServiceSharedData sharkBlueData =
				SharkBlueRunningServiceSharedData.getInstance();
		if (!sharkBlueData.isEmpty()) {
			Timber.i("Stoping shark blue VFLF - 2095");
			Bundle bundle = new Bundle();
			bundle.putString("customer_id",
					sharkBlueData.getCustomerId());
			bundle.putString(VisitFormListFragment.VISIT_ID, sharkBlueData.getVisitId());
			bundle.putString(VisitFormListFragment.FORM_TO_OPEN, sharkBlueData.getFormId());
			bundle.putString("startDate", sharkBlueData.getStartDate());
			sharkBlueData.setEmpty();

			SharkBlueRunningServiceSharedData.manageSharkBlueBackgroundService(
					getContext(), "STOP_ON_DEMAND", bundle);
		}

		if (switchCheckSurveyIsFill == 1)
			surveyFillChecker.checkSurveyFill(String.valueOf(customerVisit.getVisitId()));

		STARTING_VISIT = false;

		boolean isLocationPerformed = locationGetted;

		boolean isStartedByUser = customerVisit.isStartByUser();

		// Visits started outside the app skip the location step and end at once.
		if (isStartedByUser
				&& !locationGetted
				&& PermissionManager.checkGpsPermission(parentActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)) {

			LocationManagerParams lparam = new LocationManagerParams();
			lparam.setParamBoolean(closeScreen);
			isLocationPerformed =
					SFARuntime
							.getInstance()
							.getSfaLocationManager()
							.storeLocationEvent(parentActivity,
									4,
									customerVisit.getVisitId(), this, lparam);
		}

		if (!isStartedByUser || isLocationPerformed) {
			if (customerVisit.getVisitId() > 0) {
				// -1 from endVisitByCustomer leaves the visit open and the buttons unchanged.
				if (customerVisit.endVisitByCustomer() == -1) {
					Toast.makeText(parentActivity, R.string.message_visit_error,
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!closeScreen)// if we want to close screen we want to leave
						// buttons unchanged
					setVisitButtons(false);

				showProgress();

				// Report elements of type 4 with a nonzero RTL_NUM1 in active assignments valid
				// today; each row that passes the customer and rep group checks adds the pair
				// (RTL_NUM1, RTM_ID).
				String sql = "select RTP_ENUM_KLI, RTP_ID_ZB_KLI, RTP_ENUM_REP, RTP_ID_ZB_REP, RTL_NUM1, RTM_ID " +
						"from REPO_PRZYPISANIE join REPOZYTORIUM on RTM_ID = RTP_ID_REPO join REPO_ELEMENT on RTM_ID = RTL_ID_REPO " +
						"where RTL_ENUM_TYP = 4 and RTL_NUM1 not like 'null' and RTL_NUM1 != 0 and RTP_WAZNE_OD <= date('now') and " +
						"RTP_WAZNE_DO >= date('now') and RTP_AKTYW = 1 and RTM_AKTYW = 1 and RTL_AKTYW = 1 order by RTL_SORT";
				Cursor repoCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, null);

				List<String[]> reports = new ArrayList<String[]>();

				while (repoCursor.moveToNext()) {
					if (!repoCursor.isNull(4)
							&& GroupMembershipUtils.checkAllowedCustomers(customerId,
									repoCursor.getInt(0), repoCursor.getString(1))
							&& GroupMembershipUtils.checkAllowedRep(repoCursor.getInt(2),
									repoCursor.getString(3))) {
						reports.add(new String[] {
								repoCursor.getString(4),
								repoCursor.getString(5) });
					}
				}
				repoCursor.close();

				// While a bar report runs, only a warning is shown. Otherwise the reports are
				// generated and the report listener closes the screen when done, so closeScreen is
				// set false to keep the code below from closing it a second time.
				if (reports.size() > 0) {
					if (ReportProgressTimer.getInstance().isBarReportExecuting()) {
						dismissProgress();
						DialogFactory.getAlertDialog(parentActivity, getString(R.string.bar_report_executing_warning_2)).show();
					}
					else {
						dismissProgress();
						ReportsGeneratorTask task =
								new ReportsGeneratorTask(
										new CustomerVisitReportsGeneratorTask(closeScreen),
										2, reports);
						task.setIsAuditedReport(false);
						task.execute("" + customerVisit.getVisitId());
						closeScreen = false;
					}
				} else {
					dismissProgress();
				}
			}

			// Example: closeScreen true, user-started visit, one matching report: generation
			// starts with a listener holding true, closeScreen turns false, the end dialogs run
			// without closing, and the screen closes once the report is generated or cancelled.
			if (isStartedByUser) {
				showVisitDialogsOnEnd(closeScreen);
			} else {
				if (closeScreen) {
					closeVisitScreen();
				} else {
					Toast.makeText(parentActivity, R.string.message_visit_end,
							Toast.LENGTH_SHORT).show();
					int showVisitReport =
							SysRegistryUtils.getInstance().getRegistryValue(
									"visit_score_show_on_finish", 0);
					if (showVisitReport == 1)
						showVisitReport();
				}
			}
		}
	}

	private void showVisitReport(){
		showVisitReport(false, 0, false);
	}

	/**
	 * Report mode 2 for the current visit and customer; the form filter extras are added only for
	 * a per-form report.
	 */
	private void showVisitReport(boolean isByForm, int selectedFormId, boolean isNew){
		Intent intent = new Intent(parentActivity, ReportScreen.class);
		intent.putExtra("report_screen_report_mode", 2);
		intent.putExtra("report_screen_visit_id", customerVisit.getVisitId());
		intent.putExtra("customer_id", customerId);
		if (isByForm){
			intent.putExtra("visit_report_filter_reports", isByForm);
			intent.putExtra("visit_report_form_id", selectedFormId);
			intent.putExtra("visit_id_is_new_form", isNew);
		}
		intent.putExtra("report_of_audited_rep", false);
		startActivity(intent);
	}

	/**
	 * Both outcomes end the same way: dismiss progress and, when asked to, close the screen.
	 */
	private class CustomerVisitReportsGeneratorTask implements
			ReportsGeneratorTask.ReportsGeneratorTaskListener {

		private boolean closeVisitScreen;

		public CustomerVisitReportsGeneratorTask(boolean closeVisitScreen) {
			this.closeVisitScreen = closeVisitScreen;
		}

		@Override
		public void reportGenerated(final String path, String name, int type,
				String extraImgName) {
			endReportTask();
		}

		private void endReportTask() {
			dismissProgress();
			if (closeVisitScreen)
				closeVisitScreen();
		}

		@Override
		public void reportGenerationCancelled() {
			endReportTask();
		}
	}

	/**
	 * Without a merchant the exit form comes from the CustomerCardScreen host, so that host is
	 * required; with a merchant it comes from this fragment. With no exit form the sync check
	 * finishes the host; otherwise the exit form opens and its RESULT_OK return triggers the sync
	 * check in onActivityResult.
	 */
	public void closeVisitScreen() {

		if (merchantId == null) {
			if (((CustomerCardScreen) parentActivity).screenExitEmergencyId == 0) {
				checkSynchronizationOnClose();
			} else {
				startEmergencyForm(((CustomerCardScreen) parentActivity).screenExitEmergencyId,
						((CustomerCardScreen) parentActivity).screenExitIsNewForm);
			}
		}

		else {
			if (visitExitEmergencyId == 0) {
				checkSynchronizationOnClose();
			} else {
				startEmergencyForm(visitExitEmergencyId, visitExitIsNewForm);
			}
		}
	}

	public int getCurrentVisitId() {
		return customerVisit.getVisitId();
	}

	/**
	 * True when no mandatory row is unedited, including for an empty list.
	 */
	private boolean checkMandatoryFormsEdited() {

		for (int i = 0; i < visitListAdapter.getCount(); i++) {
			
			boolean isFormEdited = visitListAdapter.getItem(i).wasEdited();
			boolean isFormMandatory = visitListAdapter.getItem(i).isMandatory();
			
			boolean isFormNotEditedButMandatory = !isFormEdited && isFormMandatory;
			
			if ( isFormNotEditedButMandatory )
				return false;
		}
		return true;

	}

	/**
	 * Used by closeScreenForMerchant; true unless some mandatory row is unedited.
	 */
	private boolean isMandatoryFormsEdited() {

		for (int i = 0; i < visitListAdapter.getCount(); i++) {
			
			boolean isFormEdited = visitListAdapter.getItem(i).wasEdited();
			boolean isFormMandatory = visitListAdapter.getItem(i).isMandatory();
			
			boolean isFormNotEditedButMandatory = !isFormEdited && isFormMandatory;
			
			if ( isFormNotEditedButMandatory )
				return false;
		}
		return true;

	}
	
	/**
	 * True as soon as one row is both mandatory and edited; false for an empty list or when no
	 * mandatory row is edited.
	 */
	public boolean isAnyMandatoryFormEdited(){
		boolean result = false;
		
		for (int i = 0; i < visitListAdapter.getCount(); i++) {
			
			boolean isFormEdited = visitListAdapter.getItem(i).wasEdited();
			boolean isFormMandatory = visitListAdapter.getItem(i).isMandatory();
			
			boolean isFormEditedAndMandatory = isFormEdited && isFormMandatory;
			
			if ( isFormEditedAndMandatory ){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns true if there is at least one mandatory form and all mandatory forms were filled in
	 */
	public boolean isAllMandatoryFormFilled(){
		if ( ( visitListAdapter == null ) || (visitListAdapter.isEmpty()) )
			return false;
		
		// Example: [mandatory edited, optional, mandatory unedited] gives false at the third row;
		// [optional only] gives false because no mandatory row ever sets the flag.
		boolean allFilled = false;
		
		for (int i = 0; i < visitListAdapter.getCount(); i++) {
			
			boolean isFormEdited = visitListAdapter.getItem(i).wasEdited();
			boolean isFormMandatory = visitListAdapter.getItem(i).isMandatory();
			
			if ( isFormMandatory ){
				if (!isFormEdited ){
					allFilled = false;
					break;
				} else {
					allFilled = true;
				}
			}
		}
		
		return allFilled;
	}

	/**
	 * Ongoing visit: Start off, End on. Otherwise the reverse, and a pending close-visit trace
	 * finishes with false, so a completed close ends its trace here.
	 */
	private void setVisitButtons(boolean isVisitOngoing) {

		if (isVisitOngoing) {
			startVisit.setEnabled(false);
			startVisit.setImageResource(R.drawable.visit_begin_disabled);
			endVisit.setEnabled(true);
			endVisit.setImageResource(R.drawable.visit_finish);
		} else {
			getTrace(Traces.CLOSE_VISIT).finish(false);
			startVisit.setEnabled(true);
			startVisit.setImageResource(R.drawable.visit_begin);
			endVisit.setEnabled(false);
			endVisit.setImageResource(R.drawable.visit_finish_disabled);
		}
	}

	/**
	 * Reloads the list after a store-document status change whether it succeeded or not.
	 */
	@Override
	public void updateStatusReady(boolean isSave, int saveCounter) {
		if (isSave) {
			Toast.makeText(parentActivity, R.string.message_form_save_ok,
					Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(parentActivity, R.string.message_form_save_failed,
					Toast.LENGTH_SHORT).show();
		refreshVisitList();
	}

	/**
	 * Result 1 means the confirmation succeeded; other codes are logged. The list reloads either
	 * way.
	 */
	@Override
	public void confirmationResult(int result) {
		dismissProgress();
		if (result == 1)
			Toast.makeText(parentActivity, R.string.message_form_save_ok,
					Toast.LENGTH_SHORT).show();
		else {
			Toast.makeText(parentActivity, R.string.message_form_save_failed,
					Toast.LENGTH_SHORT).show();
			Bpower2Logs.Companion.e(TAG, "Error code: " + result);
		}
		refreshVisitList();
	}

	/**
	 * Only for a screen opened with start_visit whose customer matches the running service's
	 * customer: starts the visit as the Start button does, then opens the form.
	 */
	private void startFormFromNotification(int formId) {

		SharkBlueRunningServiceSharedData sharkBlueData =
				SharkBlueRunningServiceSharedData.getInstance();
		if (startVisitOnStart == true
				&& sharkBlueData.getCustomerId().equalsIgnoreCase(customerId)) {
			startNewVisit(true);
			openFormById(formId);
		}
	}

	/**
	 * Opens every row whose id equals formId, so an id listed twice is opened twice and an absent
	 * id opens nothing.
	 */
	private void openFormById(int formId) {
		for (int i = 0; i < visitListAdapter.getCount(); i++) {
			Timber.i("List item title: %s | ID: %s | POZ: %s", visitListAdapter.getItem(i).getTitle(), visitListAdapter.getItem(i).getId(), i);
			if (visitListAdapter.getItem(i).getId() == formId) {
				Timber.i("Launching form!");
				openForm(i);
			}
		}
	}

	/**
	 * Handles the LocationManagerParams returned by the location manager for visit start and end.
	 */
	@Override
	public void continueAction(LocationManagerParams param) {

		// Action 3 is a visit start. Secondary event 11 is the retry after storing a location for
		// the distance check: result 3 repeats the check for the button (type 21) or for the form
		// row (type 22); any other result follows the registry, where 1 asks and, on Yes, shows
		// the reason dialog with action 3 and, for a row, its pos, and 2 only warns.
		if (param.getParamAction() == 3) {

			if (param.getSecondaryEvent() == 11) {
				if (param.getResult() == 3) {
					if (param.getSecondaryEventType() == 21) {
						checkDistanceRequirementOnButton();
					} else if (param.getSecondaryEventType() == 22) {
						checkDistanceRequirementOnItem(param.getParamInteger());
					}
				} else {
					// nie mozna wyznaczyc dystansu do lokalizacji klienta
					int registryValue = SysRegistryUtils.getInstance().getRegistryValue(
							"gps_location_customer_to_visit_distance", 0);

					if (registryValue == 1) {
						String question = getString(R.string.can_not_count_distance_to_client_question);
						final LocationManagerParams locManParams = new LocationManagerParams();
						locManParams.setParamAction(3);
						if (param.getSecondaryEventType() == 22) {
							locManParams.setParamInteger(param.getParamInteger());
						}
						final VisitFormListFragment listener = this;
						DialogFactory.getYesNoAlertDialog(parentActivity, question, 1234,
								new DialogFactoryListener() {
									@Override
									public void dialogButtonPressed(int dialogId, int buttonId) {
										if (buttonId == DialogInterface.BUTTON_POSITIVE) {
											SFARuntime.getInstance().getSfaLocationManager()
													.showResonDialog(parentActivity,
															SFARuntime.getInstance().getSfaLocationManager(), 3, 0,
															listener, locManParams);
										}
									}
								}).show();
					} else if (registryValue == 2) {
						String msg = getString(R.string.can_not_count_distance_to_client_warning);
						DialogFactory.getAlertDialog(parentActivity, msg).show();
					}
				}
			} else {
				// jesli sama lokalizacja wizyty
				showVisitDialogs(param.getParamInteger());
			}
		}

		// Action 4 is a visit end: the location is now stored, so closeVisit runs with
		// locationGetted true and the closeScreen value carried in the params.
		if (param.getParamAction() == 4) {

			closeVisit(param.getParamBoolean(), true);

		}
	}

	public VisitListAdapter getVisitListAdapter() {
		return visitListAdapter;
	}

	/**
	 * Opens the exit form for this visit: a new-type form from UI_FORMULARZ in NewFormActivity, or
	 * an old one from UI_NAZWA in VisitFormScreen. A missing row gives an empty title. Each kind
	 * has its own request code, and onActivityResult finishes the host through the sync check when
	 * either returns RESULT_OK.
	 */
	public void startEmergencyForm(int formId, boolean isNewForm) {
		Bpower2Logs.Companion.i(TAG, "startEmergencyForm " + formId);

		String formName = "";
		if (isNewForm) {
			String sql = "select UIF_OPIS from UI_FORMULARZ where UIF_ID = ?";
			String[] paramVal = new String[] { String.valueOf(formId) };
			Cursor c =
					SFARuntime.getInstance().getSfaDb().getReadableDatabase()
							.rawQuery(sql, paramVal);
			if (c.moveToFirst()) {
				formName = c.getString(0);
			} else {
				formName = "";
			}
			c.close();

			Intent detailsIntent = new Intent(parentActivity, NewFormActivity.class);
			detailsIntent.putExtra("sfa_new_form_fragemnt_form_id", formId);
			detailsIntent.putExtra("sfa_new_form_fragemnt_visit_id", customerVisit.getVisitId());
			detailsIntent.putExtra("customer_id", Integer.parseInt(customerId));
			detailsIntent.putExtra("sfa_new_form_screen_form_name", formName);
			detailsIntent.putExtra("merchant_id", getMerchantId());
			startActivityForResult(detailsIntent, CustomerCardScreen.EMERGENCY_UIF_ID_REQUEST);

		} else {
			String sql = "select UIN_NAZWA from UI_NAZWA where UIN_ID = ?";
			String[] paramVal = new String[] { String.valueOf(formId) };
			Cursor c =
					SFARuntime.getInstance().getSfaDb().getReadableDatabase()
							.rawQuery(sql, paramVal);
			if (c.moveToFirst()) {
				formName = c.getString(0);
			} else {
				formName = "";
			}
			c.close();

			Intent detailsIntent = new Intent(parentActivity, VisitFormScreen.class);
			detailsIntent.putExtra("form_id", formId);
			detailsIntent.putExtra("visit_id", customerVisit.getVisitId());
			detailsIntent.putExtra("customer_id", Integer.parseInt(customerId));
			detailsIntent.putExtra("form_name", formName);
			detailsIntent.putExtra("merchant_id", getMerchantId());
			startActivityForResult(detailsIntent, CustomerCardScreen.EMERGENCY_UIN_ID_REQUEST);
		}

	}

	/**
	 * For the start prompt, Yes opens location settings and the user must tap Start again; No
	 * starts without the location prompt. For the end prompt, Yes opens settings and No closes the
	 * visit without a location.
	 */
	@Override
	public void dialogButtonPressed(int dialogId, int returnCode) {
		if (dialogId == TURN_ON_LOCATION_MANAGER_FOR_VISIT_START_DIALOD_ID) {
			if (returnCode == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			} else {
				startNewVisit(false);
			}
		} else if (dialogId == TURN_ON_LOCATION_MANAGER_FOR_VISIT_END_DIALOD_ID) {
			if (returnCode == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			} else {
				closeVisit(false, false);
			}
		}
	}

	/**
	 * Draws five score cells into a bitmap the size of the ImageView. Each cell's colors come from
	 * the X_WIZYTA value for its slot: NULL or no visit selects the none colors, and a stored
	 * value v selects colorList[v + 1], so 0 gives the bad colors and 1 the good ones. With the
	 * registry switch off the bar is hidden.
	 */
	private void drawVisitProgressBar() {
		if (SysRegistryUtils.getInstance().getRegistryValue(
				"visit_score_show_progress_on_visit_tab", 0) == 1) {
			 int[] scores = new int[] {0,0,0,0,0};
			if (customerVisit.getVisitId() != 0){
				Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("Select " +
						"XW_NUM1, XW_NUM2, XW_NUM3, XW_NUM4, XW_NUM5 from X_WIZYTA where  XW_ID_WIZYTA = ?",
						new String[]{"" + customerVisit.getVisitId()});

				if (c.moveToFirst()){
					for(int i = 0 ; i < 5; i++){
						if (c.isNull(i))
							scores[i] = 0;
						else
							scores[i] = c.getInt(i) + 1;
					}
				}
				c.close();
			}

			final List<String[]> colorList = new ArrayList<>();
			colorList.add(new String[]{ SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_none_backgroud_color1", ""),
										SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_none_backgroud_color2", ""),
										SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_none_text_color", "")});

			colorList.add(new String[]{ SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_bad_backgroud_color1", ""),
										SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_bad_backgroud_color2", ""),
										SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_bad_text_color", "")});

			colorList.add(new String[]{SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_good_backgroud_color1", ""),
										SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_good_backgroud_color2", ""),
										SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_good_text_color", "")});

			// Uses the view's current size, so the view must already be laid out.
			Bitmap bitmap = Bitmap.createBitmap(visitProgressBar.getWidth(), visitProgressBar.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			Paint linePaint = new Paint();

			linePaint.setColor(Color.BLACK);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(2f);

			String[] labels = new String[] {SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_d", "D"),
											SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_p", "P"),
											SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_c", "C"),
											SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_f", "F"),
											SysRegistryUtils.getInstance().getStringRegistryValue("visit_score_result_label_s", "S")};

			Rect bounds = new Rect();
			Paint textPaint = new Paint();
			textPaint.setStrokeWidth(2f);
			textPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
			// Integer division before widening: a width of 503 gives cells of 100 pixels and
			// leaves 3 pixels on the right unused.
			float measure = visitProgressBar.getWidth() / 5;

			for (int i = 0; i < 5; i++){

				// Vertical gradient from color 2 at the top to color 1 at the bottom of each cell.
				LinearGradient backgroundGradient = new LinearGradient(i * measure, //start x
																		0, 						//start y
																		i * measure, 	//stop x
																		(float)visitProgressBar.getHeight(), //stop y
																		Color.parseColor("#" +
																				colorList.get(scores[i])[1]),
																		Color.parseColor("#" +
																				colorList.get(scores[i])[0]),
																		Shader.TileMode.CLAMP);
				textPaint.setColor(Color.parseColor("#" + colorList.get(scores[i])[2]));
				Paint paint = new Paint();
				paint.setDither(true);
				paint.setShader(backgroundGradient);
				canvas.drawRect(new RectF((i *measure) + 1, //left
											1f,							  //top
											(i * measure) + measure, 	  //right
											(float)visitProgressBar.getHeight()), //bottom
											paint);

				canvas.drawRect(new RectF((i *measure) + 1, //left
										1f,								  //top
										(i * measure) + measure, 	  //right
										(float)visitProgressBar.getHeight()), //bottom
										linePaint);

				// Only the first character is measured, and the label is centred on it: with a
				// 60-pixel bar and a 20-pixel glyph height the baseline sits at 60 - 20 = 40.
				textPaint.getTextBounds(labels[i], 0, 1, bounds);

				canvas.drawText(labels[i],
						(i * measure) + ((measure - bounds.width()) / 2),
						visitProgressBar.getHeight() - ((visitProgressBar.getHeight() - bounds.height()) / 2),
						textPaint);

			}

			visitProgressBar.setImageBitmap(bitmap);

		} else {
			if (visitProgressBar != null)
				visitProgressBar.setVisibility(View.GONE);
		}

	}

	/**
	 * Shows the end-of-visit event dialogs; once all are shown, runs one automatic sync if its
	 * conditions are met and it has not run yet, then shows the end toast, the score report when
	 * enabled and the screen stays, or closes the screen.
	 */
	private void showVisitDialogsOnEnd(final boolean closeScreen) {
		dialogManager = new SfaDialogManager(parentActivity);
		dialogManager.setAllDialogsShowedListener(new SfaDialogManager.AllDialogsShowedListener() {
			@Override
			public void allDialogsShowed() {
				if (getConditions() != null
						&& getConditions().fulfilled()
						&& !getSyncDone()) {
					new AutoSynchHelper(getContext(), new VisitSyncConfig())
							.syncWithConditionsCheck(conditions, false);
					setSyncDone(true);
				}
				Toast.makeText(parentActivity, R.string.message_visit_end, Toast.LENGTH_SHORT).show();
				if (SysRegistryUtils.getInstance().getRegistryValue("visit_score_show_on_finish", 0) == 1
						&& !closeScreen) {
					showVisitReport();
				}
				if (closeScreen) {
					closeVisitScreen();
				}
			}
		});
		dialogManager.showEventDialog(SfaDialogItem.DialogEvent.END_OF_VISIT_EVENT, customerId,
				customerVisit.getVisitId());
	}

	/**
	 * The note from the last visit goes first; if it is shown, its close listener runs the start
	 * messages later through closeDialogListener, otherwise they run now.
	 */
	private boolean showVisitDialogs(int pos) {
		return showNoteDialog(false, pos) ? true : showSfaDialogMessages(pos);
	}

	/**
	 * Shows the start-of-visit event dialogs and returns showEventDialog's result; once they are
	 * all shown and pos is not -1, the form-order check for pos follows.
	 */
	private boolean showSfaDialogMessages(int pos) {
		dialogManager = new SfaDialogManager(parentActivity);
		dialogManager.setAllDialogsShowedListener(() -> {
			if (pos != -1) {
				checkFormsOrder(pos);
			}
		});
		return dialogManager.showEventDialog(SfaDialogItem.DialogEvent.START_OF_VISIT_EVENT, customerId,
				customerVisit.getVisitId());
	}

	/**
	 * Looks only at the single latest visit before the visit day; if that one has no note, none is
	 * shown even when an older visit has one. At visit start this needs the registry switch. With
	 * a note, copy switch "0" shows it titled with its date, otherwise showVisitNoteDialog picks a
	 * note to copy. From the list without a note, the message tells whether any earlier visit
	 * exists.
	 */
	private boolean showNoteDialog(boolean isFromList, int pos) {
		boolean shown = false;
		if (!isFromList && SysRegistryUtils.getInstance().getRegistryValue("visit_show_note_from_last_visit_on_start", 0) == 0) {
			return false;
		}
		String visitDate = new SimpleDateFormat("yyyy-MM-dd").format(visitDay);
		Cursor c =
				SFARuntime
						.getInstance()
						.getSfaDb()
						.getReadableDatabase()
						.rawQuery(
								"select NTK_TXT, WIZ_DZIEN, WIZ_ID from WIZYTA left join NOTATKA on NTK_ID_WIZYTA = WIZ_ID where WIZ_ID_KLIENT = ? AND WIZ_DZIEN < ? order by WIZ_DZIEN desc limit 1",
								new String[] { customerId, visitDate });
		String note = null;
		String lastVisitDate;
		int lastVisitId;
		if (c.moveToFirst()) {
			note = c.getString(0);
			lastVisitDate = c.getString(1);
			lastVisitId = c.getInt(2);
		} else {
			lastVisitId = 0;
			lastVisitDate = null;
		}
		c.close();

		if (note != null && !note.isEmpty()) {
			if (SysRegistryUtils.getInstance()
					.getStringRegistryValue("visit_copy_note_from_last_visit_to_current_visit", "0").equals("0")) {
				String title = getString(R.string.visit_note_dialog_label) + " " + lastVisitDate;
				new VisitNoteDialog(parentActivity, title, lastVisitId, () -> closeDialogListener(pos)).show();
			} else {
				showVisitNoteDialog(lastVisitId, pos);
			}
			shown = true;
		} else if (isFromList) {
			if (lastVisitId == 0) {
				DialogFactory.getAlertDialog(parentActivity, getString(R.string.no_previous_visit_msg)).show();
			} else {
				DialogFactory.getAlertDialog(parentActivity, getString(R.string.no_note_on_previous_visit)).show();
			}
		}
		return shown;
	}

	/**
	 * Picks the note to show: the current visit's note first, then the note of the visit
	 * NewFormFragment.getPreviousVisitId returns, then the last visit's note found by
	 * showNoteDialog; only the first one found is shown.
	 */
	private void showVisitNoteDialog(int lastVisitId, int pos) {
		int visitId = customerVisit.getVisitId();
		String currentNote = getNoteByVisitId(visitId);
		if (currentNote != null) {
			new VisitNoteDialog(parentActivity, getNoteTitle(visitId), customerId, getMerchantId(), false,
					currentNote, () -> closeDialogListener(pos)).show();
			return;
		}
		int previousVisitId = NewFormFragment.getPreviousVisitId(customerId, visitId);
		String previousNote = getNoteByVisitId(previousVisitId);
		if (previousNote != null) {
			new VisitNoteDialog(parentActivity, getNoteTitle(previousVisitId), customerId, getMerchantId(), true,
					previousNote, () -> closeDialogListener(pos)).show();
			return;
		}
		String lastNote = getNoteByVisitId(lastVisitId);
		if (lastNote != null) {
			new VisitNoteDialog(parentActivity, getNoteTitle(lastVisitId), customerId, getMerchantId(), true, lastNote,
					() -> closeDialogListener(pos)).show();
		}
	}

	/**
	 * Visit id 0 returns null without querying.
	 */
	private String getNoteByVisitId(int visitId) {
		if (visitId == 0) {
			return null;
		}
		Cursor c =
				SFARuntime.getInstance().getSfaDb().getReadableDatabase()
						.rawQuery("select NTK_TXT from NOTATKA where NTK_ID_WIZYTA =?", new String[] { String.valueOf(visitId) });
		String note = c.moveToFirst() ? c.getString(c.getColumnIndex("NTK_TXT")) : null;
		c.close();
		return note;
	}

	private String getNoteTitle(int visitId) {
		return getString(R.string.visit_note_dialog_label) + " " + getWizDateByVisitId(visitId);
	}

	/**
	 * Empty string when the visit is not found.
	 */
	private String getWizDateByVisitId(int visitId) {
		Cursor c =
				SFARuntime.getInstance().getSfaDb().getReadableDatabase()
						.rawQuery("select WIZ_DZIEN from WIZYTA where WIZ_ID =?", new String[] { String.valueOf(visitId) });
		String date = c.moveToFirst() ? c.getString(c.getColumnIndex("WIZ_DZIEN")) : "";
		c.close();
		return date;
	}

	/**
	 * After the note dialog closes: when no start messages are shown and a form is waiting, the
	 * form-order check runs here.
	 */
	private void closeDialogListener(int pos) {
		if (!showSfaDialogMessages(pos) && pos != -1) {
			checkFormsOrder(pos);
		}
	}

	public SfaDialogManager getSfaDialogManager() {
		return dialogManager;
	}

	/**
	 * Opens a local PDF file through an ACTION_VIEW intent with the pdf MIME type.
	 */
	private void openPdf(String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf");
		intent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void alertDialogIsNotTheSameCustomer() {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(getString(R.string.visit_register_error))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * The message names the customer whose earlier visit is unfinished, as "name" (code).
	 */
	private void alertDialogIsNotDone(String customerCode, String customerName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setMessage(getString(R.string.visit_register_error_part1) + " \"" + customerName + "\" (" + customerCode + ") "
				+ getString(R.string.visit_register_error_part2))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	/**
	 * 0 when merchantId is null or not a number; parseInt throws NumberFormatException in both
	 * cases and it is caught.
	 */
	private int getMerchantId() {
		try {
			return Integer.parseInt(merchantId);
		} catch (Throwable e) {
		}
		return 0;
	}

	/**
	 * Checks whether forms that must come before the tapped one are still unfilled in this visit
	 * and, on the UI thread, asks about them one by one before opening. The row is read from the
	 * adapter in the constructor, on the calling thread.
	 */
	private class CheckOrderTask extends AsyncTask<Void, Integer, List<SortBean>>{

		private CustomerVisitItem listRow;
		private List<SortBean> resultList;
		private int pos;

		public CheckOrderTask(int pos) {
			this.pos = pos;
			this.listRow = visitListAdapter.getItem(pos);
		}

		@Override
		protected void onPreExecute() {
			Timber.i("Checking order");
			super.onPreExecute();
			// Starts the trace chosen in checkFormsOrder.
			if (performanceTrace != null)
				performanceTrace.start();

			if (parentActivity != null && !parentActivity.isFinishing())
				showProgress();
		}

		@Override
		protected List<SortBean> doInBackground(Void... unused) {

			List<SortBean> beans = new ArrayList<SortBean>();
			List<SortBean> children = new ArrayList<SortBean>();
			List<SortBean> result = new ArrayList<SortBean>();

			List<Integer> mainForms = new ArrayList<Integer>();

			String sql = "SELECT U2.*, UK.* FROM UI_KOLEJNOSC_FORM U1, UI_KOLEJNOSC_FORM U2 JOIN UI_KOLEJNOSC UK ON U2.UKLF_ID_KOLEJNOSC = UK.UKL_ID " +
					"WHERE U1.UKLF_ID_PARENT = U2.UKLF_ID AND U1.UKLF_ID_FORM = ? and UK.UKL_AKTYW=1";
			Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery(sql, new String[] { Integer.toString(listRow.getId()) });

			while (c.moveToNext()) {

				SortBean bean = new SortBean();
				bean.enumKli = c.getInt(c.getColumnIndex("UKL_ENUM_KLI"));
				bean.zbKli = Integer.toString(c.getInt(c.getColumnIndex("UKL_ID_ZB_KLI")));
				bean.enumRep = c.getInt(c.getColumnIndex("UKL_ENUM_REP"));
				bean.zbRep = Integer.toString(c.getInt(c.getColumnIndex("UKL_ID_ZB_REP")));
				bean.sort = c.getInt(c.getColumnIndex("UKLF_SORT"));
				bean.id = c.getInt(c.getColumnIndex("UKLF_ID"));
				bean.formId = c.getInt(c.getColumnIndex("UKLF_ID_FORM"));
				bean.formType = c.getInt(c.getColumnIndex("UKLF_ENUM_FORM"));
				bean.mandatory = c.getInt(c.getColumnIndex("UKLF_OBOW"));
				bean.parentId = c.getInt(c.getColumnIndex("UKLF_ID_PARENT"));

				children.add(bean);
			}

			c.close();
			for(SortBean child : children){

				List<SortBean> tempBeans = getMasterForms(child.parentId);
				beans.addAll(tempBeans);
				beans.add(child);
			}

			for (SortBean sortBean : beans) {
				Bpower2Logs.Companion.e(VisitFormListFragment.class.getSimpleName(), "Mainlist "+sortBean.formId);

				// A predecessor is reported once per form id, and only if the customer and rep are
				// allowed, the form is in the visible list with the same kind, and it has no saved
				// data in this visit.
				if (GroupMembershipUtils.checkAllowedCustomers(customerId, sortBean.enumKli, sortBean.zbKli)
						&& GroupMembershipUtils.checkAllowedRep(sortBean.enumRep, sortBean.zbRep)
						&& !mainForms.contains(sortBean.formId)) {
					System.err.println("mainlist allowed "+sortBean.formId);
					boolean visible = false;
					for (int i = 0; i < visitListAdapter.getCount(); i++) {
						// Visible rows of type 31 count as kind 2 and every other type as kind 1;
						// a match needs both id and kind.
						int visibleFormType = visitListAdapter.getItem(i).getType() == 31 ? 2 : 1;
						if (sortBean.formId == visitListAdapter.getItem(i).getId() && visibleFormType ==sortBean.formType ) {
							System.err.println("mainlist visible "+sortBean.formId);


							visible = true;
							sortBean.pos = i;
							break;
						}
					}
					if (visible) {

						int forms = 0;
						// Kind 1 counts PRODINFO_MERCH rows for the form and visit, kind 2 counts
						// PRODINFO_FORM rows.
						if (sortBean.formType == 1) {
							 sql =	"select count(*) from PRODINFO_MERCH where PIM_ID_UIN= " + sortBean.formId + " and PIM_ID_WIZYTA= " + customerVisit.getVisitId();
						} else if (sortBean.formType == 2) {
							 sql =	"select count(*) from PRODINFO_FORM where PIF_ID_FORM=" + sortBean.formId+ " and PIF_ID_REF=" + customerVisit.getVisitId();
						} else {
							 sql = "";
						}

						String count = (String) SFARuntime.getInstance().getSfaDb().selectRowQuery(sql, null).get("count(*)");
						forms = Integer.valueOf(count);

						if (forms == 0) {
							boolean formEdited = false;

							// For kind 1, an edited header template also counts as filled.
							if (sortBean.formType == 1){
								int templateUifId =
										SysRegistryUtils.getInstance().getRegistryValue(
												"form_monitoring_header_uinid" + sortBean.formId
														+ "_uifid", 0);
								if (templateUifId != 0) {
									formEdited = VisitFormsUtils
											.wasFormEdited(templateUifId,
													String.valueOf(customerVisit.getVisitId()),
													VisitFormsUtils.FormLocation.VISIT_LOCATION.getValue(),
													31);
								}
							}

							if (!formEdited) {
								sortBean.title = visitListAdapter.getItem(sortBean.pos).getTitle();
								result.add(sortBean);
								mainForms.add(sortBean.formId);
							}

						}
					}
				}
			}
			// Sorted by UKLF_SORT, then title, then UKLF_ID, so the first entry is the one asked
			// about first.
			Collections.sort(result, (lhs, rhs) -> {
				if (lhs.sort != rhs.sort)
					return Integer.compare(lhs.sort, rhs.sort);
				else {
					String lTitle = visitListAdapter.getItem(lhs.pos).getTitle();
					String rTitle = visitListAdapter.getItem(rhs.pos).getTitle();
					return !lTitle.equals(rTitle) ? lTitle.compareTo(rTitle) : Integer.compare(lhs.id, rhs.id);
				}
			});
			return result;
		}
		/**
		 * Returns the row with this UKLF_ID and, before it, its own ancestors found by following
		 * UKLF_ID_PARENT, root first; recursion ends where no active row matches.
		 */
		private List<SortBean> getMasterForms(int id) {

			List<SortBean> parents = new ArrayList<SortBean>();
			List<SortBean> result = new ArrayList<SortBean>();

			String sql = "SELECT * FROM UI_KOLEJNOSC_FORM U JOIN UI_KOLEJNOSC UK ON U.UKLF_ID_KOLEJNOSC = UK.UKL_ID WHERE U.UKLF_ID = ? and UK.UKL_AKTYW=1";
			Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery(sql, new String[] { Integer.toString(id) });

			while (c.moveToNext()) {

				SortBean bean = new SortBean();
				bean.enumKli = c.getInt(c.getColumnIndex("UKL_ENUM_KLI"));
				bean.zbKli = Integer.toString(c.getInt(c.getColumnIndex("UKL_ID_ZB_KLI")));
				bean.enumRep = c.getInt(c.getColumnIndex("UKL_ENUM_REP"));
				bean.zbRep = Integer.toString(c.getInt(c.getColumnIndex("UKL_ID_ZB_REP")));
				bean.sort = c.getInt(c.getColumnIndex("UKLF_SORT"));
				bean.id = c.getInt(c.getColumnIndex("UKLF_ID"));
				bean.formId = c.getInt(c.getColumnIndex("UKLF_ID_FORM"));
				bean.formType = c.getInt(c.getColumnIndex("UKLF_ENUM_FORM"));
				bean.mandatory = c.getInt(c.getColumnIndex("UKLF_OBOW"));
				bean.parentId = c.getInt(c.getColumnIndex("UKLF_ID_PARENT"));

				parents.add(bean);
			}

			c.close();
			for(SortBean parent : parents){

				List<SortBean> tempBeans = getMasterForms(parent.parentId);
				result.addAll(tempBeans);
				result.add(parent);

			}

			return result;
		}

		/**
		 * Empty list: the tapped form continues to the visit-start check. Otherwise the first
		 * predecessor is offered: OK opens it instead, at its own list position. Cancel on an
		 * optional one drops it and offers the next; Cancel on a mandatory one shows a message and
		 * stops, so the tapped form is not opened.
		 */
		private void processResultList() {
			Bpower2Logs.Companion.i(VisitFormListFragment.class.getSimpleName(), "Process result list");
			if (resultList.isEmpty()) {
				checkIsVisitStartObligatory(pos);
			} else {
				final SortBean bean = resultList.get(0);

				String text;
				if (bean.mandatory == 1)
					text = String.format(getString(R.string.forms_order_required_form), bean.title);
				else
					text = String.format(getString(R.string.forms_order_optional_form), bean.title);

				AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
				builder.setMessage(text);
				builder.setCancelable(false);
				// Example: predecessors [B optional, D mandatory]. Cancel on B offers D; Cancel on
				// D shows the not-filled message. With [B optional] only, Cancel empties the list
				// and the tapped form proceeds.
				builder.setPositiveButton("OK", (dialog, which) -> {
					dialog.cancel();
					checkIsVisitStartObligatory(bean.pos);
				});
				builder.setNegativeButton("Anuluj", (dialog, which) -> {
					if (bean.mandatory == 0) {
						resultList.remove(0);
						processResultList();
					} else {
						String message = getString(R.string.forms_order_required_form_not_filled_in, bean.title);
						DialogFactory.getAlertDialog(parentActivity, message).show();
					}
				});
				builder.create().show();
			}
		}


		@Override
		protected void onPostExecute(List<SortBean> result) {
			super.onPostExecute(result);

			// Results are processed only while the host is alive; the progress dialog from
			// onPreExecute is dismissed first.
			if (parentActivity != null && !parentActivity.isFinishing()) {
				dismissProgress();
				this.resultList = result;
				processResultList();
			}
		}
	}
}
