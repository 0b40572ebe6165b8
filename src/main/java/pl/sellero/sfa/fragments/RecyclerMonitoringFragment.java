package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.LastVisitRowData;
import pl.sellero.sfa.data.Planogram;
import pl.sellero.sfa.data.PriceTextView;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.ReportDataSingleton;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.data.ShelfData;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.VisitFormPriceData;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.functions.LastVisitTextColumnHelper;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.VisperaResponseDataPerformer;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.screens.MonitoringHeaderScreen;
import pl.sellero.sfa.system.CustomHorizontallScrollView;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.SyncRecyclerView;
import pl.sellero.sfa.system.VisitFormDataTask;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.vispera.SharkBroadcastReceiver;

/**
 * Screen fragment for a visit form: it shows products in a scrolling table with a fixed first
 * column, and it receives callbacks from the form builder, the data tasks, the filter spinners,
 * the dialogs and the audit screen. Its configuration is read once from the arguments in onCreate.
 */
public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener, View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener, AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {

    private SfaDialogManager dialogManager;

    List<Integer> columnsWidth;

    // planograms
    private ArrayList<Planogram> planograms;

    // dataform
    private int dataFormId;

    public static final int POSITION_FIELD_NUM = 101;
    public static final int QUANTITY_FIELD_NUM = 101;
    public static final int ECOD_NUM = 93;
    public static final int DISCOUNT_FIELD_NUM = 102;
    public static final int OLD_QUANTITY_FIELD_NUM = 103;
    public static final int PORTION_FIELD_NUM = 104;
    public static final int PORTION_NUMBER_FIELD_NUM = 100104;
    public static final int SOURCE_STORAGE_FIELD_NUM = 105;
    public static final int VAT_FIELD_NUM = 106;
    public static final int EXPIRATION_DATE = 107;
    public static final int TEMPORARY_PHOTO_FILENAME = 100204;
    public static final int UOM_FIELD_NUM = 215;
    public static final int UOM_PRICE_FIELD_NUM = 208;
    public static final int ID_FIELD_NUM = 3;
    public static final int EXID_FIELD_NUM = 6;
    public static final int MAIN_STORAGE_FIELD_NUM = 91;
    public static final int MAIN_AVAILABLE_QUANTITY_FIELD_NUM = 92;
    public static final int PRODUCT_PRIORITY_NUM = 94;
    public static final int VOUCHER_STATUS_NUM = 95;
    public static final int VOUCHER_ORIGIN_NUM = 96;
    public static final int STORAGE_FIELD_NUM = 98;
    public static final int VOUCHER_SERIAL_NUM = 106;
    public static final int VOUCHER_TARGET_NUM = 108;
    public static final int NETTO_VALUE_FROM_SAP = 221;

    private int deleteMainMode;
    private static final int PRODUCTS_ID = 0;
    private static final int PRICES_FORM_ID = 301;
    private int formId;
    private int rowIdLen;
    private String storeDocId;
    private ProgressDialog progressDialog;
    private Map<String, List<ShelfAvailabilityItem>> shelfAvailabilityMap;

    public static final int SCAN_APP_FOR_FORM_REQUEST = 456;
    private static final String WPZ_ENUM_GROUP_ID = "2";
    private static final int DEFAULT_REPORT_UIR_ID = -1;

    public static final String FOCUSED_FIELD_ID = "focused_field_id";
    public static final String FOCUSED_PRODUCT_ID = "focused_product_id";
    public static final String FILTERS_DEFAULTS = "filters_defaults";
    public static final String DISABLE_DEPENDANT_ACTIONS = "disable_dependant_actions";
    private static final String PREFERENCE_COLUMN_WIDTH_NAME = "monitoring_column_width";
    private static final String VALUE_KEY = "VALUE_KEY";
    private static final String EMPTY_VALUE = "";
    /**
     * Empty prices use "-1" as their marker, unlike other values, which use the empty string.
     */
    private static final String EMPTY_PRICE_VALUE = "-1";
    public static final String OBLIGATORY_SIGNATURE = "monitoring_fragment_is_signature_obligatory";
    private static final String JPG = ".jpg";
    private static final String VOUCHER_PURPOSE = "VOUCHER_PURPOSE";

    private static final int SECOND_COLUMN_IN_ROW = 1;

    // ACTIVITY REQUESTS
    public static final int SUBFORM_REQUEST_CODE = 1113;

    public static final String POSITION_FIELD_NUM_COMMENT = "ITEM_NUMBER";
    public static final String POSITION_QUANTITY_FIELD_NUM_COMMENT = "QUANTITY";
    private static final String BARCODE_KEY = "BARCODE";
    private static final String CARDNUMBER_KEY = "CARDNUMBER";
    private static final int BARCODE_STOCK_TYPE = 5;
    private static final int CARD_CODE_STOCK_TYPE = 6;
    private boolean useExtendedVat = false;

    private int focusedFieldId;
    private String focusedProductId;

    private Vector<SimpleFormItem> formItems;

    String storeDocBatchNum = null;

    private Date startDate;
    private MenuItem loadSummaryVisperaMenuItem;

    // Monitoring SCREEN modes
    public static final int MODE_STORAGE_IN = 1;
    public static final int MODE_DELETE = 2;//	Monitoring SCREEN mode
    public static final int MODE_ADD = 3;    //Monitoring SCREEN mode
    public static final int MODE_ORDER = 4;    //Monitoring SCREEN mode
    public static final int MODE_SALE = 6; //Monitoring SCREEN MODE
    public static final int MODE_STORAGE_OUT = 7; //Monitoring SCREEN MODE
    public static final int MODE_MONITORING = 0;
    public static final int MODE_MONITORING_WITH_SHELF = 5;

    private Vector<String[]> brandsSpinnerValues;

    public static final int SCAN_REQUEST_CODE = 1111;
    public static final int PLANOGRAMS_REQUEST_CODE = 1112;
    public static final int GENERATE_FORM_REPORT_REQUEST_CODE = 1114;
    public static final int SCAN_VOUCHERS = 1115;
    private static final int SCAN_CARD_CODE_REQUEST = 2001;
    public static final int COPY_VALUES_DIALOG_ID = 999;
    public static final int INVERSE_SHELF_DIALOG = 1001;

    public static final int BACKGROUND_COLOR_FILTER = 10000000;
    private static final int BLUE_SHARK_DATA_FILTER = 101;
    private Dialog filterDialog;
    private Dialog listingDialog;
    private Dialog searchDialog;

    /**
     * Static, so the value is shared by every instance and outlives a single fragment while the
     * process runs.
     */
    private static boolean isSaved;
    private Button okFilterDialogButton;
    private static boolean showReport;
    private LinearLayout.LayoutParams fieldParams;

    private int orderId;
    private boolean searchAndAddSubMode = false;

    private boolean showPriceNetto = false;
    private boolean formDialogShown = false;
    private boolean disableDepActions = false;
    private boolean supplierIdChanged = false;

    private String rowIdToDisabled;
    private View l1Layout;
    private Uri scanCardCodePhotoUri;

    /**
     * Public static change flags are shared across all instances and can be read or reset from
     * outside this class.
     */
    public static boolean dataHasChanged;
    public static boolean listingsDataHasChanged;

    private static final String TAG = "RecyclerMonitoringFragment";

    public View fragmentView = null;

    private TextView formValuesTextView;

    private int visitId;
    private int customerId;
    private int merchantId;

    int lastVisitCellWidth = 0;

    private List<LastVisitRowData> lastVisitRowDataList = new ArrayList<>();
    private List<String> productsAvailableDuringLastVisit;

    private boolean showLastVisitData = false;
    private boolean hasPositionFieldNum = false;
    private boolean hideInput = true;
    private boolean hideNoEditable = false;
    private boolean useListings;

    /**
     * -1 means no stock type was given. Only 5 and 6 have named meanings in this class.
     */
    private int stockType = -1;

    /**
     * Tells if Inverse shelf dialog field present.
     */
    private boolean inverseShelfPresent = false;

    private boolean isOrderConfirmed = false;
    private boolean copyValuesFromOldOrder = false;

    int docType = 0;
    /**
     * Order totals are kept as formatted strings and start at "0.00".
     */
    private String currentOrderValue = "0.00";
    private String currentOrderValueNetto = "0.00";
    private String sourceStorageValue = "0";
    private String supplierId = null;
    private boolean kosModeShowOnly = false;
    private boolean isUomChangeAvailable = false;
    private SharkBroadcastReceiver sharkBroadcastReceiver;
    private ActivityResultLauncher<Intent> activityResultLauncher;
    private String signaturePath = null;

    /**
     * Voucher codes already used in this form, with a per-voucher product count alongside.
     */
    Set<String> vouchersInUse = new HashSet<String>();
    Map<String, Integer> voucherProdCount = new HashMap<String, Integer>();
    private boolean isGlobalStoreDoc = false;

    private boolean isDataFromBlueShark = false;
    private boolean isNotProcessBlueSharkData = true;

    private boolean isSaveForm = false;

    /**
     * visperaMode refers to constants declared below it. Static finals are initialized before any
     * instance field, so this starts in foreground mode.
     */
    private int visperaMode = VISPERA_FOREGROUND_MODE;
    public static final int VISPERA_FOREGROUND_MODE = 1;
    public static final int VISPERA_BACKGROUND_MODE = 2;

    private List<String[]> availableUoms;
    private Spinner brandsSpinner;
    private PerformanceTrace closeTrace;
    private int collectiveListingFieldNum;
    private SparseArray<List<SimpleFormItem>> columnObservers;
    private Vector<SimpleFormItem> dataFormItems;
    private Hashtable<String, String> defaultStorageQuantitiesInUoms;
    private int detailedFieldNum;
    private Map<String, String> ecodData;
    private String field01;
    private String field02;
    private String field03;
    private Spinner filterFourSpinner;
    private Spinner filterOneSpinner;
    private Spinner filterThreeSpinner;
    private Spinner filterTwoSpinner;
    private LinearLayout fixedCellHeader;
    private FixedColumnAdapter fixedColumnAdapter;
    private SyncRecyclerView fixedColumnList;
    private LinearLayout footerLayout;
    private LinearLayout footerProductInfoLayout;
    private SparseArray<Map<Integer, List<SimpleFormItem>>> formItemObservers;
    private LinearLayout headerLayout;
    CustomHorizontallScrollView headerScroll;
    private boolean ignoreOnItemSelected;
    private boolean isSignatureObligatory;
    private LastVisitTextColumnHelper lastVisitTextColumnHelper;
    private Hashtable<String, String> mainAvailableQuantity;
    CustomHorizontallScrollView mainHScroll;
    private MainRecyclerAdapter mainRecyclerAdapter;
    private Hashtable<String, String> mainStorageQuantity;
    private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;
    private SyncRecyclerView monitoringList;
    List<ProductsShelf> orderShelves;
    private int prevVisitId;
    private Hashtable<String, String> productDiscounts;
    private TextView productInfoTextView;
    Vector<String[]> products;
    private int screenMode;
    private Hashtable<String, Boolean> selectedProducts;
    private Vector<String> shelvesForThisForm;
    private boolean showField01Column;
    private boolean showField02Column;
    private boolean showField03Column;
    private SparseArray<Map<Integer, List<SfiDependency>>> singleRowDependency;
    private List<NewFormData> subForms;
    private int tableColumnWidth;
    private PerformanceTrace trace;
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    private VisitFormDataTask visitFormDataTask;
    private Map<String, String> vouchersOrigin;
    private Map<String, String> vouchersStatus;
    private int specialQuantityFieldNum = 0;
    private int lastVisitFieldNum = 0;
    private boolean showMandatoryDataAsSet = true;
    private boolean firstStart = true;
    private boolean showOnlyNotEmpty = false;
    private boolean showOnlyNotEmptyChange = false;
    private boolean showPriceCNN = false;
    private boolean showPriceWPP = false;
    private boolean showPricePW = false;
    private boolean checkStoreQuantity = false;
    private boolean isDataCorrection = false;
    private boolean hasOldQuantityFieldNum = false;
    private boolean hasUomFieldNum = false;
    private boolean searchByWordChanged = false;
    private boolean hideNotEmptyOption = false;
    private boolean notEditable = false;
    boolean hasTargetField = false;
    int lastHeightDiff = 0;
    private boolean showSummaryClick = false;
    /**
     * Maps a product key to a pair of availability flags. The field is final, so the map is only
     * ever cleared or refilled in place, never replaced.
     */
    private final Map<String, Pair<Boolean, Boolean>> productAvailabilityMap = new HashMap<>();
    private final List<VisitFormPriceData> visitFormPriceDataList = new ArrayList<>();
    private final List<PriceTextView> priceTextViewList = new ArrayList<>();
    private StringBuilder source = new StringBuilder();
    Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> uiData = null;
    private int shelfSelectedPos = -1;
    private boolean clickExtraWppShelf = false;
    private final List<ShelfData> shelfDataList = new ArrayList<>();
    private final List<String> ongoingProductNameList = new ArrayList<>();
    /**
     * Sized to four. onCreate may replace it with the passed defaults, or with a fresh
     * four-element array.
     */
    private int[] lastFilterPositions = new int[4];
    private int lastFilterShelfPosition = 0;
    private int searchResultsLimit = 0;
    private String windowId = null;
    private String searchWord = "";
    private String priceListId = "";
    private String longClickedProductId = "";
    private boolean isNewForm = true;
    private boolean showUomDefaulValue = false;
    private boolean showAuditMenu = false;
    private int scannedFieldId = 0;
    private String scannedProductId = null;
    Activity mActivity = null;
    private boolean showInactiveProdMessage = true;
    private MonitoringDataAccess monitoringDataAccess = new MonitoringDataAccess();
    private boolean retainProducts = false;
    private boolean showVoucherDialog = false;
    private boolean wasEdited = false;
    private boolean relatedFormWasEdited = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with an arguments bundle. Every read below calls
        // getArguments() directly, so a fragment without arguments fails here with a
        // NullPointerException.
        wasEdited = getArguments().getBoolean("was_edited", false);
        relatedFormWasEdited = getArguments().getBoolean("related_form_was_edited", false);

        // When no mode is passed, the screen opens in plain monitoring mode, which is 0.
        screenMode = getArguments().getInt("mode", MODE_MONITORING);
        formId = getArguments().getInt("form_id", 0);
        dataFormId = getArguments().getInt("data_form_id", 0);
        visitId = getArguments().getInt("visit_id", 0);
        customerId = getArguments().getInt("customer_id", 0);
        merchantId = getArguments().getInt("merchant_id", 0);
        rowIdLen = getArguments().getInt("row_id_len", 0);
        // -1 matches the field default, so a missing argument leaves the stock type unset. It then
        // equals neither the barcode type (5) nor the card-code type (6).
        stockType = getArguments().getInt("stock_type", -1);
        showOnlyNotEmpty = getArguments().getBoolean("show_only_not_empty", false);
        isOrderConfirmed = getArguments().getBoolean("order_confirmed", false);
        docType = getArguments().getInt("monitoring_screen_document_type", 0);
        copyValuesFromOldOrder = getArguments().getBoolean("copy_new_values_to_new_order", false);
        orderId = getArguments().getInt("order_screen_visit_id", 0);
        // getString returns null for absent keys, so storeDocId, windowId and priceListId can be
        // null. For priceListId, this replaces its initial empty string.
        storeDocId = getArguments().getString("monitoring_screen_store_doc_id");
        showAuditMenu = getArguments().getBoolean("show_audit_menu", false);
        prevVisitId = getArguments().getInt("previous_visit_id", 0);
        kosModeShowOnly = getArguments().getBoolean("kos_mode_show_only", false);
        hideNotEmptyOption = getArguments().getBoolean("hide_not_empty_option", false);
        // Unlike the other boolean arguments, this one defaults to true when absent.
        showMandatoryDataAsSet = getArguments().getBoolean("show_mandatory_data_as_set", true);
        // getIntArray returns null when the key is absent, which replaces the four-element default
        // from the field initializer. The null check further down restores it.
        lastFilterPositions = getArguments().getIntArray(FILTERS_DEFAULTS);
        checkStoreQuantity = getArguments().getBoolean("check_storehouse_quantity", false);
        isDataCorrection = getArguments().getBoolean("data_correction", false);
        windowId = getArguments().getString("window_id");
        priceListId = getArguments().getString("pricelist_id");
        notEditable = getArguments().getBoolean("no_editable", false);
        disableDepActions = getArguments().getBoolean(DISABLE_DEPENDANT_ACTIONS, false);
        isGlobalStoreDoc = getArguments().getBoolean("store_document_from_main_module", false);
        isSignatureObligatory = getArguments().getBoolean(OBLIGATORY_SIGNATURE, false);

        // The event dialog is shown only for editable forms, and never when the host is a
        // MonitoringHeaderScreen. customerId is passed as its decimal string.
        if (!notEditable && !(mActivity instanceof MonitoringHeaderScreen)) {
            new SfaDialogManager(mActivity).showEventDialog(SfaDialogItem.DialogEvent.INSIDE_FORM_EVENT, "" + customerId, 1, formId, visitId);
        }

        // Records that the "only not empty" filter was on from the start. The flag is only raised
        // here, never cleared.
        if (showOnlyNotEmpty) {
            showOnlyNotEmptyChange = true;
        }

        // Falls back to one slot per filter position, the same size as the field initializer, so
        // indexing into positions 0 to 3 stays valid when no defaults were passed.
        if (lastFilterPositions == null)
            lastFilterPositions = new int[4];

        // UOM change needs both a registry switch equal to 1 and formId appearing in a registry
        // string. The second test is a plain substring check, so formId 12 also matches a string
        // that contains "112".
        isUomChangeAvailable = SysRegistryUtils.getInstance().getRegistryValue("monitoring_stan_mag_funkcje_dok", 0) == 1
                && SysRegistryUtils.getInstance().getStringRegistryValue("formularz_stan_mag", "").contains(String.valueOf(formId));

        // Without this, the options menu callbacks are not invoked for this fragment.
        setHasOptionsMenu(true);

        // A retained instance keeps its fields across configuration changes, and onCreate does not
        // run again on rotation. The receiver registration, trace start and singleton reset below
        // therefore happen once per instance, not once per view.
        setRetainInstance(true);
        // The form-open trace starts here, before any data is loaded, so its duration covers the
        // whole opening of the form.
        trace = getTrace(Traces.VISIT_FORM_OPEN_UIN);
        Bpower2Logs.Companion.i(RecyclerMonitoringFragment.class.getSimpleName(), "visible form ID:" + formId +
                " dataFormId:" + dataFormId +
                " rowIdLen:" + rowIdLen +
                " visitId:" + visitId +
                " screenMode:" + screenMode +
                " isOrderConfirmed: " + isOrderConfirmed +
                " docType " + docType);
        Bpower2Logs.Companion.i(RecyclerMonitoringFragment.class.getSimpleName(), "visitId:" + visitId + " isGlobalStoreDoc " + isGlobalStoreDoc + " stockType " + stockType + " windowId " + windowId);

        // Listens for the Shark error and success broadcasts. The receiver is registered on the
        // context, not tied to the fragment view.
        IntentFilter filter = new IntentFilter();
        filter.addAction("co.vispera.shark.blue.broadcast.ERROR");
        filter.addAction("co.vispera.shark.blue.broadcast.SUCCESS");
        sharkBroadcastReceiver = new SharkBroadcastReceiver();
        getContext().registerReceiver(sharkBroadcastReceiver, filter);
        // registerForActivityResult has to be called before the fragment reaches the created
        // state. Registering it later, for example in a click handler, throws
        // IllegalStateException. The callback passes every result to the response performer with
        // the current activity.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            VisperaResponseDataPerformer visperaResponseDataPerformer = new VisperaResponseDataPerformer(getContext());
            visperaResponseDataPerformer.handleDataByActivityResultLauncher(getLifecycleActivity(), result);
        });

        // The helper receives the inverse of notEditable as its editable flag.
        lastVisitTextColumnHelper = new LastVisitTextColumnHelper(customerId, visitId, formId, !notEditable);
        // The registry keys carry formId as a suffix, so each form configures its own last-visit
        // columns. An empty default is passed to the helper unchanged when no key exists.
        field01 = SysRegistryUtils.getInstance().getStringRegistryValue("form_last_visit_field01_no_uin" + formId, "");
        field02 = SysRegistryUtils.getInstance().getStringRegistryValue("form_last_visit_field02_no_uin" + formId, "");
        field03 = SysRegistryUtils.getInstance().getStringRegistryValue("form_last_visit_field03_no_uin" + formId, "");
        showField01Column = lastVisitTextColumnHelper.getShowFieldColumn(field01);
        showField02Column = lastVisitTextColumnHelper.getShowFieldColumn(field02);
        showField03Column = lastVisitTextColumnHelper.getShowFieldColumn(field03);

        // init report data singleton
        ReportDataSingleton.getInstance().clearData();
    }

}
