package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.stream.Collectors;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.SpinnerColorAdapter;
import pl.sellero.sfa.adapters.row.ColorSpinnerRow;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.BarcodeProduct;
import pl.sellero.sfa.data.GroupMembershipUtils;
import pl.sellero.sfa.data.LastVisitRowData;
import pl.sellero.sfa.data.LogBook;
import pl.sellero.sfa.data.OrderScreenSaver;
import pl.sellero.sfa.data.Planogram;
import pl.sellero.sfa.data.PlanogramField;
import pl.sellero.sfa.data.PriceTextView;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.ReportDataSingleton;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.data.ShelfData;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SubformManager;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.VisitFormPriceData;
import pl.sellero.sfa.data.cardCodeRecognize.CardCode;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.wpp.WppItem;
import pl.sellero.sfa.functions.CardCodeRecognizer;
import pl.sellero.sfa.functions.FormLauncher;
import pl.sellero.sfa.functions.LastVisitTextColumnHelper;
import pl.sellero.sfa.functions.QRCodeScanner;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.functions.ShelfHelper;
import pl.sellero.sfa.functions.SpecifyFormOpener;
import pl.sellero.sfa.functions.VisperaResponseDataPerformer;
import pl.sellero.sfa.functions.WppItemListSingleton;
import pl.sellero.sfa.functions.WppProductReader;
import pl.sellero.sfa.functions.exception.BlueSharkAppError;
import pl.sellero.sfa.interfaces.FormDataAccess;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.presentation.storedocsummary.StoreDocSummaryActivity;
import pl.sellero.sfa.screens.AuditFragmentScreen;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.screens.MonitoringHeaderScreen;
import pl.sellero.sfa.screens.OrderScreen;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.SignaturePreviewScreen;
import pl.sellero.sfa.screens.SimpleFormMapScreen;
import pl.sellero.sfa.screens.SimpleInputDialog;
import pl.sellero.sfa.screens.SimpleSignatureScreen;
import pl.sellero.sfa.screens.StoreDocumentDetailsMain;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.system.CustomHorizontallScrollView;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FlingDetector;
import pl.sellero.sfa.system.FormFieldFocusListener;
import pl.sellero.sfa.system.FormSignatureSaveTask;
import pl.sellero.sfa.system.GetPlanogramTask;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.ReportProgressTimer;
import pl.sellero.sfa.system.ReportsGeneratorTask;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.system.SimpleFormBuilderTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.SyncRecyclerView;
import pl.sellero.sfa.system.VisitFormDataTask;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.system.VoucherAfterParseAction;
import pl.sellero.sfa.system.VouchersSqlListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.visit.VisitContainerTable;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;
import pl.sellero.sfa.utils.vispera.ExecuteDependenciesAction;
import pl.sellero.sfa.utils.vispera.SharkBlueResponseHandler;
import pl.sellero.sfa.utils.vispera.SharkBroadcastReceiver;
import pl.sellero.sfa.utils.vispera.VisperaLauncher;
import timber.log.Timber;

/**
 * Screen fragment for a visit form: it shows products in a scrolling table with a fixed first
 * column, and it receives callbacks from the form builder, the data tasks, the filter spinners,
 * the dialogs and the audit screen. Its configuration is read once from the arguments in onCreate.
 */
public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener, View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener, AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {
    private SfaDialogManager dialogManager;

  /**
   * Index 0 is the product name width, and index i is the width of form item i.
   */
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
	private static final String RETAIN = "RETAIN";
	private static final String SHOW_VOUCHER_DIALOG = "SHOW_VOUCHER_DIALOG";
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
	/**
	 * This is shown in the field 105 cell of every row that has no stored data.
	 */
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
	// brand filter spinner
    private Spinner brandsSpinner;
    private PerformanceTrace closeTrace;
    private int collectiveListingFieldNum;
    /**
     * field number -> observing items
     */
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
    /**
     * product id -> field number -> observing items
     */
    private SparseArray<Map<Integer, List<SimpleFormItem>>> formItemObservers;
    private LinearLayout headerLayout;
    CustomHorizontallScrollView headerScroll;
    private boolean ignoreOnItemSelected;
    private boolean isSignatureObligatory;
    private LastVisitTextColumnHelper lastVisitTextColumnHelper;
    private Hashtable<String, String> mainAvailableQuantity;
    CustomHorizontallScrollView mainHScroll;
	// view components
    private MainRecyclerAdapter mainRecyclerAdapter;
    private Hashtable<String, String> mainStorageQuantity;
    // data structures bonding all products list with the form itself
    private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;
    private SyncRecyclerView monitoringList;
    List<ProductsShelf> orderShelves;
    private int prevVisitId;
	/** Product discounts list, key productId value discount **/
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
    /**
     * Maps a product id to its rows of values keyed by field number. Row 0 is the one read when a
     * single value per product is needed; more rows appear for batches of the same product.
     */
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    // keys: product code, values: list of Hashtable<Integer, String> (fields ids and new values)
    private VisitFormDataTask visitFormDataTask;
    private Map<String, String> vouchersOrigin;
    private Map<String, String> vouchersStatus;
    /**
     * When above 0, quantities are summed in this field instead of the default quantity field.
     */
    private int specialQuantityFieldNum = 0;
    private int lastVisitFieldNum = 0;
    private boolean showMandatoryDataAsSet = true;
    private boolean firstStart = true;
    private boolean showOnlyNotEmpty = false;
    private boolean showOnlyNotEmptyChange = false;
    private boolean showPriceCNN = false;
    private boolean showPriceWPP = false;
    private boolean showPricePW = false;
	/** Set true to check quantity in store **/
    private boolean checkStoreQuantity = false;
    private boolean isDataCorrection = false;
    private boolean hasOldQuantityFieldNum = false;
    private boolean hasUomFieldNum = false;
    private boolean searchByWordChanged = false;
    private boolean hideNotEmptyOption = false;
    private boolean notEditable = false;
    boolean hasTargetField = false;
    int lastHeightDiff = 0;
    /**
     * Flag determines if summary was displeyed from click on menu
     */
    private boolean showSummaryClick = false;
    /**
     * Maps a product key to a pair of availability flags. The field is final, so the map is only
     * ever cleared or refilled in place, never replaced.
     */
    private final Map<String, Pair<Boolean, Boolean>> productAvailabilityMap = new HashMap<>();
    private final List<VisitFormPriceData> visitFormPriceDataList = new ArrayList<>();
    private final List<PriceTextView> priceTextViewList = new ArrayList<>();
    private StringBuilder source = new StringBuilder();
    /**
     * product id -> batch id -> field number -> value.
     */
    Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> uiData = null;
    /**
     * -1 means no shelf is selected.
     */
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
            new SfaDialogManager(mActivity).showEventDialog(SfaDialogItem.DialogEvent.INSIDE_FORM_EVENT, "" + customerId, SfaDialogItem.OLD_FORM_TYPE, formId, visitId);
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
            visperaResponseDataPerformer.handleDataByActivityResultLauncher(getActivity(), result);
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

			if(getActivity() instanceof StoreDocumentDetailsMain) {
				storeDocBatchNum = ((StoreDocumentDetailsMain)getActivity()).getBatchNumValue();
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

	private void checkSuccessReceivingBlueSharkOfflineData() {
		BlueSharkOfflineVisitData blueSharkOfflineVisitData = BlueSharkOfflineVisitData.getInstance();
		BlueSharkAppError blueSharkAppError = BlueSharkAppError.getInstance();

		// After a deep-link error the shared service data is emptied and offline reading is
		// switched off, so no stale state remains for the next attempt.
		if (blueSharkAppError.isDeepLinkError()) { //Blue Shark App Error occurred
			SharkBlueRunningServiceSharedData.getInstance().setEmpty();
			blueSharkOfflineVisitData.setReadBlueSharkDataOffline(false);
		}
	}

	private void showWaitingForBlueSharkResponseAlertDialog(BlueSharkOfflineVisitData blueSharkOfflineVisitData) {
		ProgressBar progressBar = new ProgressBar(this.getContext());
		progressBar.setIndeterminate(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(50,75, 50, 0);
		progressBar.setLayoutParams(params);
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.addView(progressBar);
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		// The dialog cannot be cancelled by back or an outside tap. Only its button clears the
		// shared data and the read flag, which also stops the polling timer.
		builder.setMessage(getString(R.string.waiting_for_receive_data_from_vispera))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.button_cancel_label),
						(dialog, id) -> {
							SharkBlueRunningServiceSharedData.getInstance().setEmpty();
							blueSharkOfflineVisitData.setReadBlueSharkDataOffline(false);
							saveBlueSharkCommunicationLog(blueSharkOfflineVisitData,"Interrupt by waitingForBlueSharkResponseAlertDialog");
							dialog.cancel();
						})
				.setView(linearLayout);
		AlertDialog waitingForBlueSharkResponseAlertDialog = builder.create();
		waitingForBlueSharkResponseAlertDialog.show();
		blueSharkOfflineVisitData.setWaitingForBlueSharkResponseAlertDialog(waitingForBlueSharkResponseAlertDialog);
		startBlueSharkResponseDataListener(blueSharkOfflineVisitData,waitingForBlueSharkResponseAlertDialog);
	}
	private void startBlueSharkResponseDataListener(BlueSharkOfflineVisitData blueSharkOfflineVisitData,
													AlertDialog waitingForBlueSharkResponseAlertDialog) {
		Timer timer = new Timer();
		// Polls every 1000 ms after a 1000 ms delay. TimerTask runs off the main thread, so the
		// check is posted to the main looper because it touches dialogs. The timer is cancelled
		// only when the read flag is cleared or when data arrived without a product list.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Handler mainThread = new Handler(Looper.getMainLooper());
				mainThread.post(() -> {
					if (!blueSharkOfflineVisitData.isReadBlueSharkDataOffline()) {
						timer.cancel();
					} else if (showNotAvailableProductsAlertDialog(blueSharkOfflineVisitData)) {
						timer.cancel();
						waitingForBlueSharkResponseAlertDialog.dismiss();
						blueSharkOfflineVisitData.setReadBlueSharkDataOffline(false);

						// A null responseId becomes "" before it is placed into the message.
						// replaceFirst treats the replacement text specially, so a '$' or '\' in
						// it does not come out as written.
						String necessaryProductsInfoFromBlueShark = (blueSharkOfflineVisitData.responseId != null) ? blueSharkOfflineVisitData.responseId : "";
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setMessage(getString(R.string.not_available_blues_shark_offline_data).replaceFirst("VALUE_KEY", necessaryProductsInfoFromBlueShark))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.button_ok_label),
										(dialog, id) -> {
											SharkBlueRunningServiceSharedData.getInstance().setEmpty();
											saveBlueSharkCommunicationLog(blueSharkOfflineVisitData,"Not available Blues Shark products");
											dialog.cancel();
										});
						builder.show();
					}
				});
			}
		}, 1000, 1000);
	}

	private void saveBlueSharkCommunicationLog(BlueSharkOfflineVisitData blueSharkOfflineVisitData, String reason) {
		VisitContainerTable.VisperaCommunicationLog visperaCommunicationLog = VisitContainerTable.VisperaCommunicationLog.builder()
				.communicationInterruptReason(1L)
				.errorMsg(reason)
				.visitId(Long.valueOf(blueSharkOfflineVisitData.visitId))
				.communicationStart(blueSharkOfflineVisitData.getStartCommunicationTime())
				.communicationEnd(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()))
				.connectionState(3L)
				.build();
		visperaCommunicationLog.persist(getContext(), SFARuntime.getInstance().getSfaDb());
	}

	private boolean showNotAvailableProductsAlertDialog(BlueSharkOfflineVisitData blueSharkOfflineVisitData) {
		return blueSharkOfflineVisitData.isSuccessReceivingBlueSharkDataOffline()
				&& !blueSharkOfflineVisitData.isProductListAvailable();
	}

	private boolean isDifferentClientOrVisit(SharkBlueRunningServiceSharedData sharkBlueRunningServiceSharedData) {
		return !sharkBlueRunningServiceSharedData.getCustomerId().equalsIgnoreCase(String.valueOf(customerId))
				|| !sharkBlueRunningServiceSharedData.getVisitId().equalsIgnoreCase(String.valueOf(visitId));
	}

	@Override
	public void showProgress() {
		// Any current progress dialog is dismissed first, so repeated calls keep only one open.
		dismissProgress();
		this.progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.message_please_wait), true);
	}
	
	private void filterPackageProducts() {
		// A registry value of 0, the default, leaves products unfiltered.
		int mode = SysRegistryUtils.getInstance().getRegistryValue("sales_doc_product_to_supplier_mode", 0);
		if (mode == 1 || mode == 2) {
			// Only the assignment depends on the instanceof test. Another activity keeps the
			// previous supplierId.
			if (mActivity instanceof OrderScreen)
			supplierId = ((OrderScreen) mActivity).getSupplierId();
			if (supplierId != null && products.size() > 0) {
				// Filtering works on a copy, and products is replaced only once all ids have been
				// checked.
				Vector<String[]> tempProducts = new Vector<String[]>(products);

				StringBuilder statement = new StringBuilder();
				for (String[] product : tempProducts) {
					statement.append(product[0]);
					statement.append(", ");
				}

				String query = "select TO3_ID from TOWAR3 join TOW3_KLIENT on T3K_ID_TOW3 = TO3_ID where T3K_ID_KLIENT = ?  and TO3_ID in("
						+ statement.substring(0, statement.length() - 2) + ")";

				Set<String> productIdSet = new HashSet<String>();

				Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
						.rawQuery(query, new String[] { supplierId });
				while (cursor.moveToNext())
					productIdSet.add(cursor.getString(0));
				cursor.close();

				// Mode 2 also keeps products that are linked to no client at all. Mode 1 keeps
				// only products linked to supplierId.
				if (mode == 2) {
					query = "select t.TO3_ID from TOWAR3 t where t.TO3_ID NOT IN (select TO3_ID from TOWAR3 join TOW3_KLIENT on T3K_ID_TOW3 = TO3_ID) and TO3_ID in("
							+ statement.substring(0, statement.length() - 2) + ")";

					cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
					while (cursor.moveToNext())
						productIdSet.add(cursor.getString(0));
					cursor.close();
				}

				for (Iterator<String[]> iterator = tempProducts.iterator(); iterator.hasNext();) {
					String[] product = iterator.next();
					Integer.parseInt(product[0]);

					if (!productIdSet.contains(product[0]))
						iterator.remove();
				}

				products = tempProducts;
			} else {
				Bpower2Logs.Companion.e(TAG, "no package data loaded supplier id is null");
			}
		}
	}

	private void prepareOrderListings() {
		Date now = Calendar.getInstance().getTime();

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// The format-and-parse round trip cuts the time to midnight. A shelf is then taken
			// when its begin date is not after today and its end date is not before it, both
			// inclusive.
			now = format.parse(format.format(now));
		} catch (ParseException e) {
			Bpower2Logs.Companion.e(TAG, e.getMessage());
		}

		Set<String> userGroups = VisitFormListFragment.getOrderShelvesTypes();
		orderShelves = new ArrayList<>();
		for (int i = 0; i < ProductsList.getInstance().getAllShelves().size(); i++) {

			ProductsShelf shelf = ProductsList.getInstance().getAllShelves().get(i);

			if (!now.before(shelf.getBeginDate()) && !now.after(shelf.getEndDate())
					&& userGroups.contains(shelf.getSloType())
					&& GroupMembershipUtils.checkAllowedCustomers("" +
							customerId, shelf.getEnumKli(), shelf.getZbKli())
					&& GroupMembershipUtils.checkAllowedRep(shelf.getEnumRep(), shelf.getZbRep()))
				orderShelves.add(shelf);
		}
	}

	private void prepareListingMap() {
		shelfAvailabilityMap = new HashMap<>();

		// Shelves are rebuilt here only for a non-editable form. Otherwise shelvesForThisForm must
		// already be filled, because it is iterated right away.
		if (notEditable)
			prepareShelvesForThisForm();
		for (String shelf : shelvesForThisForm) {

			for (String product : ProductsList.getInstance().getShelfById(shelf).getShelfProductsList()) {

				// A product on several shelves gets one ShelfAvailabilityItem per shelf, each
				// starting as false.
				if (shelfAvailabilityMap.get(product) == null)
					shelfAvailabilityMap.put(product, new ArrayList<>());
				shelfAvailabilityMap.get(product).add(new ShelfAvailabilityItem(shelf, false));
			}

		}
	}

	private void prepareShelvesForThisForm() {
		shelvesForThisForm = new Vector<String>();
		Vector<ProductsShelf> allShelves = ProductsList.getInstance().getAllShelves();
		if (allShelves.size() > 0) {
			for (int i = 0; i < allShelves.size(); i++) {
				ProductsShelf shelf = allShelves.get(i);
				if (GroupMembershipUtils.checkAllowedCustomers("" +
						customerId, shelf.getEnumKli(), shelf.getZbKli()) &&
					GroupMembershipUtils.checkAllowedRep(shelf.getEnumRep(), shelf.getZbRep()))
					shelvesForThisForm.add(shelf.getId());
			}
		}

		// This narrows the shelves allowed for this customer and representative down to those that
		// getShelvesByFormId returns for formId.
		shelvesForThisForm = ProductsList.getInstance().getShelvesByFormId(String.valueOf(formId), shelvesForThisForm);

		if (shelvesForThisForm.size() > 0) {
			for (ProductsShelf shelf : allShelves) {
				if (shelvesForThisForm.contains(shelf.getId())
						&& (shelf.getAllowedForms() == null || shelf.getAllowedForms().size() == 0))
					shelvesForThisForm.add(shelf.getId());
			}
		}

		ProductsList.getInstance().setDelimitShelvesToIds(shelvesForThisForm, false);
	}

	@Override
	public void onResume() {
        super.onResume();

		checkFetchVisperaAppReport();
		// In mode 4 the order value is recomputed on every resume, so changes made on other
		// screens are shown.
		if (screenMode == 4) {
			countCurrentOrderValue();
			updateOrderValues(null);
		}
		refreshVisibilityOfMenuItem();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v == okFilterDialogButton) {
			filterList();
			filterDialog.dismiss();
		}
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		String url = "";
		longClickedProductId = (String) v.getTag(R.string.tag_product_id);
		try {
			// Any failure while looking up the product leaves url empty, so no context menu is
			// inflated. Element 7 of a product row holds the page address.
			int productIndex = Integer.parseInt(ProductsList.getInstance().getProductIdToIndex().get(longClickedProductId));
			url = ProductsList.getInstance().getProductsToShow().get(productIndex)[7];
		} catch (Exception e) {}
		Bpower2Logs.Companion.i(TAG, "onCreateContextMenu: " + url);
		if (url != null && !url.equals("")) {
			MenuInflater inflater = mActivity.getMenuInflater();
			inflater.inflate(R.menu.product_card_context_menu, menu);	
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.productCardMenu:
				String url = "";
				try {
					int productIndex = Integer.parseInt(ProductsList.getInstance().getProductIdToIndex().get(longClickedProductId));
					url = ProductsList.getInstance().getProductsToShow().get(productIndex)[7];
				} catch (Exception e) {}
				showProductOnlinePage(url);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}	
	
    /* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		String productId = (String)button.getTag(R.string.tag_product_id);
		// Only checked products are stored. Unchecking removes the id instead of storing false, so
		// presence alone means selected.
		if (isChecked) {
			selectedProducts.put(productId, isChecked);
		} else {
			selectedProducts.remove(productId);
		}
	}

	public void calculateDataHasChanged() {
		Enumeration<Vector<SimpleFormItem>> items = monitoringFormItems.elements();
		Vector<SimpleFormItem> lineItems = null;
		// The flag is only ever set here, never cleared. Being static, it is shared by every
		// instance and stops the scan once it is true.
		while (items.hasMoreElements() && !dataHasChanged) {
			lineItems = items.nextElement();
			for (int i = 0; i < lineItems.size(); i++) {
				// Field number 3 is left out here, just as in the mandatory checks.
				if (lineItems.get(i).getFieldNum() != 3 && lineItems.get(i).isValueChanged()) {
					dataHasChanged = true;
					break;
				}
			}
		}
	}

	// Returns the index of the first product with an empty mandatory field, or -1 if all are filled.
	public int checkMandatoryDocFields() {
		boolean fillingOk = true;
		int fieldNum = 0;
		int productIndex = 0;
		if (formItems != null) {
			List<SimpleFormItem> requiredFields = new ArrayList<SimpleFormItem>();
			for (SimpleFormItem item : formItems) {
				if (item.isMandatory() && item.getFieldNum() != 3) {
					requiredFields.add(item);
				}
			}

			if (visibleScreenFormValues != null) {
				Hashtable<Integer, String> values = null;
				SimpleFormItem field;
				String[] product = null;

				for (productIndex = 0; productIndex < products.size() && fillingOk; productIndex++) {
					product = products.get(productIndex);

					// For barcode or card-code stock outside a global store doc, only the first
					// value row of the product is read, and the product must have an entry in
					// visibleScreenFormValues.
					values = (isBarcodeOrCardCodeStockType() && !isGlobalStoreDoc) ? visibleScreenFormValues.get(product[0])
							.get(0) : getProductData(product[0]);

					if (values != null) {
						for (int j = 0; j < requiredFields.size() && fillingOk; j++) {
							field = requiredFields.get(j);
							fieldNum = field.getFieldNum();

							// A required value passes only if it is non-null and non-empty. For a
							// field with slo values it must also differ from "0", so a selection
							// left at "0" counts as missing.
							if (values.get(fieldNum) != null && values.get(fieldNum).length() != 0
									&& !(field.getSloValues() != null && values.get(fieldNum).equals("0"))) {
								continue;
							}
							fillingOk = false;
						}
					}
				}
			}
		}
		// The loop increments productIndex once more after the row that cleared fillingOk, so one
		// is taken off. For example, a gap in product 2 ends the loop with productIndex 3, and 2
		// is returned.
		return fillingOk ? -1 : productIndex - 1;
	}

	// Returns the index of the first product whose monitoring row is incomplete, or -1 if none is.
	public int checkMandatoryMonitoingFields() {
		boolean checkingResult = true;
		int productIndex = 0;
		int mandatoryMode = SysRegistryUtils.getInstance().getRegistryValue("form_monitoring_item_mandatory_mode_uin"
				+ formId, 0);
		if (mandatoryMode == 0) {
			List<SimpleFormItem> requiredFields = new ArrayList<SimpleFormItem>();

			for (SimpleFormItem item : formItems) {
				if (item.isMandatory() && item.getFieldNum() != 3) {
					requiredFields.add(item);
				}
			}

			if (requiredFields.size() > 0) {
				String[] product = null;
				for (productIndex = 0; productIndex < products.size() && checkingResult; productIndex++) {
					product = products.get(productIndex);

					// In this mode a product with no entered values counts as incomplete.
					if (visibleScreenFormValues.get(product[0]) != null) {
						for (Hashtable<Integer, String> values : visibleScreenFormValues.get(product[0])) {
							for (int j = 0; j < requiredFields.size(); j++) {
								SimpleFormItem field = requiredFields.get(j);

								if (values.get(field.getFieldNum()) != null && values.get(field.getFieldNum()).length() != 0
										&& !(field.getSloValues() != null && values.get(field.getFieldNum()).equals("0"))) {
									continue;
								}
								checkingResult = false;
								// This only leaves the field loop. The remaining value rows are
								// still visited, but checkingResult stays false.
								break;
							}
						}
					} else {
						if (mandatoryMode == 0) {
							checkingResult = false;
						}
					}
				}
			}
		} else {
			// A row is wrong when some field is filled while a mandatory one is still empty.
			boolean mandatoryMissing = false;
			boolean optionalFilled = false;
			// The loop stops after the first row that has a filled field and an empty mandatory
			// one. Both flags are reset for each row, so only the last row examined decides the
			// result below.
			for (productIndex = 0; productIndex < products.size() && (!optionalFilled || !mandatoryMissing); productIndex++) {
				String[] product = products.get(productIndex);
				if (visibleScreenFormValues.get(product[0]) != null) {

					Hashtable<Integer, String> values = visibleScreenFormValues.get(product[0]).get(0);
					SimpleFormItem firstEmptyField = null;
					mandatoryMissing = false;

					optionalFilled = false;

					for (SimpleFormItem item : formItems) {
						if (item.getFieldNum() != 3) {
							String itemValue = values.get(item.getFieldNum());

							// In this mode a field counts as filled when it is non-empty, or, for
							// a field with slo values, when it is not "0".
							if (itemValue != null && ((item.getSloValues() == null && itemValue.length() > 0)
									|| (!itemValue.equals("0") && item.getSloValues() != null))) {

								optionalFilled = true;
								continue;
							}
							if (item.isMandatory()) {
								if (firstEmptyField == null) {
									mandatoryMissing = true;
									firstEmptyField = item;
								} else {
									mandatoryMissing = true;
								}
							}
						}
					}

				} else {
					// A product with no values resets both flags, so the state of an earlier row
					// cannot carry into the final check.
					mandatoryMissing = false;
					optionalFilled = false;
				}
			}

			if (optionalFilled && mandatoryMissing) {
				checkingResult = false;
			}
		}
		// As in checkMandatoryDocFields, the loop steps one past the failing product, so one is
		// subtracted. A failure on product 0 leaves productIndex at 1 and returns 0.
		return checkingResult ? -1 : productIndex - 1;
	}

	public int checkMandatoryFields() {

		int fieldNum = -1;
		// Screen modes 0 and 5 use the monitoring check. Every other mode uses the document check.
		// Both return -1 when nothing is missing.
		if (screenMode == 0 || screenMode == 5) {
			fieldNum = checkMandatoryMonitoingFields();
		} else {
			fieldNum = checkMandatoryDocFields();
		}

		return fieldNum;
	}

	public void showMandatoryField(int fieldNum) {
		
		scrollToPostion(fieldNum);
		// The label ends up as the last mandatory field found empty, since each match overwrites
		// it. With no product data, it is the last mandatory field.
		Hashtable<Integer, String> values = getProductData(products.get(fieldNum)[0]);

        String fieldsLabel = "";
		if (values != null) {
			for (SimpleFormItem item : formItems) {
				if (item.isMandatory() && item.getFieldNum() != 3
					&& (values.get(item.getFieldNum()) == null ||
						values.get(item.getFieldNum()).length() == 0 ||
						(item.getSloValues() != null) && values.get(item.getFieldNum()).equals("0")))
						fieldsLabel = item.getPlainLabel();
			}
		} else {
			for (SimpleFormItem item : formItems) {
				if (item.isMandatory() && item.getFieldNum() != 3) {
					fieldsLabel = item.getPlainLabel();
				}
			}
		}


		Map<String, Object> bundle = new HashMap<>();
		bundle.put("PMT_NUM1", this.formId);

		PerformanceTrace trace =
			SfaPerformanceMonitor.getInstance().getTrace(Traces.QUESTION_DIALOG, bundle, false);
		AlertDialog dialog = DialogFactory.getAlertDialogTraceabale(mActivity,
				getString(R.string.message_mandatory_field_empty).replace("[FIELD]", fieldsLabel), trace);
		dialog.show();
		// The trace starts only after the dialog is shown.
		trace.start();
	}

	@Override
	public void startClosing() {
		Map<String, Object> bundle = new HashMap<>();
		bundle.put("PMT_NUM1", this.formId);
		// closeTrace is finished with false in onDestroy if the fragment is destroyed while it is
		// still set.
		this.closeTrace = getTrace(Traces.VISIT_FORM_CLOSE_UIN, bundle, true);
		this.closeTrace.start();
		calculateDataHasChanged();
		if (dataHasChanged) {
			showSaveQuestionDialog();
		} else {
			closeWithoutSave();
		}
	}


	@Override
	public void onDestroy() {
		try {
			// Unregistering a receiver that was never registered throws, so the error is only
			// logged and destruction goes on.
			getContext().unregisterReceiver(sharkBroadcastReceiver);
		} catch (Exception e) {
			Bpower2Logs.Companion.e(TAG, e.getMessage());
		}

		if (this.closeTrace != null) {
			this.closeTrace.finish(false);
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back does nothing in modes 0 and 5 and returns false. Modes 1, 4, 6 and 7 go to the
			// order handling below. Every other mode closes without saving and consumes the key.
			if (screenMode != 0 && screenMode != 5) {
				if (screenMode != 4 && screenMode != 6 && screenMode != 1 && screenMode != 7) {
					closeWithoutSave();
					return true;
				}
				try {
					// Any exception here is swallowed, and the key is still reported as not
					// handled.
					if (screenMode == 4 && OrderScreenSaver.getInstance().getConditionsActivity().doNotSaveByBackButton)
						OrderScreenSaver.getInstance().getParentActivity().showFinishEditQuestion();
					else
						mActivity.onBackPressed();
				} catch (Exception e) {}
			}
			return false;
		} else {
			return mActivity.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Timber.i("onCreateOptionsMenu");
		inflater.inflate(R.menu.visit_monitoring_options, menu);
		// With no form items loaded, the voucher, summary and card-code entries keep the
		// visibility they were inflated with.
		if (formItems != null) {
			boolean showScanVoucher = false, showSummary = false, showCardCode = false;
			for (SimpleFormItem item : formItems) {
				// Every item must have a non-null field comment, since equalsIgnoreCase is called
				// on it. An editable form with a BARCODE field offers scanning and manual serial
				// input; a read-only one offers the summary instead.
				if (item.getFieldNumComment().equalsIgnoreCase("BARCODE")) {
					if (!notEditable)
						showScanVoucher = true;
					else
						showSummary = true;
				}
				if (item.getFieldNumComment().equalsIgnoreCase("CARDNUMBER")) {
					if (!notEditable)
						showCardCode = true;
				}
			}
			menu.findItem(R.id.scan_voucher).setVisible(showScanVoucher);
			menu.findItem(R.id.input_voucher_serial_numbe).setVisible(showScanVoucher);
			menu.findItem(R.id.show_summary).setVisible(showSummary);
			menu.findItem(R.id.scan_card_code).setVisible(showCardCode);
		}
		// -1 means no report is registered for this form, so the summary entry is left as
		// inflated. Otherwise it is shown only while the form is editable.
		if (SysRegistryUtils.getInstance().getRegistryValue(
				"form_report_uin" + formId + "_uirid", -1) != -1) {
			menu.findItem(R.id.show_summary_vispera).setVisible((!notEditable));
		}
		// visperaMode is only set here, so it follows the registry only after the menu has been
		// built at least once. Any value other than 2 counts as mode 1.
		if (SysRegistryUtils.getInstance().getRegistryValue(
				"interface_vispera_api_mode", 1) == 2) {
			visperaMode = 2;
			Timber.i("VISPERA MODE %s", visperaMode);

			if ((SysRegistryUtils.getInstance().getRegistryValue(
					"interface_vispera_api_enabled", 0) == 1)&&
					(SysRegistryUtils.getInstance().getRegistryValue(
							"interface_vispera_api_available_uin" + formId, 0) == 1)) {
				menu.findItem(R.id.launch_vispera_app).setVisible(isLaunchVisperaAppVisible());
				menu.findItem(R.id.launch_vispera_app_offline).setVisible(isLaunchVisperaAppOfflineVisible());

				setVisibilityOfFetchVisperaButton(menu);
			}
		} else {
			visperaMode = 1;
			Timber.i("VISPERA MODE %s", visperaMode);

			if (SysRegistryUtils.getInstance().getRegistryValue(
							"interface_vispera_api_enabled", 0) == 1
					&&
							(SysRegistryUtils.getInstance().getRegistryValue(
									"interface_vispera_api_available_uin" + formId, 0) == 1)) {
				List<VisitContainerTable.VisperaSharkBlueProductPrice> productPrices
						= new VisitContainerTable.VisperaSharkBlueProductPrice()
						.loadAllByVisitId(SFARuntime.getInstance().getSfaDb(), visitId);
				Timber.i("Show launch: %s", (productPrices.size() <= 0) || (!wasEdited && !relatedFormWasEdited));
				Timber.i("Show productPrices: %s", productPrices.size() > 0);
				Timber.i("Show wasEdited: %s", wasEdited);
				Timber.i("Show relatedFormWasEdited: %s", relatedFormWasEdited);

				menu.findItem(R.id.launch_vispera_app).setVisible(isLaunchVisperaAppVisible());
				menu.findItem(R.id.launch_vispera_app_offline).setVisible(isLaunchVisperaAppOfflineVisible());

				setVisibilityOfFetchVisperaButton(menu);
			}
		}

		if (isUomChangeAvailable) {
			menu.findItem(R.id.change_uom).setVisible(true);
		}

		if (signaturePath != null) {
			menu.findItem(R.id.show_form_signature).setVisible(true);
		}

		menu.findItem(R.id.vispera_insert_data).setVisible(isInsertDataFromBlueSharkAvailable());
		// The reference is kept so this entry can be reached outside menu creation.
		loadSummaryVisperaMenuItem = menu.findItem(R.id.show_load_summary_vispera);
		loadSummaryVisperaMenuItem.setVisible(ReportDataSingleton.getInstance().isPossibleToLoadedReportScreen(visitId, formId));
	}

	/**
	 * Shown only when the online option is enabled (default on) and the form is editable. It also
	 * needs one of these: access mode 2, a stored offline read for this visit, or the offline
	 * option switched off.
	 */
	private boolean isLaunchVisperaAppVisible() {
		boolean visibleOnline = false;
		boolean visibleOfflineOnly = false;

		visibleOnline = SysRegistryUtils.getInstance().getRegistryValue(
				"interface_vispera_api_menu_option_online_visible", 1) == 1;
		visibleOfflineOnly = SysRegistryUtils.getInstance().getRegistryValue(
				"interface_vispera_api_menu_option_online_access_mode", 1) == 2;

		return (visibleOnline &&
				(visibleOfflineOnly || visibleLaunchBlueSharkOnline()))
				&& !notEditable;
	}

	private boolean isLaunchVisperaAppOfflineVisible() {
		boolean visible = false;
		visible = SysRegistryUtils.getInstance().getRegistryValue(
				"interface_vispera_api_menu_option_offline_visible", 0) == 1;

		return (visible && !notEditable);
	}

	/**
	 * Only the newest type-106 container row for the visit counts. A missing row, or a WKT_NUM4
	 * other than the ONLINE or OFFLINE codes, yields NONE.
	 */
	private VisitContainerTable.BlueSharkReadDataType getBlueSharkTypeOfReadData() {
		int readDataType = VisitContainerTable.BlueSharkReadDataType.NONE.getType();

		Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
				.rawQuery("SELECT WKT_NUM4 FROM WIZYTA_KONTENER WHERE WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ? ORDER BY WKT_TIMESTAMP DESC",
						new String[] {String.valueOf(visitId), "106"});

		if (c.moveToFirst()) {
			readDataType = c.getInt(c
					.getColumnIndex("WKT_NUM4"));
			c.close();
			if (readDataType == VisitContainerTable.BlueSharkReadDataType.ONLINE.getType())
				return VisitContainerTable.BlueSharkReadDataType.ONLINE;
			else if (readDataType == VisitContainerTable.BlueSharkReadDataType.OFFLINE.getType())
				return VisitContainerTable.BlueSharkReadDataType.OFFLINE;
		}
		c.close();
		return VisitContainerTable.BlueSharkReadDataType.NONE;
	}

	/**
	 * A type-106 row with WKT_NUM4 = 2 marks an offline read for this visit. With the offline
	 * option off (default 0), the launch stays available even without such a row.
	 */
	private boolean visibleLaunchBlueSharkOnline() {
		Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
				.rawQuery("SELECT WKT_ID_OBIEKT1 FROM WIZYTA_KONTENER WHERE WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ? AND WKT_NUM4 = ?",
						new String[] {String.valueOf(visitId), "106", "2"});
		boolean visible = c.moveToFirst() ||
				(SysRegistryUtils.getInstance().getRegistryValue(
						"interface_vispera_api_menu_option_offline_visible", 0) == 0);
		if (visible && !notEditable)
			visible = true;
		else
			visible = false;
		c.close();

		return visible;
	}

	/**
	 * Online fetch needs a type-106 row with WKT_NUM4 = 1 and offline fetch one with 2; without
	 * the row the entry is hidden. Both cursors are closed only after both checks.
	 */
	private void setVisibilityOfFetchVisperaButton(Menu menu) {
		Timber.i("setVisibilityOfFetchVisperaButton");

		if ((SysRegistryUtils.getInstance().getRegistryValue(
				"interface_vispera_api_enabled", 0) == 1) &&
				(SysRegistryUtils.getInstance().getRegistryValue(
						"interface_vispera_api_available_uin" + formId, 0) == 1)) {

			Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery("SELECT WKT_ID_OBIEKT1 FROM WIZYTA_KONTENER WHERE WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ? AND WKT_NUM4 = ?",
							new String[] {
									String.valueOf(visitId),
									"106",
									"1"
							});

			Cursor c2 = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
					.rawQuery("SELECT WKT_ID_OBIEKT1 FROM WIZYTA_KONTENER WHERE WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ? AND WKT_NUM4 = ?",
							new String[] {
									String.valueOf(visitId),
									"106",
									"2"
								});

			if (c.moveToFirst()) {
				menu.findItem(R.id.fetch_vispera_app_report).setVisible(
						isFetchVisperaAppVisible());
			} else {
				menu.findItem(R.id.fetch_vispera_app_report).setVisible(
						false);
			}

			if (c2.moveToFirst()) {
				menu.findItem(R.id.fetch_vispera_app_report_offline).setVisible(
						isFetchVisperaAppOfflineVisible());
			} else {
				menu.findItem(R.id.fetch_vispera_app_report_offline).setVisible(
						false);
			}

			c.close();
			c2.close();

		}
	}

	/**
	 * Online fetch also needs the newest read to be ONLINE, and the offline-read flag must not be
	 * set.
	 */
	private boolean isFetchVisperaAppVisible() {
		return (isLaunchVisperaAppVisible() &&
				(getBlueSharkTypeOfReadData() == VisitContainerTable.BlueSharkReadDataType.ONLINE) &&
				(!BlueSharkOfflineVisitData.getInstance().isReadBlueSharkDataOffline()));
	}

	/**
	 * Offline fetch needs a successful offline receive and a newest read of OFFLINE.
	 */
	private boolean isFetchVisperaAppOfflineVisible() {
		return (isLaunchVisperaAppOfflineVisible() &&
				BlueSharkOfflineVisitData.getInstance().isSuccessReceivingBlueSharkDataOffline() &&
				(getBlueSharkTypeOfReadData() == VisitContainerTable.BlueSharkReadDataType.OFFLINE));
	}

	/**
	 * The placeholder SFA_ID_KEY in the message is replaced by the customer id. Destroying the
	 * error afterwards means it is reported once, and the menu is rebuilt to reflect the cleared
	 * state.
	 */
	private void checkFetchVisperaAppReport() {
		if (BlueSharkAppError.getInstance().isDeepLinkError()) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getContext());
			dlgAlert.setMessage(getContext().
							getString(R.string.sfa_id_not_found_in_bs_message).
							replace("SFA_ID_KEY", String.valueOf(customerId))).
					setPositiveButton(getContext().getString(R.string.button_ok_label),
							(dialog, which)-> {
								dialog.cancel();
							});
			dlgAlert.show();
			BlueSharkAppError.destroy();
			getActivity().invalidateOptionsMenu();
		}
	}

	final void showVoucherInputDialog() {
		SimpleInputDialog simpleInputDialog = new SimpleInputDialog(
				mActivity,
				getString(R.string.input_voucher_serial_numbe_label),
				(voucherSerialNumber) -> {
					// Five slots are filled by the barcode parser. A non-zero result code means
					// the serial was not accepted, and the same array is passed on for the error
					// message.
					String[] voucherFieldArray = new String[5];
					int resultCode = loadProductFromBarCode(voucherSerialNumber, voucherFieldArray,
							new ScanTargetParseAction(this, false));
					if (resultCode != 0) {
						showScaningErrorMsg(resultCode, voucherSerialNumber, voucherFieldArray,
								false);
					}
				}
		);
		simpleInputDialog.show();
	}

	public boolean handleSelectedMenuItem(MenuItem item) {
		BlueSharkOfflineVisitData blueSharkOfflineVisitData =
			BlueSharkOfflineVisitData.getInstance();

		// Queues a menu rebuild, so visibility recalculated after this handler sees the state it
		// changes.
		getActivity().invalidateOptionsMenu();

		switch (item.getItemId()) {
			case R.id.vm_confirm:
				// Without selected products nothing is saved; only the header and both adapters
				// are redrawn in mode 1.
				screenMode = 1;
				if (selectedProducts.size() > 0)
					new MonitoringDataManager().execute(new Integer[] { 1 });
				else {
					makeTableHeader();
					mainRecyclerAdapter.notifyDataSetChanged();
					fixedColumnAdapter.notifyDataSetChanged();
				}

				break;
			case R.id.vm_confirm_removal:
				// Restores the mode saved when delete mode was entered. If delete mode was never
				// entered, this is 0.
				screenMode = deleteMainMode;
				if (selectedProducts.size() > 0) {
					// Barcode or card-code stock documents that are not global store documents
					// only drop the selected rows from the view. All others go through the data
					// task with argument 0.
					if(!isBarcodeOrCardCodeStockType()
							|| isGlobalStoreDoc)
						new MonitoringDataManager()
								.execute(new Integer[] { 0 });
					else
						removeSelectedProductsFromView();
				} else {
					makeTableHeader();
					mainRecyclerAdapter.notifyDataSetChanged();
					fixedColumnAdapter.notifyDataSetChanged();
				}

				break;
			case R.id.show_summary:
				showSummaryScreen();
				break;
			case R.id.show_summary_vispera:
				showSummaryVispera();
				showSummaryClick = true;
				break;
			case R.id.mark_different_values:
				copyOrHighlighAudit(false);
				break;

			case R.id.set_vouchers_target:
				new VoucherTargetDialog()
						.showVouchersTargetDialog();
				break;
			case R.id.input_voucher_serial_numbe:
				showVoucherInputDialog();
				break;
			case R.id.scan_card_code:
				startImageCaptureIntent();
				break;
			case R.id.scan_voucher:
				// The request code comes back with the scan result and tells it apart from the
				// card-code capture (2001).
				startScanApp(SCAN_VOUCHERS);
				break;

			case R.id.copy_monitoring_values_item:
				DialogFactory
						.getYesNoAlertDialog(
								mActivity,
								getString(R.string.copy_previous_data_question),
								999, this).show();
				break;
			case R.id.launch_vispera_app:
				// Online and offline read flags are set as a pair so later checks never see both
				// set.
				blueSharkOfflineVisitData.setReadBlueSharkDataOnline(true);
				blueSharkOfflineVisitData.setReadBlueSharkDataOffline(false);

				processBlueSharkData(item);
				break;
			// Show summary related form
			case R.id.show_load_summary_vispera:
				ReportDataSingleton singleton =
						ReportDataSingleton.getInstance();
				if (singleton.isPossibleToLoadedReportScreen(visitId,
						formId)) {
					showSharkBlueSummary(singleton.getHtml(formId));
				}
				break;
			// Change UOM for a product
			case R.id.change_uom:
				showUomSelectionDlg();
				break;
			// form signature
			case R.id.show_form_signature:
				startSignaturePreview();
				break;

			case R.id.vispera_insert_data:
				FormLauncher.getInstance().setLaunchForm(true);
				// With every field empty there is nothing to overwrite, so the list is just
				// refreshed. Otherwise the user must confirm clearing first.
				if (isAllFieldsEmpty(getProductAvailabilityMap()))
					mainRecyclerAdapter.notifyDataSetChanged();
				else
					showClearAndInsertDataFromBlueSharkAlertDialog();
				break;
			case R.id.fetch_vispera_app_report:
				blueSharkOfflineVisitData.setReadBlueSharkDataOnline(true);
				blueSharkOfflineVisitData.setReadBlueSharkDataOffline(false);

				processBlueSharkData(item);
				break;
			case R.id.fetch_vispera_app_report_offline:
				blueSharkOfflineVisitData.setReadBlueSharkDataOnline(false);
				blueSharkOfflineVisitData.setReadBlueSharkDataOffline(true);

				// The ids are stored as strings before fetching, so the offline read is tied to
				// this visit, customer and form.
				blueSharkOfflineVisitData.setBlueSharkOfflineVisitData(
						String.valueOf(visitId),
						String.valueOf(customerId),
						String.valueOf(formId)
					);
				fetchVisperaReportOffline();
				break;
			case R.id.launch_vispera_app_offline:

				processLaunchBlueSharkOfflineData(item, blueSharkOfflineVisitData);

				break;

			case R.id.vm_listing:
				// The listing dialog may not exist, and then the entry does nothing.
				if (listingDialog != null)
					listingDialog.show();

				break;
			case R.id.vm_inverse:

				DialogFactory
						.getYesNoAlertDialog(mActivity, getString(R.string.inverse_monitoring_check_mandatory_question),
								1001, this).show();
				break;
			case R.id.vm_add:
				screenMode = 3;
				products = ProductsList.getInstance().getProductsToAdd();
				headerLayout.setVisibility(View.GONE);
				filterList();
				break;
			case R.id.vm_delete:
				// Saves the current mode so confirming removal can return to it.
				deleteMainMode = screenMode;
				screenMode = 2;
				makeTableHeader();
				mainRecyclerAdapter.notifyDataSetChanged();
				fixedColumnAdapter.notifyDataSetChanged();
				break;

			case R.id.vm_planograms:
				int[] plg = new int[planograms.size()];
				for (int i = 0; i < plg.length; i++) {
					plg[i] = planograms.get(i).id;
				}

				showPlanogram();
				break;

			case R.id.vm_search:
				searchDialog.show();
				break;

			case R.id.vm_filter:
				filterDialog.show();
				break;
			case R.id.vm_no_empty:
				// The filter toggles only outside the search-and-add sub-mode, but the data task
				// with argument 3 runs in both cases.
				if (!searchAndAddSubMode) {
					showOnlyNotEmpty = !showOnlyNotEmpty;
					if (showOnlyNotEmpty) {
						item.setTitle(R.string.vm_menu_show_all_label);
						if (SysRegistryUtils.getInstance().
								getRegistryValue("doc_item_restore_user_input_sequence",
										0) == 1)
							l1Layout.setVisibility(View.GONE);
					} else {
						item.setTitle(R.string.vm_menu_no_empty_label);
						if (SysRegistryUtils.getInstance().
								getRegistryValue("doc_item_restore_user_input_sequence",
										0) == 1)
							l1Layout.setVisibility(View.VISIBLE);
					}
				}

				if (SysRegistryUtils.getInstance().
						getRegistryValue("doc_item_restore_user_input_sequence",
								0) == 1)
					l1Layout.setVisibility(View.GONE);
				new MonitoringDataManager().execute(new Integer[]{ 3 });
				break;
			case R.id.vm_netto_brutto:
				// Toggles between net and gross prices and recalculates the order values.
				showPriceNetto = !showPriceNetto;
				updateOrderValues(null);

				break;
			default:
				// Ids not handled here fall through to the default handling and its result.
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void startImageCaptureIntent() {

		try {
			// The timestamp prefix plus the random part added by createTempFile keeps capture
			// files distinct. They go to the app's own pictures directory.
			File photoFile = File.createTempFile(
					new SimpleDateFormat("yyyyMMddHHmmss")
							.format(new Date()), /* prefix */
					".jpg", /* suffix */
					getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
			);

			// The authority must match the FileProvider declared for the app. The camera writes
			// the full-size image to this URI, so it is kept in a field for the result.
			scanCardCodePhotoUri = FileProvider.getUriForFile(getContext(),
					"pl.sellero.sfa.provider", photoFile);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, scanCardCodePhotoUri);
			startActivityForResult(intent, SCAN_CARD_CODE_REQUEST);

		} catch (IOException e) {
			// If the file cannot be created, the camera is never started and only the failure
			// alert is shown.
			showFailedScanCardCodeAlertDialog(getString(R.string.failed_scan_card_code));
		}
	}

	private void processLaunchBlueSharkOfflineData(
			MenuItem item, BlueSharkOfflineVisitData blueSharkOfflineVisitData) {
		// Only one offline session may run at a time: existing shared service data means one is
		// already active. The success flag is reset and the ids are stored before the waiting
		// dialog appears and processing starts.
		if (SharkBlueRunningServiceSharedData.getInstance().isEmpty()) {
			blueSharkOfflineVisitData.setSuccessReceivingBlueSharkDataOffline(false);
			blueSharkOfflineVisitData.setReadBlueSharkDataOnline(false);
			blueSharkOfflineVisitData.setReadBlueSharkDataOffline(true);

			blueSharkOfflineVisitData.setBlueSharkOfflineVisitData(
					String.valueOf(visitId),
					String.valueOf(customerId),
					String.valueOf(formId)
			);

			showWaitingForBlueSharkResponseAlertDialog(blueSharkOfflineVisitData);

			processBlueSharkData(item);
		} else DialogFactory
				.getAlertDialog(
						getContext(),
						getString(R.string.shark_blue_already_running_message)
				).show();
	}

    /**
     * A visit id of 0 means no visit is started, so nothing is launched.
     */
    private void processBlueSharkData(MenuItem item) {
        if (visitId == 0) {
            DialogFactory.getAlertDialog(getContext(), getString(R.string.visit_not_started_alert)).show();
        } else {
            // mode 1: Shark Blue runs in the foreground
            if (visperaMode == 1) {
                handleForeground(item);
            } else {
                SharkBlueRunningServiceSharedData sharedData = SharkBlueRunningServiceSharedData.getInstance();

                // Stale background state is cleared when the offline flag is set or when it
                // belongs to another customer or visit. Only the current visit's own running
                // session can block a new launch.
                if (BlueSharkOfflineVisitData.getInstance().readBlueSharkDataOffline
                        || !sharedData.getCustomerId().equalsIgnoreCase(String.valueOf(customerId))
                        || !sharedData.getVisitId().equalsIgnoreCase(String.valueOf(visitId))) {
                    sharedData.setEmpty();
                }

                if (sharedData.isEmpty()) {
                    handleBackground(item);
                } else {
                    DialogFactory.getAlertDialog(getContext(), getString(R.string.shark_blue_already_running_message)).show();
                }
            }
        }

    }

    private void fetchVisperaReportOffline() {
        // The start time is stored in the shared background state before the customer card opens.
        String startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

        SharkBlueRunningServiceSharedData sharedData = SharkBlueRunningServiceSharedData.getInstance();
        sharedData.setCustomerId(String.valueOf(customerId));
        sharedData.setVisitId(String.valueOf(visitId));
        sharedData.setFormId(String.valueOf(formId));
        sharedData.setDataDownloaded(false);
        sharedData.setStartDate(startDate);

        Intent intent = new Intent(getContext(), CustomerCardScreen.class);
        intent.putExtra("customer_id", String.valueOf(customerId));
        // indicates that we are coming from customer card, not workplan
        intent.putExtra("workplan_mode", false);
        // Opens customer card tab 2 and starts a visit with this form. Extras are strings, except
        // the tab number and the flags.
        intent.putExtra("default_customer_card_tab_no", 2);
        intent.putExtra("start_visit", true);
        intent.putExtra("form_to_open", String.valueOf(formId));
        startActivity(intent);
    }

    private void showSummaryVispera() {
        // The row is inflated only as a throwaway container. It is cleared before each product so
        // setMonitoringProductRow() always starts from an empty layout.
        LinearLayout amount = (LinearLayout) ((LinearLayout) mActivity.getLayoutInflater()
                .inflate(R.layout.monitoring_row, null).findViewById(R.id.monitoringRowMainLayout))
                .findViewById(R.id.monitoringRowFormLayout);

        for (int i = 0; i < products.size(); i++) {
            amount.removeAllViews();
            setMonitoringProductRow(products.get(i)[0], products.get(i)[1],
                    products.get(i)[3], products.get(i)[4], amount);
        }
        // Set before saveForm(), which may read it.
        showReport = true;
        saveForm();
    }

    private void handleBackground(MenuItem item) {

        Timber.i("Visit ID %s; Form ID: %s", visitId, formId);

        // Captured when this method runs, not when the dialog is confirmed, so the stored start
        // time can be earlier than the real launch.
        String startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());

        ExecuteDependenciesAction successCallback = new ExecuteDependenciesAction(visitId, productAvailabilityMap, () -> refreshFormView());

        SharkBlueResponseHandler responseHandler = new SharkBlueResponseHandler(successCallback, String.valueOf(customerId),
                String.valueOf(visitId), String.valueOf(formId));

        // Refreshes the static flag. With unsaved changes the user must confirm before launching.
        calculateDataHasChanged();

        if (dataHasChanged) {
            DialogFactory.getYesNoAlertDialog(getContext(),
                    getContext().getString(R.string.launch_vispera_app_when_data_changed_dialog_text),
                    130, (dialogInterface, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        for (int i = 0; i < this.products.size(); i++) {
                            for (int j = 0; j < this.products.get(i).length; j++) {
                                Timber.i("Grid product: %s:%s - %s",
                                        i, j, this.products.get(i)[j]);
                                // Every product is reset to (false, false) before launching, so
                                // only availability reported by this run is applied in
                                // refreshFormView().
                                productAvailabilityMap.put(this.products.get(i)[0], Pair.create(false, false));
                            }
                        }

                        SharkBlueRunningServiceSharedData sharedData = SharkBlueRunningServiceSharedData.getInstance();
                        switch (item.getItemId()) {
                            case R.id.fetch_vispera_app_report:
                            case R.id.fetch_vispera_app_report_offline:
                                // Only one background run at a time. Shared state is stamped
                                // before the service starts, so a second request sees it as
                                // non-empty.
                                if (sharedData.isEmpty()) {

                                    sharedData.setCustomerId(String.valueOf(customerId));
                                    sharedData.setVisitId(String.valueOf(visitId));
                                    sharedData.setFormId(String.valueOf(formId));
                                    sharedData.setDataDownloaded(false);
                                    sharedData.setStartDate(startDate);

                                    SharkBlueRunningServiceSharedData.startBlueSharkBackground(getContext(), sharedData.getCustomerId(), sharedData.getVisitId(), String.valueOf(formId), startDate);
                                } else {
                                    DialogFactory.getAlertDialog(getContext(), getString(R.string.shark_blue_already_running_message)).show();
                                }
                                break;
                            case R.id.launch_vispera_app:
                            case R.id.launch_vispera_app_offline:

                                // Here shared state is stamped and the service started only inside
                                // the callback handed to VisperaLauncher, not right away.
                                VisperaLauncher.launchSharkBlue(getActivity(), responseHandler, () -> {
                                    sharedData.setCustomerId(String.valueOf(customerId));
                                    sharedData.setVisitId(String.valueOf(visitId));
                                    sharedData.setFormId(String.valueOf(formId));
                                    sharedData.setDataDownloaded(false);
                                    sharedData.setStartDate(startDate);

                                    SharkBlueRunningServiceSharedData.startBlueSharkBackground(getContext(), sharedData.getCustomerId(), sharedData.getVisitId(), String.valueOf(formId), startDate);
                                }, activityResultLauncher);
                                break;
                        }
                        break;
                }
            }).show();
        } else {
            // Same steps as the confirmed branch above, taken without a dialog when nothing has
            // changed.
            for (int i = 0; i < this.products.size(); i++) {
                for (int j = 0; j < this.products.get(i).length; j++) {
                    Timber.i("Grid product: %s:%s - %s",
                            i, j, this.products.get(i)[j]);
                    productAvailabilityMap.put(this.products.get(i)[0], Pair.create(false, false));
                }
            }

            SharkBlueRunningServiceSharedData sharedData = SharkBlueRunningServiceSharedData.getInstance();
            switch (item.getItemId()) {
                case R.id.fetch_vispera_app_report:
                case R.id.fetch_vispera_app_report_offline:
                    if (sharedData.isEmpty()) {

                        sharedData.setCustomerId(String.valueOf(customerId));
                        sharedData.setVisitId(String.valueOf(visitId));
                        sharedData.setFormId(String.valueOf(formId));
                        sharedData.setDataDownloaded(false);
                        sharedData.setStartDate(startDate);

                        SharkBlueRunningServiceSharedData.startBlueSharkBackground(getContext(), sharedData.getCustomerId(), sharedData.getVisitId(), String.valueOf(formId), startDate);
                    } else {
                        DialogFactory.getAlertDialog(getContext(), getString(R.string.shark_blue_already_running_message)).show();
                    }
                    break;
                case R.id.launch_vispera_app:
                case R.id.launch_vispera_app_offline:

                    VisperaLauncher.launchSharkBlue(getActivity(), responseHandler, () -> {
                        sharedData.setCustomerId(String.valueOf(customerId));
                        sharedData.setVisitId(String.valueOf(visitId));
                        sharedData.setFormId(String.valueOf(formId));
                        sharedData.setDataDownloaded(false);
                        sharedData.setStartDate(startDate);

                        SharkBlueRunningServiceSharedData.startBlueSharkBackground(getContext(), sharedData.getCustomerId(), sharedData.getVisitId(), String.valueOf(formId), startDate);
                    }, activityResultLauncher);
                    break;
            }
        }
    }

    /**
     * Foreground variant. It uses no background shared state, so there is no "already running"
     * check.
     */
    private void handleForeground(MenuItem item) {
        Timber.i("Visit ID %s", visitId);

        ExecuteDependenciesAction successCallback = new ExecuteDependenciesAction(visitId, productAvailabilityMap, () -> refreshFormView());

        SharkBlueResponseHandler responseHandler = new SharkBlueResponseHandler(successCallback, String.valueOf(customerId),
                String.valueOf(visitId), String.valueOf(formId));

        calculateDataHasChanged();

        if (dataHasChanged) {
            DialogFactory.getYesNoAlertDialog(getContext(),
                    getContext().getString(R.string.launch_vispera_app_when_data_changed_dialog_text),
                    130, (dialogInterface, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        for (int i = 0; i < this.products.size(); i++) {
                            for (int j = 0; j < this.products.get(i).length; j++) {
                                Timber.i("Grid product: %s:%s - %s",
                                        i, j, this.products.get(i)[j]);
                                productAvailabilityMap.put(this.products.get(i)[0], Pair.create(false, false));
                            }
                        }

                        switch (item.getItemId()) {
                            case R.id.fetch_vispera_app_report:
                            case R.id.fetch_vispera_app_report_offline:
                                VisperaLauncher.blueSharkFetch(getActivity(), responseHandler);
                                break;
                            case R.id.launch_vispera_app:
                            case R.id.launch_vispera_app_offline:
                                VisperaLauncher.launchSharkBlue(getActivity(), responseHandler);
                                break;
                        }
                        break;
                }
            }).show();
        } else {
            for (int i = 0; i < this.products.size(); i++) {
                for (int j = 0; j < this.products.get(i).length; j++) {
                    Timber.i("Grid product: %s:%s - %s",
                            i, j, this.products.get(i)[j]);
                    productAvailabilityMap.put(this.products.get(i)[0], Pair.create(false, false));
                }
            }
            switch (item.getItemId()) {
                case R.id.fetch_vispera_app_report:
                case R.id.fetch_vispera_app_report_offline:
                    VisperaLauncher.blueSharkFetch(getActivity(), responseHandler);
                    break;
                case R.id.launch_vispera_app:
                case R.id.launch_vispera_app_offline:
                    VisperaLauncher.launchSharkBlue(getActivity(), responseHandler);
                    break;
            }
        }
    }

    private void showSharkBlueSummary(int reportId) {
        // Exactly one of report id and JSON report is filled; the other is an empty string.
        showSharkBlueSummary(String.valueOf(reportId), "");
    }

    private void showSharkBlueSummary(String jsonReport) {
        showSharkBlueSummary("", jsonReport);
    }

    private void showSharkBlueSummary(String reportId, String jsonReport) {
        Intent intent = new Intent(getActivity(), ReportScreen.class);
        intent.putExtra("report_id", reportId);
        intent.putExtra("SAVED_HTML_RESULT_KEY", jsonReport);
        // ReportScreen is opened in mode 4.
        intent.putExtra("report_screen_report_mode", 4);
        intent.putExtra("customer_id", String.valueOf(customerId));
        intent.putExtra("is_data_from_blue_shark", isDataFromBlueShark);
        intent.putExtra("form_data_id", formId);
        intent.putExtra("show_summary_click", showSummaryClick);
        // Cleared after being copied into the intent, so a later summary not opened from the menu
        // sends false.
        showSummaryClick = false;
        try {
            intent.putExtra("report_screen_visit_id", visitId);
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "parsing intent data ex " + e.getMessage());
        }
        // The result arrives in the activity under request code 222, not in this fragment.
        getActivity().startActivityForResult(intent, SfaDialogManager.REPORT_REQUEST);
    }

    private void refreshFormView() {
        refreshFormView(false);
    }

    /**
     * With updateFormValues true, every product's availability is first reset to "0", and then the
     * pending reports set it back to "1".
     */
    private void refreshFormView(boolean updateFormValues) {
        for (int i = 0; i < this.products.size(); i++) {
            LinearLayout amount = (LinearLayout) ((LinearLayout) mActivity.getLayoutInflater()
                    .inflate(R.layout.monitoring_row, null).findViewById(R.id.monitoringRowMainLayout))
                    .findViewById(R.id.monitoringRowFormLayout);
            amount.removeAllViews();
            setMonitoringProductRow(this.products.get(i)[0], this.products.get(i)[1],
                    this.products.get(i)[3], this.products.get(i)[4], amount);
        }

        if (updateFormValues) {
            // Set '0' to Is product available values
            for (String key : monitoringFormItems.keySet()) {
                // Index 1 of a product's item vector is the availability field; the size check
                // skips products with fewer than two items.
                if (monitoringFormItems.get(key) != null) {
                    if (isNotNullFormItemListValue(monitoringFormItems.get(key))) {
                        monitoringFormItems.get(key).get(1).setNewValue("0");
                    }

                    for (SimpleFormItem item : monitoringFormItems.get(key)) {
                        FormUtils.updateFormView(item);
                    }
                }
            }
        }

        for (String key : productAvailabilityMap.keySet()) {
            if (!productAvailabilityMap.get(key).first && productAvailabilityMap.get(key).second
                    && monitoringFormItems.get(key) != null) {
                // set '1' to Is product available
                monitoringFormItems.get(key).get(1).setNewValue("1");

                // Marks the report as applied so a later refresh does not set it again.
                productAvailabilityMap.put(key, Pair.create(true, true));

                for (SimpleFormItem item : monitoringFormItems.get(key)) {
                    FormUtils.updateFormView(item);
                }
            }
        }
        showReport = true;
        saveForm();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu action is forwarded to the header screen's second grid first and then handled
        // here. Only the local result is returned.
        if (getActivity() instanceof MonitoringHeaderScreen) {
            MonitoringHeaderScreen headerScreen = (MonitoringHeaderScreen) getActivity();
            headerScreen.triggerOptionInSecondGrid(item);
        }

        return handleSelectedMenuItem(item);
    }

    private boolean isNotNullFormItemListValue(List<SimpleFormItem> list) {
        return list.size() >= 2 && list.get(1) != null;
    }

    private void startScanAppForField() {
        // The scan result comes back under request code 456.
        QRCodeScanner.openInFragment(this, getContext(), SCAN_APP_FOR_FORM_REQUEST);
    }

    private void startSignaturePreview() {
        startActivity(SignaturePreviewScreen.newInstance(mActivity, signaturePath));
    }

    private void showSummaryScreen() {
        Intent intent = new Intent(mActivity, StoreDocSummaryActivity.class);
        intent.putExtra("store_doc_summary_preview_mode", true);
        // storeDocId must hold a decimal integer. Integer.parseInt throws NumberFormatException on
        // null or non-numeric text.
        intent.putExtra("mag_doc_id", Integer.parseInt(storeDocId));
        // customerId is an int extra here but a String extra in the other intents of this class;
        // the receiving screen must read the matching type.
        intent.putExtra("customer_id", customerId);
        startActivity(intent);
    }

    /**
     * Each availableUoms row holds the UOM code at [0] and its label at [1]. The first entry is
     * preselected.
     */
    private void showUomSelectionDlg() {
        //  show dialog with list of prod UOMs
        CharSequence[] uoms = new CharSequence[availableUoms.size()];
        for (int i = 0; i < availableUoms.size(); i++) {
            uoms[i] = availableUoms.get(i)[1];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.change_uom_label));
        builder.setSingleChoiceItems(uoms, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                setSelectedUomForProducts(availableUoms.get(item)[0]);
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Applies the chosen UOM only to products that offer it. The UOM lives in field 215 of the
     * product's first value set and of its on-screen items.
     */
    private void setSelectedUomForProducts(String uom) {
        for (String[] product: products) {
            List<String[]> productUoms = ProductsList.getInstance().getProductUOM(product[0]);
            Iterator<String[]> it = productUoms.iterator();
            boolean contains = false;
            while(it.hasNext()) {
                String[] arr = it.next();
                if (arr[0].equals(uom)) {
                    contains = true;
                    break;
                }
            }

            if (!contains)
                continue;

            // Products not yet on the visible form get an entry first, so get(0) below has a value
            // set to write into.
            if (visibleScreenFormValues.get(product[0]) == null) {
                addProductToVisibleForm(product[0]);
            }
            // change the value
            visibleScreenFormValues.get(product[0]).get(0).put(UOM_FIELD_NUM, uom);
            if (monitoringFormItems.get(product[0]) != null) {
                // find the uom item
                for (SimpleFormItem item : monitoringFormItems.get(product[0]))
                    if (item.getFieldNum() == UOM_FIELD_NUM) {
                        item.setNewValue(uom);
                        // Marked as changed so the new UOM counts as user-entered.
                        item.setIsValueChanged(true);
                        FormUtils.updateFormView(item);
                    }
            }
        }
        // Totals are recomputed after all products change. Index 0 is quantity and index 1 is
        // volume, e.g. "Quantity: 12, Volume: 3.5" plus the unit label.
        String[] totalValues = countQuantityAndVolume();
        String summaryText = getString(R.string.quantity_label) + ": " +
                totalValues[0] + ", " +
                getString(R.string.volume_label) + ": " +
                totalValues[1] + " " +
                getString(R.string.volume_unit_label);
        ((TextView) fragmentView.findViewById(R.id.amountSummaryTextView)).setText(summaryText);
        mainRecyclerAdapter.notifyDataSetChanged();
        fixedColumnAdapter.notifyDataSetChanged();
    }

    private void removeSelectedProductsFromView() {
        Iterator<String[]> itProducts = products.iterator();
        while(itProducts.hasNext()) {
            String[] strings = itProducts.next();
            // A selection key is product code plus "-" plus voucher id (products[i][8]), e.g. "A1"
            // and "7" give "A1-7". The same product can appear once per voucher.
            if (selectedProducts.get(strings[0]+"-"+strings[8]) != null) {  // product was selected
                // Only the first value set whose field 106 equals this row's voucher id is
                // dropped, and its voucher is released for reuse.
                Iterator<Hashtable<Integer, String>> itVouchers = visibleScreenFormValues.get(strings[0]).iterator();
                while(itVouchers.hasNext()) {
                    String voucherId = itVouchers.next().get(106);
                    if (voucherId.equals(strings[8])) { // voucher found
                        vouchersInUse.remove(voucherId);
                        itVouchers.remove();
                        break;
                    }
                }
                // Removing through the iterators avoids ConcurrentModificationException while
                // walking both lists.
                itProducts.remove();

                dataHasChanged = true;
            }
        }

        // The header is rebuilt before both adapters are notified, so the fixed column and the
        // main grid stay aligned.
        makeTableHeader();
        mainRecyclerAdapter.notifyDataSetChanged();
        fixedColumnAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true when the previous visit has no PRODINFO_MERCH row for this UI id. When such a
     * row exists, it returns true only if UI_MERCH_WYNIK holds an answer for it in that visit.
     */
    private boolean checkUiDataExists(String UI_ID) {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        String query = "select PIM_TXT from PRODINFO_MERCH  where PIM_ID_WIZYTA = ? and PIM_ID_UIN = ?";
        // The visit id is passed as a bound string argument, since rawQuery takes only String
        // selection arguments.
        Cursor cursor = db.rawQuery(query, new String[] {"" + prevVisitId, UI_ID });
        boolean dataExists = cursor.moveToFirst();
        cursor.close();

        boolean result = true;
        // if data exists, check if answer to ui question exists
        if (dataExists) {
            query = "select UMW_ID from UI_MERCH_WYNIK where UMW_ID_WIZYTA = ? and UMW_ID_UIN = ?";
            cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery(query, new String[] {"" + prevVisitId, UI_ID});
            result = cursor.moveToFirst();
            cursor.close();
        }

        return result;
    }

    /**
     * Runs in two modes. With copyValues true, each field that has a copyAndHighlightDifferences()
     * dependency takes its value from the previous visit. With copyValues false, the values stay
     * as they are, and each product's first row gets a flag under the key fieldNum + 10000000: "1"
     * means the value differs from the previous visit, "0" means it matches.
     */
    private void copyOrHighlighAudit(final boolean copyValues) {

        String findOnThisForm = null;

        //does visit contain any ui_num with diff
        for (SimpleFormItem sfi : formItems) {
            for (SfiDependency dep : sfi.getDependantFieldsList()) {
                if (dep.actionOnOpen.compareToIgnoreCase("copyAndHighlightDifferences()") == 0) {
                    findOnThisForm = dep.dependentFormId;
                    break;
                }
            }
        }

        // If no field has the dependency, this check is skipped, and the loop below then skips
        // every field.
        if (findOnThisForm != null && !checkUiDataExists(findOnThisForm)) {
            DialogFactory.getAlertDialog(mActivity, getString(R.string.no_ui_data_msg)).show();
            return;
        }

        // for each field set differences per product
        for (SimpleFormItem sfi : formItems) {

            SfiDependency uiDependency = null;

            for (SfiDependency dep : sfi.getDependantFieldsList()) {
                if (dep.actionOnOpen.compareToIgnoreCase("copyAndHighlightDifferences()") == 0) {
                    uiDependency = dep;
                    break;
                }
            }

            if (uiDependency == null) {
                continue;
            }

            Set<String> presentProd = new HashSet<>();
            // Reads this field's values from the previous visit (prevVisitId) on the dependent
            // form.
            Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select up.* from UI_MERCH_WYNIK_POZ up JOIN UI_MERCH_WYNIK on UMP_ID_WYNIK = UMW_ID where UMW_ID_UIN = ? and UMP_FIELD_NUM = ? and UMW_ID_WIZYTA = ? ",
                    new String[]{
                            uiDependency.dependentFormId,
                            uiDependency.dependentFieldId + "",
                            this.prevVisitId + ""
                    });

            while (cur.moveToNext()) {
                String prodId = cur.getString(cur.getColumnIndex("UMP_ID_TOW3"));
                // Every product found in the previous visit is recorded here, even when it is not
                // in products. The clearing pass below relies on this set.
                presentProd.add(prodId);
                for (String[] prodIdName : products) {

                    if (!prodIdName[0].equals(prodId)) {
                        continue;
                    }

                    String value = VisitFormDataTask.getUpmValue(cur);

                    Vector<Hashtable<Integer, String>> toShow = visibleScreenFormValues.get(prodIdName[0]);

                    if (toShow == null) {
                        // The get(0) calls below assume this call creates the product's entry with
                        // at least one row.
                        addProductToVisibleForm(prodIdName[0]);
                    }

                    if (copyValues) {
                        //apply previous value
                        visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum(), value);

                        Vector<SimpleFormItem> currentValueForm = monitoringFormItems.get(prodIdName[0]);

                        if (currentValueForm != null) {
                            for (SimpleFormItem sfiToSet : currentValueForm) {
                                if (sfiToSet.getFieldNum() == sfi.getFieldNum()) {

                                    sfiToSet.setNewValue(value);
                                    sfiToSet.setIsValueChanged(true);
                                    FormUtils.updateFormView(sfiToSet);
                                }
                            }
                        }

                    } else {

                        // count differences
                        String prevValue = visibleScreenFormValues.get(prodIdName[0]).get(0).get(sfi.getFieldNum());

                        // mark audit value as different
                        if (!value.equals(prevValue)) {

                            // Example: the flag for field 12 is stored under 10000012. Field
                            // numbers at or above 10000000 would overlap these flag keys.
                            visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum() + 10000000, "1");

                        } else {
                            visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum() + 10000000, "0");
                        }

                        if (monitoringFormItems.get(prodIdName[0]) != null) {
                            for (SimpleFormItem sfiToMark : monitoringFormItems.get(prodIdName[0])) {
                                if (sfiToMark.getFieldNum() == sfi.getFieldNum()) {
                                    if (!value.equals(prevValue)) {
                                        // The registry stores the colour without "#", so "#" is
                                        // added before parsing. The default is FF8F4F.
                                        String color = SysRegistryUtils.getInstance().getStringRegistryValue("visit_form_color_different_value_background", "FF8F4F");
                                        sfiToMark.getFormView().setBackgroundColor(Color.parseColor("#" + color));
                                    } else {
                                        sfiToMark.getFormView().getBackground().clearColorFilter();
                                    }
                                }
                            }
                        }
                    }
                }
            }
            cur.close();

            // if no prev value present clear ui
            for (String[] prodIdName : products) {

                if (presentProd.contains(prodIdName[0])) {
                    continue;
                }

                if (!copyValues) {

                    if (visibleScreenFormValues.get(prodIdName[0]) == null) {
                        continue;
                    }
                    String prevValue = visibleScreenFormValues.get(prodIdName[0]).get(0).get(sfi.getFieldNum());
                    if (prevValue != null && prevValue.length() > 0 && !prevValue.equals("0")) {
                        visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum() + 10000000, "1");
                    } else {
                        visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum() + 10000000, "0");
                    }

                    if (monitoringFormItems.get(prodIdName[0]) != null) {
                        for (SimpleFormItem sfiToMark : monitoringFormItems.get(prodIdName[0])) {
                            if (sfiToMark.getFieldNum() == sfi.getFieldNum()) {
                                String color = SysRegistryUtils.getInstance().getStringRegistryValue("visit_form_color_different_value_background", "FF8F4F");
                                if (sfiToMark.getFormView() != null) {
                                    if (prevValue != null && prevValue.length() > 0 && !prevValue.equals("0")) {
                                        sfiToMark.getFormView().setBackgroundColor(Color.parseColor("#" + color));
                                    } else {
                                        sfiToMark.getFormView().getBackground().clearColorFilter();
                                    }
                                }
                            }
                        }
                    }

                } else {
                    if (visibleScreenFormValues.get(prodIdName[0]) == null) {
                        continue;
                    }
                    String prevValue = visibleScreenFormValues.get(prodIdName[0]).get(0).get(sfi.getFieldNum());
                    if (prevValue != null && prevValue.length() > 0 && !prevValue.equals("0")) {

                        visibleScreenFormValues.get(prodIdName[0]).get(0).put(sfi.getFieldNum(), "");

                        if (monitoringFormItems.get(prodIdName[0]) != null) {
                            for (SimpleFormItem sfiToSet : monitoringFormItems.get(prodIdName[0])) {
                                if (sfiToSet.getFieldNum() == sfi.getFieldNum()) {

                                    sfiToSet.setNewValue("");
                                    sfiToSet.setIsValueChanged(true);

                                    FormUtils.updateFormView(sfiToSet);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Both adapters are refreshed so the fixed column and the main grid show the same data.
        mainRecyclerAdapter.notifyDataSetChanged();
        fixedColumnAdapter.notifyDataSetChanged();
    }

    private void startScanApp(int requestCode) {
        QRCodeScanner.openInFragment(this, getContext(), requestCode);

    }

    /**
     * The order of steps matters: later blocks override visibility set earlier. For example,
     * vm_no_empty is set from hideNotEmptyOption first, then hidden again in read-only mode 4 and
     * in modes 2 and 3.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // visperaMode is set to 1 where it is declared, so this branch runs unless something
        // changes that field.
        if (this.visperaMode == 1) {
            setVisibilityOfFetchVisperaButton(menu);
        }

        if (this.hideNotEmptyOption) {
            menu.findItem(R.id.vm_no_empty).setVisible(false);
        } else {
            menu.findItem(R.id.vm_no_empty).setVisible(true);
        }

        if (this.searchAndAddSubMode) {
            menu.findItem(R.id.vm_no_empty).setTitle(R.string.vm_menu_show_current_order_label);
            if (this.screenMode == 4 && this.notEditable) {
                menu.findItem(R.id.vm_no_empty).setVisible(false);
            }
        } else if (this.showOnlyNotEmpty) {
            menu.findItem(R.id.vm_no_empty).setTitle(R.string.vm_menu_show_all_label);
        } else {
            menu.findItem(R.id.vm_no_empty).setTitle(R.string.vm_menu_no_empty_label);
        }

        menu.findItem(R.id.vm_listing).setVisible(false);

        menu.findItem(R.id.vm_search).setVisible(false);
        if ((SysRegistryUtils.getInstance().getRegistryValue("prod_list_search_enabled", 0) == 1 ||
                this.searchAndAddSubMode) && !(this.screenMode == 4 && this.notEditable)) {
            menu.findItem(R.id.vm_search).setVisible(true);
        }

        menu.findItem(R.id.vm_netto_brutto).setVisible(false);
        if (this.useExtendedVat && this.screenMode == 4) {
            menu.findItem(R.id.vm_netto_brutto).setVisible(true);
        }

        if (this.screenMode == 4 || this.screenMode == 6) {
            menu.findItem(R.id.vm_filter).setVisible(false);
            menu.findItem(R.id.vm_add).setVisible(false);
            menu.findItem(R.id.vm_delete).setVisible(false);
            menu.findItem(R.id.vm_confirm).setVisible(false);

        } else if (this.screenMode == 1) {

            menu.findItem(R.id.vm_filter).setVisible(true);

            // getArguments() must not be null in mode 1.
            if (this.getArguments().getBoolean("no_add_and_delete_menu")) {

                menu.findItem(R.id.vm_add).setVisible(false);
                menu.findItem(R.id.vm_delete).setVisible(false);
            } else {

                // Adding items can be turned off per document type. Example: the registry key is
                // warehouse_doc_menu_add_item_disabled_for_type_3 when docType is 3.
                if (SysRegistryUtils.getInstance().getRegistryValue("warehouse_doc_menu_add_item_disabled_for_type_" + docType, 0) == 0) {
                    menu.findItem(R.id.vm_add).setVisible(true);
                } else {
                    menu.findItem(R.id.vm_add).setVisible(false);
                }

                menu.findItem(R.id.vm_delete).setVisible(true);
            }
            menu.findItem(R.id.vm_confirm).setVisible(false);
            menu.findItem(R.id.vm_confirm_removal).setVisible(false);

        } else if (this.screenMode == 0 || this.screenMode == 5) {

            if (this.screenMode == 5) {
                menu.findItem(R.id.vm_listing).setVisible(true);
            }

            if (SysRegistryUtils.getInstance().getRegistryValue("aspekt_przycisk_pokaz_zablokuj_uinum" + this.formId, 0) == 1) {
                menu.findItem(R.id.vm_filter).setVisible(false);
            } else {
                menu.findItem(R.id.vm_filter).setVisible(true);
            }
            menu.findItem(R.id.vm_add).setVisible(false);
            menu.findItem(R.id.vm_delete).setVisible(false);
            menu.findItem(R.id.vm_confirm).setVisible(false);
            menu.findItem(R.id.vm_planograms).setVisible(this.planograms != null && !this.planograms.isEmpty());

        } else if (this.screenMode == 2) {

            menu.findItem(R.id.vm_confirm_removal).setVisible(true);
            menu.findItem(R.id.vm_filter).setVisible(true);
            menu.findItem(R.id.vm_no_empty).setVisible(false);
            menu.findItem(R.id.vm_add).setVisible(false);
            menu.findItem(R.id.vm_delete).setVisible(false);

        } else if (this.screenMode == 3) {

            menu.findItem(R.id.vm_filter).setVisible(true);
            menu.findItem(R.id.vm_no_empty).setVisible(false);
            menu.findItem(R.id.vm_add).setVisible(false);
            menu.findItem(R.id.vm_delete).setVisible(false);
            menu.findItem(R.id.vm_confirm).setVisible(true);

        } else if (this.screenMode == 7) {
            menu.findItem(R.id.vm_filter).setVisible(true);
            if (this.isBarcodeOrCardCodeStockType() && !this.isGlobalStoreDoc && !this.notEditable) {
                menu.findItem(R.id.vm_delete).setVisible(true);
            } else {
                menu.findItem(R.id.vm_delete).setVisible(false);
            }
            menu.findItem(R.id.vm_add).setVisible(false);
            menu.findItem(R.id.vm_confirm).setVisible(false);
            menu.findItem(R.id.vm_confirm_removal).setVisible(false);
        }

        if (!this.notEditable && this.inverseShelfPresent) {
            // The inverse item is only updated when the form is editable and has an inverse shelf.
            // Otherwise it keeps whatever visibility the menu already had.
            boolean notEmpty = SysRegistryUtils.getInstance().getRegistryValue("form_monitoring_set_mandatory_rows_uinid" + this.formId, 0) == 1;
            menu.findItem(R.id.vm_inverse).setVisible(notEmpty);
        }

        // The copy item stays visible only in modes 0 and 5, with copy mode on and the form
        // editable. KOS mode below hides it in every case.
        if (!((this.screenMode == 0 || this.screenMode == 5) && isCopyModeOn()) || this.notEditable) {
            menu.findItem(R.id.copy_monitoring_values_item).setVisible(false);
        }

        if (SFARuntime.getInstance().getSfaPersistence().isKosMode()) {
            menu.findItem(R.id.copy_monitoring_values_item).setVisible(false);

            if (this.showAuditMenu) {
                menu.findItem(R.id.copy_previous_values).setVisible(true);
                menu.findItem(R.id.mark_different_values).setVisible(true);
            } else {
                menu.findItem(R.id.copy_previous_values).setVisible(false);
                menu.findItem(R.id.mark_different_values).setVisible(false);
            }
        }

        // Scanning a value needs a focused field. A focusedFieldId of 0 means no field is focused.
        menu.findItem(R.id.monitoring_scan_value_for_field).setVisible(this.notEditable || this.focusedFieldId == 0 ? false : true);

        menu.findItem(R.id.set_vouchers_target).setVisible(this.voucherTargetIsVisible());
    }

    /**
     * A per-form registry value overrides the global one. -1 means the per-form value is not set.
     * Only copy modes 1 and 2 count as on.
     */
    boolean isCopyModeOn() {
        int copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uin" + this.formId, -1);
        if (copyMode == -1) {
            copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
        }
        return (copyMode == 1 || copyMode == 2);
    }

    private void showPlanogram() {
        // The keys of visibleScreenFormValues are product ids, matched against each planogram
        // field's row. The first value row must have an entry for field.number, because equals is
        // called on it directly.
        for (String key : this.visibleScreenFormValues.keySet()) {
            for (Planogram pg : this.planograms) {
                for (PlanogramField field : pg.fields) {
                    if (key.equals(String.valueOf(field.row))) {
                        field.marked = this.visibleScreenFormValues.get(key).get(0).get(field.number).equals(field.valueOn);
                    }
                }
            }
        }
        Intent plainogramIntent = new Intent(mActivity, SimpleFormMapScreen.class);
        plainogramIntent.putParcelableArrayListExtra("PLANOGRAMS", this.planograms);
        plainogramIntent.putExtra("simpleformmapscreen_is_editable", !this.notEditable);
        // 1112 is the request code this fragment uses for the planogram screen's result.
        startActivityForResult(plainogramIntent, PLANOGRAMS_REQUEST_CODE);
    }

    /**
     * Negative codes are warnings shown as a yes/no question. Zero and positive codes are shown as
     * plain errors.
     */
    private void showScaningErrorMsg(int msgCode, String barCode, String[] additionalInfo, boolean vouchersInUseUpdated) {
        if (msgCode < 0) {
            this.showWarningQuestion(msgCode, barCode, additionalInfo, vouchersInUseUpdated);
            return;
        }

        this.showErrorWarning(msgCode, barCode, additionalInfo);
    }

    private void showErrorWarning(int msgCode, String barCode, String[] additionalInfo) {
        String msg = "";
        // A code without a case here shows an empty message.
        switch (msgCode) {
            case 1:
                msg = getString(R.string.voucher_already_used_msg, barCode);
                break;
            case 2:
                msg = getString(R.string.voucher_expired_msg);
                break;
            case 3:
                msg = getString(R.string.voucher_not_found_msg);
                break;
            case 4:
                msg = getString(R.string.voucher_not_enough_product_stock);
                break;
            case 5:
                msg = getString(R.string.voucher_serial_number_incorrect_msg);
                break;
            case 6:
                String expDate = "";
                if (additionalInfo != null && additionalInfo.length > 0) {
                    expDate = additionalInfo[0];
                }
                msg = String.format(getString(R.string.wrong_voucher_date), expDate);
                break;
            case 7:
                msg = getString(R.string.voucher_assignment_validation_error);
                break;
        }
        DialogFactory.getAlertDialog(mActivity, msg).show();
    }

    private void showWarningQuestion(int msgCode, String barCode, String[] additionalInfo, boolean vouchersInUseUpdated) {
        String msg = "";
        switch (msgCode) {
            case -1:
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // The accepted window runs from today minus limit days to today plus limit days.
                // Example: with limit 30, both ends lie 30 days from today.
                int limit = SysRegistryUtils.getInstance().getRegistryValue("stock_movement_validation_date_limit_days_" + this.docType, 0);
                Calendar limitBottom = Calendar.getInstance();
                limitBottom.add(Calendar.DATE, -limit);
                String limitBottomS = sdf.format(limitBottom.getTime());
                Calendar limitTop = Calendar.getInstance();
                limitTop.add(Calendar.DATE, +limit);
                String limitTopS = sdf.format(limitTop.getTime());
                String expDate = "";
                if (additionalInfo != null && additionalInfo.length > 0) {
                    expDate = additionalInfo[0];
                }
                msg = String.format(getString(R.string.expiration_date_limit_breached), expDate, limitBottomS, limitTopS, barCode);
                break;
        }
        // The listener receives additionalInfo, which holds the expiry date, barcode, SKU length,
        // factor and normalized date that loadProductFromBarCode filled in for code -1.
        DialogFactoryListener listener = new VoucherWarningListener(additionalInfo, vouchersInUseUpdated);
        DialogFactory.getYesNoAlertDialog(mActivity, msg, msgCode, listener).show();
    }

    // format $SKUExID&&<code length>$$ExpDate&<date format>&<date length>$$SerialNo&&<serial number length>$
    private String[] decodeBarCodePattern(String pattern) {

        String[] result = new String[3];

        // Drops the leading and trailing "$", so splitting on "$$" yields one segment per part.
        pattern = pattern.substring(1, pattern.length() - 1);
        String[] params = pattern.split("\\$\\$");
        String[] paramsPair;
        for (String param : params) {
            if (param.contains("SKUExID")) { //SKUExID&&7
                paramsPair = param.split("&&");
                result[0] = paramsPair[1];
            } else if (param.contains("ExpDate")) { //ExpDate&RRMM&4
                // The third part of the ExpDate segment is not read. The date length comes from
                // the length of the format string instead.
                paramsPair = param.split("&");
                result[1] = paramsPair[1].replaceAll("R", "y").replaceAll("D", "d"); // pattern uses R for year and D for day
            } else if (param.contains("SerialNo")) { //SerialNo&&6
                paramsPair = param.split("&&");
                result[2] = paramsPair[1];
            }
        }

        return result;
    }

    /**
     * Returns 1 for a voucher already used or rejected by validation, 5 for a length or pattern
     * error, 6 for an unparseable date, 2 for an expired voucher, and -1 for a date outside the
     * validation window. Otherwise it returns the result of parseBarcodeToProduct. additionalInfo
     * must have at least five slots for the -1 path.
     */
    private int loadProductFromBarCode(String barCode, String[] additionalInfo, VoucherAfterParseAction action) {
        if (this.vouchersInUse.contains(barCode)) {
            return 1;
        }

        // A non-empty message means the voucher was rejected. This is reported as code 1, the same
        // as a voucher already in use.
        String voucherQualityCheckMessage = RecyclerMonitoringUtils.validateAcceptedVouchers(new String[]{barCode}, "" + this.docType);
        if (voucherQualityCheckMessage.length() > 0) {
            return 1;
        }

        String patternS = SysRegistryUtils.getInstance().getStringRegistryValue("stock_movement_barcode_pattern_" + this.docType, "$SKUExID&&7$$ExpDate&RRMM&4$$SerialNo&&6$");
        String[] pattern = decodeBarCodePattern(patternS);

        int skuExIdLength, expDateLength, serialNoLenght;

        // The date field is as long as its format. Example: "yyMM" gives 4 characters.
        expDateLength = pattern[1].length();

        try {
            skuExIdLength = Integer.parseInt(pattern[0]);
            serialNoLenght = Integer.parseInt(pattern[2]);
        } catch (NumberFormatException e) {
            System.err.println("parsing patterns length exception " + e.getMessage());
            return 5;
        }

        int codeLength = barCode.length();
        // Example: 7 + 4 + 6 = 17, so only 17-character barcodes are accepted with the default
        // pattern.
        int codeLengthTarget = skuExIdLength + expDateLength + serialNoLenght;
        if (codeLength != codeLengthTarget) {
            return 5;
        }

        // With the default pattern, characters 7 to 10 hold the date.
        String expDateS = barCode.substring(skuExIdLength, skuExIdLength + expDateLength);

        Date expDate;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern[1]);
            // Non-lenient parsing rejects out-of-range parts such as a month of 13, instead of
            // rolling them over into the next year.
            sdf.setLenient(false);
            expDate = sdf.parse(expDateS);
        } catch (Exception e) {
            additionalInfo[0] = expDateS;
            System.err.println("loadProductFromBarCode cannot parse expiration date " + e.getMessage());
            return 6;
        }

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(expDate);
        // The expiry date is moved to the last day of its month, since the barcode carries only
        // year and month.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        String expDateNormalized = sdf1.format(cal.getTime());

        int expirationDateLimit = SysRegistryUtils.getInstance().getRegistryValue("stock_movement_expiration_date_limit_days_" + this.docType, 30);
        Cursor docTypeCur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select slo_num1 from SLOWNIk where slo_id = ?", new String[]{docType + ""});

        int manipulationFactor = 1;
        // If the document type has no SLOWNIk row, the factor stays 1.
        if (docTypeCur.moveToFirst()) {
            manipulationFactor = docTypeCur.getInt(0);
        }
        docTypeCur.close();
        // A factor of 1 moves the cutoff limit days before month end. Any other factor moves it
        // limit days after. Example: with limit 30 and factor 1, a voucher counts as expired 30
        // days before its month ends.
        cal.add(Calendar.DATE, manipulationFactor == 1 ? -expirationDateLimit : expirationDateLimit);
        Date curr = new Date();
        if (curr.after(cal.getTime())) {
            System.err.println("loadProductFromBarCode voucher expired " + sdf1.format(cal.getTime()));
            return 2;
        }

        int limit = SysRegistryUtils.getInstance().getRegistryValue("stock_movement_validation_date_limit_days_" + this.docType, 0);
        // A limit of 0 turns off the window check.
        if (limit > 0) {
            // cal was shifted at the cutoff step above, so the month-end date is computed again
            // from expDate.
            cal.setTime(expDate);
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
            Calendar limitCal = Calendar.getInstance();
            limitCal.add(Calendar.DATE, limit);
            if (cal.getTime().after(limitCal.getTime())) {
                System.err.println("loadProductFromBarCode expiration date too big");
                additionalInfo[0] = sdf1.format(cal.getTime());
                additionalInfo[1] = barCode;
                additionalInfo[2] = skuExIdLength + "";
                additionalInfo[3] = manipulationFactor + "";
                additionalInfo[4] = expDateNormalized;
                return -1;
            }
            limitCal = Calendar.getInstance();
            limitCal.add(Calendar.DATE, -limit);
            if (cal.getTime().before(limitCal.getTime())) {
                System.err.println("loadProductFromBarCode expiration small too big");
                additionalInfo[0] = sdf1.format(cal.getTime());
                additionalInfo[1] = barCode;
                additionalInfo[2] = skuExIdLength + "";
                additionalInfo[3] = manipulationFactor + "";
                additionalInfo[4] = expDateNormalized;
                return -1;
            }
        }

        // expDateNormalized is the month-end date in yyyy-MM-dd form, without the cutoff shift.
        return parseBarcodeToProduct(barCode, skuExIdLength, manipulationFactor, expDateNormalized, action);
    }

    /**
     * Returns 0 when the product was handed on for voucher assignment. Returns 3 when the leading
     * productIdLength characters match no TO3_EXID, or when the product is missing from
     * ProductsList. Returns 4 when the stock check fails. A barcode shorter than productIdLength
     * makes substring throw.
     */
    private int parseBarcodeToProduct(String productBarcode, int productIdLength, int moveDirection, String expirDate, VoucherAfterParseAction afterParseAction) {
        int rc = 0;

        String productExId = productBarcode.substring(0, productIdLength);
        String productId = null;
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select TO3_ID from TOWAR3 where "
                        + "TO3_EXID = ?",
                new String[]{productExId}
        );
        if (cursor.moveToFirst()) {
            productId = cursor.getString(0);
        }
        cursor.close();

        if (productId == null) {
            System.err.println("loadProductFromBarCode product not found in db");
            rc = 3;
        } else {
            String batchId = getNotEmptyBatch(productId);
            BarcodeProduct barcodeProduct = new BarcodeProduct(productId, productBarcode, batchId);

            boolean stockOK = false;
            int amount = 0;
            int barcodeCount = 0;
            String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);
            cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select MAG_ILOSC from "
                            + " MAGAZYN where MAG_ENUM_TYP = 5 and MAG_ID_TOW3 = ? and MAG_ID_REP = ?",
                    new String[]{productId, repId}
            );
            if (cursor.moveToFirst()) {
                amount = cursor.getInt(0);
                // The stock check applies only when moveDirection is 1. The warehouse amount must
                // exceed the vouchers already counted for this product. For example, amount 5 with
                // 5 counted gives rc 4, and amount 5 with 4 counted passes. With no MAGAZYN row
                // the amount stays 0, so direction 1 always fails.
                if (moveDirection == 1) {
                    if (voucherProdCount.containsKey(productId)) {
                        barcodeCount = voucherProdCount.get(productId);
                    }
                    if (amount > barcodeCount) {
                        stockOK = true;
                    }
                }
            }
            cursor.close();

            if (moveDirection != 1 || stockOK) {
                String[] productData = ProductsList.getInstance().getProductDataById(productId);
                if (productData != null) {
                    barcodeProduct.setMagAmount(amount);
                    barcodeProduct.setExpirDate(expirDate);
                    barcodeProduct.setMoveDirection(moveDirection);
                    barcodeProduct.setBarcodeCount(barcodeCount);
                    barcodeProduct.setProductName(productData[1]);
                    executeVoucherAssignmentQuery(barcodeProduct, afterParseAction);
                } else {
                    System.err.println("loadProductFromBarCode productData is null for productId " + productId);
                    rc = 3;
                }
            } else {
                rc = 4;
            }
        }
        return rc;
    }

    private void executeVoucherAssignmentQuery(BarcodeProduct barcodeProduct, VoucherAfterParseAction afterParseAction) {
        // Both registry keys are per docType. Mode 0 adds the product at once. Any other mode
        // needs a query number, and without one the barcode is reported through
        // onVoucherQueryError.
        int validateAmount = SysRegistryUtils.getInstance().getRegistryValue("warehouse_doc_check_is_issued_mode_" + docType, 0);
        if (validateAmount == 0) {
            afterParseAction.addProduct(barcodeProduct);
        } else {
            int sqlZidNo = SysRegistryUtils.getInstance().getRegistryValue("warehouse_doc_check_is_issued_sqlzid_" + docType, 0);
            if (sqlZidNo != 0) {
                List<String[]> params = new ArrayList<>();
                params.add(new String[]{sqlZidNo + "", null});

                ReportsGeneratorTask generator = new ReportsGeneratorTask(
                        new VouchersSqlListener(getActivity(), barcodeProduct, validateAmount, afterParseAction), 3,
                        params, getActivity());
                generator.setBarcodeProduct(barcodeProduct);
                // The query receives the visit, customer and form ids as text. Its outcome goes to
                // VouchersSqlListener together with validateAmount and afterParseAction.
                generator.execute(visitId + "", customerId + "", formId + "");
            } else {
                afterParseAction.onVoucherQueryError(barcodeProduct.getBarcode());
            }
        }
    }

    /**
     * Returns a batch with positive stock for this rep, or null when there is none. The query has
     * no ORDER BY, so when several batches qualify, which one comes back is not fixed.
     */
    private String getNotEmptyBatch(String productId) {
        String batchId = null;
        String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select MAG_ID_PARTIA from "
                        + " MAGAZYN where MAG_ENUM_TYP = 5 and MAG_ILOSC > 0 and MAG_ID_TOW3 = ? and MAG_ID_REP = ?",
                new String[]{productId, repId}
        );
        if (cursor.moveToFirst()) {
            batchId = cursor.getString(0);
        }
        cursor.close();

        return batchId;
    }

    /**
     * Compares element by element with Arrays.equals, since arrays have no value equality of their
     * own. The cost is linear in the size of the vector.
     */
    private <T> boolean vectorContains(Vector<T[]> vector, T[] item) {
        for (T[] element : vector) {
            if (Arrays.equals(element, item)) {
                return true;
            }
        }
        return false;
    }

    private boolean addVoucherProduct(BarcodeProduct barcodeProduct) {
        String[] productData = ProductsList.getInstance().getProductDataById(barcodeProduct.getProductId());
        boolean rc = false;
        // Works on a copy, so the array held by ProductsList is not changed. Slot 8 is replaced by
        // the barcode, so the same product scanned with two barcodes gives two rows. A repeat of
        // the same product and barcode is rejected and false is returned.
        String[] computedProductData = new String[productData.length];
        System.arraycopy(productData, 0, computedProductData, 0, productData.length);
        computedProductData[8] = barcodeProduct.getBarcode();
        if (!vectorContains(products, computedProductData)) {
            rc = true;
            products.add(computedProductData);

            Vector<Hashtable<Integer, String>> values = visibleScreenFormValues.get(barcodeProduct.getProductId());
            if (values == null) {
                values = new Vector<>();
            }
            Hashtable<Integer, String> item = new Hashtable<>();
            item.put(3, barcodeProduct.getProductId());
            item.put(98, barcodeProduct.getMagAmount() + "");
            item.put(102, "1");
            item.put(UOM_FIELD_NUM, computedProductData[3]);
            item.put(106, barcodeProduct.getBarcode());
            item.put(101, getNextPositionNo() + "");
            item.put(107, barcodeProduct.getExpirDate());
            values.add(item);
            visibleScreenFormValues.put(barcodeProduct.getProductId(), values);

            vouchersInUse.add(barcodeProduct.getBarcode());

            // Only direction 1 counts scanned barcodes. parseBarcodeToProduct reads this count for
            // its stock check, so the two must stay in step.
            if (barcodeProduct.getMoveDirection() == 1) {
                barcodeProduct.setBarcodeCount(barcodeProduct.getBarcodeCount() + 1);
                voucherProdCount.put(barcodeProduct.getProductId(), barcodeProduct.getBarcodeCount());
            }
            dataHasChanged = true;
            // Both adapters are refreshed together so the fixed column and the main grid show the
            // same rows.
            mainRecyclerAdapter.notifyDataSetChanged();
            fixedColumnAdapter.notifyDataSetChanged();
        }
        return rc;
    }

    private void addProductDataForVouchers() {
        products = new Vector<>();

        for (Map.Entry<String, Vector<Hashtable<Integer, String>>> entry : visibleScreenFormValues.entrySet()) {
            String productId = entry.getKey();
            String[] productData = ProductsList.getInstance().getProductDataById(productId);
            for (Hashtable<Integer, String> row : entry.getValue()) {
                // Rows are built the same way as in addVoucherProduct, with slot 8 taken from
                // field 106. This lets vectorContains recognise barcodes already on screen.
                String[] computedProductData = new String[productData.length];
                System.arraycopy(productData, 0, computedProductData, 0, productData.length);
                computedProductData[8] = row.get(106);
                products.add(computedProductData);
            }
        }
    }

    private void continueScreenStart() {
        String visits_data_str = this.getArguments().getString("source_data");
        // Mode 4 reads order data. Mode 7, and mode 1 with barcode or card-code stock, read store
        // document data. Other modes leave uiData as it is, possibly null.
        if (screenMode == 4) {
            readOrderUiData();
        } else if (screenMode == 7 || (screenMode == 1 && isBarcodeOrCardCodeStockType())) {
            readStoreDocUiData();
        }
        if (visits_data_str != null) {
            dataReady(new StringBuilder(visits_data_str), uiData);
        } else {
            dataReady(null, uiData);
        }
    }

    /**
     * Called twice when dataFormId is not 0. The first call comes with the visible form, while
     * this.formItems is still null. The second comes with the data form built by the task started
     * here. The first call leaves the trace running when it starts that task.
     */
    @Override
    public void formReady(Vector<SimpleFormItem> formItems) {
        boolean dataFormBuilderStarted = false;
        if (this.formItems == null) {
            Bpower2Logs.Companion.i(TAG, "visible form items ready");
            this.formItems = formItems;
            checkisMonitoringWithTextFiled();
            hasTargetField = isMonitoringWithVoucherTarget();
            ProductsList.getInstance().setDataFormItems(formItems);
            mActivity.invalidateOptionsMenu();
            SyncGridListener syncGridListener = new SyncGridListener();
            int visibleColumns = 0;
            for (int i = 0; i < formItems.size(); i++) {
                if (screenMode == 0 || screenMode == 5) {
                    formItems.get(i).setUseDialogCombo(true);
                    formItems.get(i).setSyncGridListener(syncGridListener);
                }
                if (formItems.get(i).isVisible()) {
                    visibleColumns++;
                }
            }
            if (showLastVisitData) {
                visibleColumns++;
            }
            if (showPriceCNN) {
                visibleColumns++;
            }
            if (showPriceWPP) {
                visibleColumns++;
            }
            if (showPricePW) {
                visibleColumns++;
            }
            // few columns: make each of them wider
            if (visibleColumns < 3) {
                // Runs only on the first call, so the width grows once; for example, 200 becomes
                // 300.
                tableColumnWidth = tableColumnWidth * 3 / 2;
                fieldParams = new LinearLayout.LayoutParams(tableColumnWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            }
            makeTableHeader();
            if (dataFormId != 0) {
                boolean useDialogCombo = screenMode == 0 || screenMode == 5;
                SimpleFormBuilderTask builderTask = new SimpleFormBuilderTask(dataFormId, this, useDialogCombo, disableDepActions)
                        .setVisitId(visitId);
                builderTask.setDependancyEnumType(4);
                builderTask.execute();
                dataFormBuilderStarted = true;
            } else {
                new MonitoringDataParser(mActivity).execute(0);
            }
        } else {
            Bpower2Logs.Companion.i(RecyclerMonitoringFragment.class.getSimpleName(), "data form items ready");
            dataFormItems = formItems;
            ProductsList.getInstance().setDataFormItems(dataFormItems);
            new MonitoringDataParser(mActivity).execute(0);
            if (trace != null) {
                trace.finish(false);
            }
        }

        // import the Blue Shark results for this visit, if there are any
        List<VisitContainerTable.VisperaSharkBlueProductPrice> list = new VisitContainerTable.VisperaSharkBlueProductPrice().loadAllByVisitId(SFARuntime.getInstance().getSfaDb(), visitId);
        SharkBlueRunningServiceSharedData sharkBlueRunningServiceSharedData = SharkBlueRunningServiceSharedData.getInstance();
        // The import runs only when stored Blue Shark results exist for this visit and the running
        // service was started for this same form.
        if (list.size() > 0 && sharkBlueRunningServiceSharedData.getFormId().equalsIgnoreCase(String.valueOf(formId))) {
            Bpower2Logs.Companion.i("LOL", "Znaleziono produkty");
            for (int i = 0; i < products.size(); i++) {
                for (int j = 0; j < products.get(i).length; j++) {
                    Timber.i("Grid product: %s:%s - %s", i, j, products.get(i)[j]);
                    productAvailabilityMap.put(products.get(i)[0], Pair.create(false, false));
                }
            }

            VisitContainerTable.VisperaSharkBlueBackgroundProcessingResult visperaSharkBlueBackgroundProcessingResult = VisitContainerTable.VisperaSharkBlueBackgroundProcessingResult.getForVisit(SFARuntime.getInstance().getSfaDb(), (long) visitId);
            if (visperaSharkBlueBackgroundProcessingResult != null) {
                Log.i("LOL", !visperaSharkBlueBackgroundProcessingResult.getIsDeleted() + " && " + !visperaSharkBlueBackgroundProcessingResult.getIsProcessed()
                        + " && " + visperaSharkBlueBackgroundProcessingResult.getIsDownloaded());
                // The offline flag alone triggers the import. Otherwise the result must be
                // downloaded, not deleted and not yet processed.
                if (BlueSharkOfflineVisitData.getInstance().isReadBlueSharkDataOffline() || (!visperaSharkBlueBackgroundProcessingResult.getIsDeleted() && !visperaSharkBlueBackgroundProcessingResult.getIsProcessed() &&
                        visperaSharkBlueBackgroundProcessingResult.getIsDownloaded())) {
                    ExecuteDependenciesAction dependenciesAction = new ExecuteDependenciesAction(visitId, productAvailabilityMap, () -> refreshFormView(true));
                    dependenciesAction.execute();
                    dependenciesAction.refreshView();
                    VisitFormListFragment.forceRefresh = true;
                    // Marking the result processed keeps a later formReady from importing it
                    // again.
                    VisitContainerTable.VisperaSharkBlueBackgroundProcessingResult.markAsProcessedForVisit(SFARuntime.getInstance().getSfaDb(), (long) visitId);
                    Toast.makeText(getContext(), getString(R.string.shark_blue_data_imported_notification), Toast.LENGTH_SHORT).show();
                    isDataFromBlueShark = true;
                    // After an import the background service is closed and the shared data
                    // emptied. Checks that require an empty shared state can pass from then on.
                    if (!sharkBlueRunningServiceSharedData.isEmpty()) {
                        Bundle startServiceExtras = new Bundle();
                        startServiceExtras.putString("startDate", sharkBlueRunningServiceSharedData.getStartDate());
                        startServiceExtras.putString("form_to_open", sharkBlueRunningServiceSharedData.getFormId());
                        startServiceExtras.putString("visit_id", sharkBlueRunningServiceSharedData.getVisitId());
                        startServiceExtras.putString("customer_id", sharkBlueRunningServiceSharedData.getCustomerId());
                        SharkBlueRunningServiceSharedData.manageSharkBlueBackgroundService(getContext(), "CLOSE", startServiceExtras);
                        sharkBlueRunningServiceSharedData.setEmpty();
                    }
                }
            }
        }
        if (!dataFormBuilderStarted) {
            if (trace != null) {
                trace.finish(false);
            }
        }
    }

    public class SyncGridListener {
        public void syncGrid() {
            // The main list follows the fixed column. While both offsets match, this polls again
            // every 50 ms; once they differ, it scrolls the main list by the difference and stops
            // polling.
            int fixedColumnScrollY = fixedColumnList.computeVerticalScrollOffset();
            int mainScrollY = monitoringList.computeVerticalScrollOffset();
            if (fixedColumnScrollY != mainScrollY) {
                monitoringList.scrollBy(0, fixedColumnScrollY - mainScrollY);
            } else {
                new Handler().postDelayed(this::syncGrid, 50);
            }
        }
    }

    private boolean isNotProcessBlueSharkData() {
        // True when any one of these holds: no form launch, a non-empty service state, a form
        // other than 301, a read-only screen, or no Shark Blue data that the launch could insert.
        return !FormLauncher.getInstance().isLaunchForm() || !SharkBlueRunningServiceSharedData.getInstance().isEmpty() || formId != 301 || notEditable
                || !isInsertDataFromBlueSharkAvailable();
    }

    private boolean insertDataFromBlueShark() {
        // Also requires every product row to be empty, so imported prices go only into a grid
        // without entries.
        return isInsertDataFromBlueSharkAvailable() && isAllFieldsEmpty(getProductAvailabilityMap()) && SharkBlueRunningServiceSharedData.getInstance().isEmpty();
    }

    private boolean isInsertDataFromBlueSharkAvailable() {
        // The registry switch must be exactly 1, and at least one price must be stored for this
        // visit and pass isPriceMapValid.
        return !notEditable && formId == 301
                && SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_result_available_uin301", 0) == 1
                && !getPriceHashMap().isEmpty() && isPriceMapValid()
                && SharkBlueRunningServiceSharedData.getInstance().isEmpty();
    }

    private Map<String,Pair<Boolean, Boolean>> getProductAvailabilityMap() {
        Map<String,Pair<Boolean, Boolean>> map = new HashMap<>();
        if (products != null) {
            for (int i = 0; i < products.size(); i++) {
                for (int j = 0; j < products.get(i).length; j++) {
                    map.put(products.get(i)[0], Pair.create(false, false));
                }
            }
        }
        return map;
    }

    /**
     * Checks the second item of a product's row when the row items exist. Otherwise it checks the
     * stored product data for every form field. A null or empty map counts as all empty.
     */
    private boolean isAllFieldsEmpty(Map<String, Pair<Boolean, Boolean>> productAvailabilityMap) {
        if (productAvailabilityMap != null) {
            for (String key : productAvailabilityMap.keySet()) {
                if (monitoringFormItems.get(key) != null) {
                    if (monitoringFormItems.get(key).get(1) != null && !monitoringFormItems.get(key).get(1).getValue().isEmpty()) {
                        return false;
                    }
                } else {
                    Hashtable<Integer, String> productValues = getProductData(key);
                    for (int j = 0; j < formItems.size(); j++) {
                        SimpleFormItem item = new SimpleFormItem(formItems.get(j));
                        if (productValues != null && productValues.get(item.getFieldNum()) != null && !productValues.get(item.getFieldNum()).isEmpty()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private void showClearAndInsertDataFromBlueSharkAlertDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.launch_vispera_app_when_data_changed_dialog_text))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_yes_label), (dialogInterface, i) -> {
                    dialogInterface.cancel();
                    // Yes only closes the dialog and redraws the grid.
                    mainRecyclerAdapter.notifyDataSetChanged();
                })
                .setNegativeButton(getString(R.string.button_no_label), (dialogInterface, i) -> dialogInterface.cancel())
                .show();
    }

    private void showInsertDataFromBlueSharkAlertDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.read_blue_shark_data_label))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_yes_label), (dialogInterface, i) -> {
                    dialogInterface.cancel();
                    insertPriceToRow();
                })
                .setNegativeButton(getString(R.string.button_no_label), (dialogInterface, i) -> dialogInterface.cancel())
                .show();
    }

    private void insertPriceToRow() {
        HashMap<String, String> priceHashMap = getPriceHashMap();
        if (products != null && !priceHashMap.isEmpty()) {
            for (int i = 0; i < products.size(); i++) {
                for (int j = 0; j < products.get(i).length; j++) {
                    productAvailabilityMap.put(products.get(i)[0], Pair.create(false, false));
                }
            }
            if (productAvailabilityMap != null) {
                for (String key : productAvailabilityMap.keySet()) {
                    // Only products whose row items exist are changed. For each, the second item
                    // receives the price, or is cleared when the price is missing, empty or "0".
                    // The product is then marked (true, true).
                    if (monitoringFormItems.get(key) != null) {
                        if (monitoringFormItems.get(key).get(1) != null) {
                            if (isPriceInHashMap(priceHashMap, key)) {
                                monitoringFormItems.get(key).get(1).setNewValue(priceHashMap.get(key));
                            } else {
                                monitoringFormItems.get(key).get(1).setNewValue("");
                            }
                        }
                        productAvailabilityMap.put(key, Pair.create(true, true));

                        for (SimpleFormItem item : monitoringFormItems.get(key)) {
                            FormUtils.updateFormView(item);
                        }
                    }
                }
            }
        }
        // Runs even when there were no products or no prices.
        showSummaryVispera();
    }

    private boolean isPriceInHashMap(HashMap<String, String> priceHashMap, String key) {
        return priceHashMap.get(key) != null && !priceHashMap.get(key).isEmpty() && !priceHashMap.get(key).equals("0");
    }

    private HashMap<String, String> getPriceHashMap() {
        HashMap<String, String> map = new HashMap<>();
        // Builds one entry per product id from container rows of type 101 for this visit, holding
        // WKT_DEC1 as text. If a product appears twice, the later row wins.
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
            "SELECT WKT_ID_OBIEKT1, WKT_DEC1 FROM WIZYTA_KONTENER WHERE WKT_ID_WIZYTA = ? AND WKT_ENUM_TYP = ?",
            new String[]{String.valueOf(visitId), String.valueOf(101)}
        );
        while (c.moveToNext()) {
            map.put(c.getString(c.getColumnIndex("WKT_ID_OBIEKT1")), c.getString(c.getColumnIndex("WKT_DEC1")));
        }
        c.close();
        return map;
    }

    private void clearFieldsData(Map<String, Pair<Boolean, Boolean>> productAvailabilityMap) {
        if (productAvailabilityMap != null && !productAvailabilityMap.isEmpty()) {
            for (String key : productAvailabilityMap.keySet()) {
                if (monitoringFormItems.get(key) != null) {
                    // The size check keeps get(1) from throwing for rows with a single item.
                    if(monitoringFormItems.get(key).size() > 1) {
                        monitoringFormItems.get(key).get(1).setNewValue("");
                    }
                    productAvailabilityMap.put(key, Pair.create(true, true));

                    for (SimpleFormItem item : monitoringFormItems.get(key)) {
                        FormUtils.updateFormView(item);
                    }
                }
            }
        }
    }

    @Override
    public void dataReady(StringBuilder src, Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> data) {
        source = src;
        uiData = data;
        // Either a non-empty source or non-empty uiData marks the form as already existing.
        if ((source != null && source.length() > 0) || (uiData != null && uiData.size() > 0)) {
            isNewForm = false;
        }

        boolean loadLastDataValues = (screenMode == 0 || screenMode == 5);

        // Shelf details are read only when listings are used and data is present, in mode 5 or in
        // read-only mode 0.
        if ((screenMode == 5 || (screenMode == 0 && notEditable)) && uiData != null && useListings) {
            readShelfDetailsData();
        }

        SimpleFormBuilderTask task = new SimpleFormBuilderTask(formId, this, loadLastDataValues, disableDepActions).setVisitId(visitId);

        task.setDependancyEnumType(4);
        task.execute();
        if (!disableDepActions) {
            readSingleRowDependancies();
        }
    }


    @Override
    public void dataSaved(boolean result, boolean rangeError) {
        dismissProgress();
        if (result) {
            Toast.makeText(mActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();

            // -1 is the default and means no report is configured for this form. showReport(int)
            // treats it as off.
            int reportUIN = SysRegistryUtils.getInstance().getRegistryValue("form_report" + "_uin" + formId + "_uirid", -1);
            if (showReport(reportUIN)) {
                // The flag is static and is cleared before showing, so the report appears once
                // each time the flag is set, across all instances.
                showReport = false;
                monitoringList.scrollToPosition(0);
                fixedColumnList.scrollToPosition(0);
                Timber.i("Showing report: %s For customer: %s", reportUIN, customerId);

                // While a bar report is still executing, the summary waits 2000 ms on the main
                // thread.
                if (ReportProgressTimer.getInstance().isBarReportExecuting()) {
                    final int finalReportUIN = reportUIN;
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        showSharkBlueSummary(finalReportUIN);
                    }, 2000);
                } else {
                    showSharkBlueSummary(reportUIN);
                }
                isSaved = true;
            } else {

                // The last-visit dialogs appear only when products remain and the registry value
                // is positive. Otherwise the screen closes at once.
                if (productsAvailableDuringLastVisit != null && productsAvailableDuringLastVisit.size() > 0 && SysRegistryUtils.getInstance().getRegistryValue("dostepnosc_brak_produktu_sprawdz", 0) > 0) {
                    showLastVisitInfoDialog();
                } else {
                    closeWithResultOK();
                }
            }


        } else {
            if (rangeError) {
                DialogFactory.getAlertDialog(mActivity, getString(R.string.message_id_range_max)).show();
            } else {
                Toast.makeText(mActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    boolean showReport(int uirId) {
        return showReport && uirId != -1;
    }

    private void closeWithResultOK() {
        if (screenMode == 0 || screenMode == 5) {
            // startDate must be set in modes 0 and 5. The elapsed time is in whole seconds, so
            // 125400 ms gives 125.
            long time = System.currentTimeMillis() - startDate.getTime();
            time = time / 1000;
            String data = "T " + (int) (time) + " s " + customerId + " " + "id" + " " + formId + " " + "ui";
            LogBook.getInstance().storeLog("7", null, data);
        }

        mActivity.setResult(Activity.RESULT_OK, mActivity.getIntent());

        if (SFARuntime.getInstance().getSfaPersistence().isKosMode()) {
            // Cast or call failures are ignored, so an activity of another type still closes.
            try {
                ((AuditFragmentScreen) mActivity).setResultOk();
            } catch (Exception e) {
            }
        }

        if (!notEditable) {
            showSfaMessegesOnExit();
        } else {
            mActivity.finish();
        }
    }

    private void closeWithoutSave() {

        // Unlike closeWithResultOK, no intent is passed back.
        mActivity.setResult(Activity.RESULT_CANCELED);
        if (!notEditable) {
            showSfaMessegesOnExit();
        } else {
            mActivity.finish();
        }
    }


    /**
     * Precondition: the list is non-empty, because get(0) throws otherwise. Each call removes the
     * head, so each OK shows the next product and the last OK closes with RESULT_OK.
     */
    private void showLastVisitInfoDialog() {

        String prodId = productsAvailableDuringLastVisit.get(0);
        productsAvailableDuringLastVisit.remove(0);

        Bpower2Logs.Companion.i(TAG, "prodId:" + prodId);

        // An unknown product ID leaves the name empty in the message.
        String prodName = "";

        for (int li = 0; li < ProductsList.getInstance().getProducts().size(); li++) {
            if (ProductsList.getInstance().getProducts().get(li)[0].equals(prodId)) {
                prodName = ProductsList.getInstance().getProducts().get(li)[1];
                break;
            }
        }


        String message = getString(R.string.monitoring_last_visit_no_product);
        message = message.replace("PROD_NAME", prodName);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        builder.setMessage(message)
                .setPositiveButton(R.string.button_ok_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (productsAvailableDuringLastVisit.size() > 0) {
                            showLastVisitInfoDialog();
                        } else {
                            closeWithResultOK();
                        }

                    }
                });

        builder.create().show();

    }


    private void showProductOnlinePage(String url) {
        if (url != null && !url.equals("")) {

            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }

    }


    private void countCurrentOrderValue() {

        float sumPrice = 0;
        float sumPriceNetto = 0;
        float sumHL = 0;
        float sumCSS = 0;
        float[] positionValue;

        List<float[]> orderPositionPrices = new ArrayList<float[]>();

        // Requires visibleScreenFormValues to be set. Each pair added is {posi[7], posi[6]}, in
        // the map's iteration order.
        for (String key : visibleScreenFormValues.keySet()) {

            positionValue = getProductPositionValue(key);
            sumPrice += positionValue[1];
            sumHL += positionValue[2];
            sumCSS += positionValue[3];
            sumPriceNetto += positionValue[5];
            float[] positionPrices = {positionValue[7], positionValue[6]};
            orderPositionPrices.add(positionPrices);
        }

        ProductsList.getInstance().setOrderPositionsPrice(orderPositionPrices);

        // The dot separator is forced regardless of locale. "#0.00" keeps a leading zero and two
        // decimals, so 0.5 becomes "0.50".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);
        currentOrderValue = df.format(sumPrice);
        currentOrderValueNetto = df.format(sumPriceNetto);

        ProductsList.getInstance().setCurrentOrderValue(currentOrderValue);
        ProductsList.getInstance().setCurrentOrderHL(df.format(sumHL));
        ProductsList.getInstance().setCurrentOrderCSS(df.format(sumCSS));


    }

    private void updateOrderValues(String element) {

        String wartoscZamIlosci = "";
        // With no product selected, both product figures show 0.00 and only the order total is
        // filled. The [N] or [B] suffix appears only when useExtendedVat is set.
        if (element == null) {
            if (useExtendedVat) {
                if (showPriceNetto) {
                    wartoscZamIlosci = "0.00, 0.00, " + currentOrderValueNetto + " [N]";
                } else {
                    wartoscZamIlosci = "0.00, 0.00, " + currentOrderValue + " [B]";
                }

            } else {
                wartoscZamIlosci = "0.00, 0.00, " + currentOrderValue;
            }
        } else {
            float[] positionValues = getProductPositionValue(element);

            float orderValueSelectedProd;
            float orderQuantitySelectedProd;

            // Netto mode takes posi[4] and posi[5]. Otherwise posi[0] and posi[1] are used.
            if (useExtendedVat && showPriceNetto) {

                orderValueSelectedProd = positionValues[4];
                orderQuantitySelectedProd = positionValues[5];

            } else {

                orderValueSelectedProd = positionValues[0];
                orderQuantitySelectedProd = positionValues[1];
            }

            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setDecimalSeparator('.');
            DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

            String orderValue = df.format(orderValueSelectedProd);
            String orderQuantity = df.format(orderQuantitySelectedProd);

            if (useExtendedVat && showPriceNetto) {
                wartoscZamIlosci = orderValue + ", " + orderQuantity + ", " + currentOrderValueNetto;
            } else {
                wartoscZamIlosci = orderValue + ", " + orderQuantity + ", " + currentOrderValue;
            }

            if (useExtendedVat) {
                if (showPriceNetto) {
                    wartoscZamIlosci += " [N]";
                } else {
                    wartoscZamIlosci += " [B]";
                }
            }
        }

        if (formValuesTextView != null) {
            formValuesTextView.setText(wartoscZamIlosci);
        }
    }


    private String[] countQuantityAndVolume() {

        float iloscCala = 0;
        float poj = 0;

        float[] ilosci;

        // Volume adds the matched unit's factor [4] times the quantity. Positions without data or
        // without field 215 add volume 0.
        for (String key : visibleScreenFormValues.keySet()) {


            Hashtable<Integer, String> piecePosition = getProductData(key);

            if (piecePosition != null) {
                ilosci = new float[]{0, 0};

                try {

                    if (specialQuantityFieldNum > 0) {

                        ilosci[0] = Float.parseFloat(piecePosition.get(specialQuantityFieldNum));
                    } else {
                        ilosci[0] = Float.parseFloat(piecePosition.get(102));
                    }
                } catch (Exception e) {
                }


                String mPUoM = "";
                try {
                    int indexOfProduct = Integer.parseInt(ProductsList.getInstance().getProductIdToIndexOryg().get(key));
                    mPUoM = ProductsList.getInstance().getProducts().get(indexOfProduct)[3];
                } catch (Exception e) {
                    Bpower2Logs.Companion.e(TAG, "Problem with product find in structure, prod ID:" + key);
                }

                String posi215 = piecePosition.get(UOM_FIELD_NUM);

                if (posi215 != null) {

                    for (String[] unitOfMeasure : ProductsList.getInstance().getProductUOM(key)) {
                        if (unitOfMeasure[0].equals(posi215)) {
                            try {
                                Float.parseFloat(unitOfMeasure[3]);
                            } catch (Exception e) {
                            }

                            try {
                                ilosci[1] = Float.parseFloat(unitOfMeasure[4]);
                            } catch (Exception e) {
                            }
                        }
                        if (unitOfMeasure[0].equals(mPUoM)) {
                            try {
                                Float.parseFloat(unitOfMeasure[3]);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } else {
                ilosci = new float[]{0, 0};
            }

            iloscCala += ilosci[0];
            poj += (ilosci[1] * ilosci[0]);
        }
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("#0.00", otherSymbols);

        return new String[]{df.format(iloscCala), df.format(poj)};
    }


    // Unit and line prices, volume and base-unit quantity of one product position.
    private float[] getProductPositionValue(String key) {
        // Slots: 0 unit price with the field 106 rate added, 1 that times quantity, 2 volume, 3
        // main-unit quantity, 4 unit price after discounts, 5 that times quantity, 6 field 106
        // rate, 7 price before header discount times quantity.
        float[] posi = new float[8];
        Float P_DISCOUNT_AMOUNT = 0F;

        Hashtable<Integer, String> piecePosition = getProductData(key);

        float pozeQuantity;
        float cost2;
        float normal_volume;
        float piTotal;
        float vat2;
        float P_CH;
        float P_NET_VALUE;

        if (piecePosition != null) {
            pozeQuantity = 0;

            // A missing or unparsable quantity leaves 0, which zeroes every per-quantity slot.
            try {
                if (specialQuantityFieldNum > 0) {
                    pozeQuantity = Float.parseFloat(piecePosition.get(specialQuantityFieldNum));
                } else {
                    pozeQuantity = Float.parseFloat(piecePosition.get(101));
                }
            } catch (Exception e) {
            }

            // Field 102 is a percentage. If it cannot be read, the discount stays 0.
            try {
                P_DISCOUNT_AMOUNT = Float.parseFloat(piecePosition.get(102));
            } catch (Exception e) {
            }

            String mPUoM = "";
            try {
                int indexOfProduct = Integer.parseInt(ProductsList.getInstance().getProductIdToIndexOryg().get(key));
                mPUoM = ProductsList.getInstance().getProducts().get(indexOfProduct)[3];
            } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG, "Problem with product find in structure, prod ID:" + key);
            }

            float st3_new2 = 0;
            float mPVolume = 0;
            cost2 = 0;
            normal_volume = 0;
            vat2 = 0;
            P_CH = 0;
            P_NET_VALUE = 0;

            String posi215 = piecePosition.get(UOM_FIELD_NUM);

            if (posi215 != null) {

                // The loop does not stop at the first match, so if a unit ID appears twice, the
                // later entry's values win.
                for (int zi = 0; zi < ProductsList.getInstance().getProductUOM(key).size(); zi++) {
                    String[] unitOfMeasure = ProductsList.getInstance().getProductUOM(key).get(zi);
                    // The label lets a parse failure leave only the price part of this block. The
                    // main-unit check below still runs for the same unit, so mPVolume is found
                    // even when the ordered unit's prices cannot be read.
                    matchedUnit:
                    {
                        if (unitOfMeasure[0].equals(posi215)) {
                            try {
                                st3_new2 = Float.parseFloat(unitOfMeasure[3]);
                                normal_volume = Float.parseFloat(unitOfMeasure[4]);
                                vat2 = piecePosition.get(UOM_PRICE_FIELD_NUM) != null
                                        ? Float.parseFloat(piecePosition.get(UOM_PRICE_FIELD_NUM))
                                        : Float.parseFloat(unitOfMeasure[2]);

                                // The item discount from field 102 is applied unless the order is
                                // confirmed and the per-docType registry flag is not 1. The
                                // default of 1 applies it. Example: price 10 with discount 20
                                // gives 8.
                                if (!isOrderConfirmed || (SysRegistryUtils.getInstance().getRegistryValue("doc_item_discount_use_after_accept_order" + "_" + docType, 1) == 1 && (P_DISCOUNT_AMOUNT != null))) {
                                    vat2 = vat2 - ((P_DISCOUNT_AMOUNT / 100f) * vat2);
                                }
                            } catch (Exception e) {
                                break matchedUnit;
                            }

                            float poGlobalDiscount;
                            try {
                                // The header discount is skipped only for a confirmed order whose
                                // per-docType flag is not 1. Example: 8 with a discount of 5 gives
                                // 7.6.
                                if (isOrderConfirmed && SysRegistryUtils.getInstance().getRegistryValue("doc_header_discount_use_after_accept_order" + "_" + docType, 1) != 1) {
                                    poGlobalDiscount = vat2;
                                } else {
                                    poGlobalDiscount = vat2 - ((ProductsList.getInstance().getCurrentRepDiscount() / 100f) * vat2);
                                }
                            } catch (Exception e) {
                                P_NET_VALUE = vat2;
                                break matchedUnit;
                            }

                            try {
                                if (useExtendedVat) {
                                    P_CH = Float.parseFloat(piecePosition.get(106));
                                    // Field 106 is added as a fraction of the price, so 7.6 with
                                    // 0.23 gives 9.348.
                                    cost2 = (poGlobalDiscount * P_CH) + poGlobalDiscount;
                                } else {
                                    cost2 = poGlobalDiscount;
                                    P_CH = 0;
                                }
                            } catch (Exception e) {
                            }

                            // P_NET_VALUE keeps the price after the item discount but before the
                            // header discount. vat2 then holds the price after both.
                            P_NET_VALUE = vat2;
                            vat2 = poGlobalDiscount;
                        }
                    }
                    if (unitOfMeasure[0].equals(mPUoM)) {
                        try {
                            mPVolume = Float.parseFloat(unitOfMeasure[3]);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // A quantity in the product's main unit is used as is. Otherwise it is scaled by the
            // ordered unit's factor over the main unit's factor. Example: factor 6 over 1 with
            // quantity 2 gives 12.
            if (posi215 != null && posi215.equals(mPUoM)) {
                piTotal = pozeQuantity;

            } else {

                piTotal = st3_new2 / mPVolume * pozeQuantity;


                // mPVolume stays 0 when the main unit is not in the unit list, and the division
                // then gives infinity or NaN. Such results count as 0.
                if (Float.isNaN(piTotal) || piTotal == Float.NEGATIVE_INFINITY || piTotal == Float.POSITIVE_INFINITY) {
                    piTotal = 0;
                }
            }

        } else {
            pozeQuantity = 0;
            piTotal = 0;
            cost2 = 0;
            normal_volume = 0;
            vat2 = 0;
            P_CH = 0;
            P_NET_VALUE = 0;
        }
        // posi[4] and posi[6] are written before the SAP branch, so they keep the unit-list values
        // even when field 221 replaces the price below.
        posi[0] = cost2;
        posi[2] = normal_volume * pozeQuantity;
        posi[3] = piTotal;
        posi[4] = vat2;
        posi[6] = P_CH;

        int reportTypeOrder = 0;

        boolean useSAP = (SysRegistryUtils.getInstance().getRegistryValue("webservice_transfer" + "_order_on_accept" + "_" + docType, 0) == 1);
        // For an order that is transferred on acceptance and already confirmed, field 221 replaces
        // the unit price. The same two per-docType discount flags are then applied again.
        if (useSAP && isOrderConfirmed) {
            sapValue:
            {
                try {
                    vat2 = Float.parseFloat(piecePosition.get(221));

                    Bpower2Logs.Companion.i(TAG, "getProductPositionValue " + "netto from sap " + vat2);

                    if (SysRegistryUtils.getInstance().getRegistryValue("doc_item_discount_use_after_accept_order" + "_" + docType, 1) == 1 && (P_DISCOUNT_AMOUNT != null)) {
                        vat2 = vat2 - ((P_DISCOUNT_AMOUNT / 100f) * vat2);
                    }
                } catch (Exception e) {
                    break sapValue;
                }

                float orderPositionPricesNoCH;
                try {
                    if (SysRegistryUtils.getInstance().getRegistryValue("doc_header_discount_use_after_accept_order" + "_" + docType, 1) == 1) {
                        orderPositionPricesNoCH = vat2 - ((ProductsList.getInstance().getCurrentRepDiscount() / 100f) * vat2);
                    } else {
                        orderPositionPricesNoCH = vat2;
                    }
                } catch (Exception e) {
                    P_NET_VALUE = vat2;
                    break sapValue;
                }

                try {
                    cost2 = (Float.parseFloat(piecePosition.get(106)) * orderPositionPricesNoCH) + orderPositionPricesNoCH;

                    posi[1] = cost2;
                    posi[5] = orderPositionPricesNoCH;
                    posi[7] = vat2;

                    // When this branch completes, posi[1], posi[5] and posi[7] stay as set here,
                    // and the quantity multiplication below is skipped.
                    reportTypeOrder = 1;
                } catch (Exception e) {
                    P_NET_VALUE = vat2;
                    vat2 = orderPositionPricesNoCH;
                }
            }
        }


        // With the numbers above and quantity 3: posi[1] is 28.044, posi[5] is 22.8 and posi[7] is
        // 24.
        if (reportTypeOrder == 0) {
            posi[1] = cost2 * pozeQuantity;
            posi[5] = vat2 * pozeQuantity;
            posi[7] = P_NET_VALUE * pozeQuantity;
        }
        return posi;
    }


    private boolean filterList() {
        // Preparation runs before the refresh so the screen shows the filtered products. Only the
        // preparation's result is returned.
        boolean ret = filterListPrepareProducts();
        filterListRefreshScreen();

        return ret;
    }

    /**
     * Rebuilds products from the four filter spinners, the selected shelf and the screen mode. It
     * returns true when form values were dropped or products found unusable, so the caller knows
     * to refresh the list.
     */
    private boolean filterListPrepareProducts() {
        boolean isNeedRefreshList = false;
        int i1 = filterOneSpinner.getSelectedItemPosition();
        int i2 = filterTwoSpinner.getSelectedItemPosition();
        int i3 = filterThreeSpinner.getSelectedItemPosition();
        int i4 = filterFourSpinner.getSelectedItemPosition();
        int shelfPos = this.shelfSelectedPos;
        // The rebuild is skipped only when all four spinners, the shelf and the three change flags
        // are unchanged. Those flags are not reset in this method. Even when the rebuild is
        // skipped, the other-form restriction, the cached positions and the brand list below still
        // run on the existing products.
        if (i1 == this.lastFilterPositions[0] && i2 == this.lastFilterPositions[1]
                && i3 == this.lastFilterPositions[2] && i4 == this.lastFilterPositions[3]
                && shelfPos == this.lastFilterShelfPosition && !this.showOnlyNotEmptyChange && !this.searchByWordChanged && !supplierIdChanged) {
            ;
        } else {
            Vector<String[]> allProd;
            if (screenMode == 3)
                allProd = ProductsList.getInstance().getProductsToAdd();
            else if (screenMode == 7) {
                if (isBarcodeOrCardCodeStockType() && !isGlobalStoreDoc) {
                    allProd = new Vector<>();
                } else {
                    // Read-only mode forces showOnlyNotEmpty on and hides its option. This changes
                    // fields that stay set after this call.
                    if (notEditable) {
                        showOnlyNotEmpty = true;
                        hideNotEmptyOption = true;
                        allProd = ProductsList.getInstance().getAvailableInStoreProducts(stockType, false, false, storeDocBatchNum);
                    } else {
                        allProd = ProductsList.getInstance().getAvailableInStoreProducts(stockType, true, false, storeDocBatchNum);
                    }
                }
            } else if (screenMode == 4)
                allProd = ProductsList.getInstance().getOrderedProducts();
            else
                allProd = ProductsList.getInstance().getProductsToShow();
            Bpower2Logs.Companion.i(TAG, "Products count:" + allProd.size());
            products = new Vector<>();
            Bpower2Logs.Companion.i(TAG, "shelfPos:" + shelfPos + " screenMode:" + screenMode);
            ShelfHelper shelfHelper = new ShelfHelper(this.shelfDataList, this.ongoingProductNameList, allProd, this.shelfSelectedPos);
            String filterByIdsFromShelf = null;

            // Shelf filtering for modes 0 and 5 has three cases. The extra shelf takes priority.
            // Position 0 in mode 5 means all available shelves. Any other mode-0 or mode-5
            // position of 0 or below applies no shelf filter.
            if (screenMode == 0 || screenMode == 5) {
                if (clickExtraWppShelf)
                    filterByIdsFromShelf = shelfHelper.getProductIdListFilteredByWppExtraWpp();
                else {
                    if ((shelfSelectedPos == 0) && (screenMode == 5))
                        filterByIdsFromShelf = shelfHelper.getProductIdListFilteredByAllAvailableShelfs();
                    else {
                        if (shelfSelectedPos > 0)
                            filterByIdsFromShelf = shelfHelper.getProductIdListFilteredByShelfId();
                    }
                }
            } else {
                if ((orderShelves != null) && (orderShelves.size() > 0))
                    filterByIdsFromShelf = prepareOrderShelfFilter(shelfPos);
            }

            Bpower2Logs.Companion.i(TAG, "filterByIdsFromShelf " + filterByIdsFromShelf);
            String filterTwoByIds = null;
            String filterThreeByIds = null;
            // This indexes filter one by its spinner position, so a position of -1 (nothing
            // selected) is not accepted here.
            String i1Value = ProductsList.getInstance().getFilterOneItems().get(i1)[0];
            // Id lists are wrapped in "|" so that contains("|" + id + "|") matches whole ids only.
            // For example, ids 12 and 3 give "|12|3|", which matches "|3|" but not "|2|". Position
            // 0 of a spinner means no filter, so filter two is built only when filter one or two
            // is set.
            if (i2 > 0)
                filterTwoByIds = "|" + ProductsList.getInstance().getFilterTwoData(i1Value).get(i2)[0] + "|";
            else if (i1 > 0) {
                Vector<String[]> filterTwo = ProductsList.getInstance().getFilterTwoData(i1Value);
                filterTwoByIds = "|";
                for (int i = 0; i < filterTwo.size(); i += 1)
                    filterTwoByIds += filterTwo.get(i)[0] + "|";
            }
            // Filter three is resolved through the GT3_T3 group table into the same "|"-delimited
            // id form.
            if (i3 > 0) {
                Cursor filterByIds = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                        .rawQuery("select GTT_ID_T3 from GT3_T3 where GTT_ID_GRUPA_T3 = ?"
                                , new String[]{ProductsList.getInstance().getFilterThreeItems().get(i3)[0]});
                filterThreeByIds = "|";
                while (filterByIds.moveToNext()) {
                    filterThreeByIds += filterByIds.getString(0) + "|";
                }
                filterByIds.close();
            }
            // Barcode or card-code stock outside a global store doc takes the voucher path. It
            // returns false straight away, so the other-form restriction, brand list and sorting
            // below are never applied to it.
            if (isBarcodeOrCardCodeStockType() && !isGlobalStoreDoc) {
                filterVoucherList(filterByIdsFromShelf, filterTwoByIds, filterThreeByIds);

                lastFilterPositions[0] = i1;
                lastFilterPositions[1] = i2;
                lastFilterPositions[2] = i3;
                lastFilterPositions[3] = i4;
                lastFilterShelfPosition = shelfSelectedPos;
                return false;
            }
            // The sort vector holds product keys in display order. Modes 4 and 7 with "choice"
            // stock queue keep the loaded list's order. Mode 1 keys on id plus the batch in column
            // 8, so product "15" with batch "B2" becomes "15-B2".
            Vector<String> sort = ProductsList.getInstance().getSortOrders().get(ProductsList.getInstance().getSortFourItems().get(i4)[0]);
            // sort by the order of the loaded product list instead of the selected sort order
            if (screenMode == 4 ||
                    (screenMode == 7 && SysRegistryUtils.getInstance().getStringRegistryValue("stock_queue_type", "").equals("choice"))) {
                sort = new Vector<>();
                for (int i = 0; i < allProd.size(); i += 1) {
                    sort.add(allProd.get(i)[0]);
                }
            } else if (screenMode == 1) {
                sort = new Vector<>();
                for (int i = 0; i < allProd.size(); i += 1) {
                    sort.add(allProd.get(i)[0] + "-" + allProd.get(i)[8]);
                }
            }
            // With input-sequence restore on, the list follows the keys of visibleScreenFormValues
            // instead of the sort vector. Each form-value row is resolved on its own, and field
            // 104 holds a batch id that extends the key to "id-batch".
            if (screenMode == 4 && showOnlyNotEmpty && SysRegistryUtils.getInstance().getRegistryValue("doc_item_restore_user_input_sequence", 0) == 1) {
                Iterator<String> iterator = visibleScreenFormValues.keySet().iterator();
                while (iterator.hasNext()) {
                    String prodId = iterator.next();
                    for (Hashtable<Integer, String> prodData : visibleScreenFormValues.get(prodId)) {
                        String batchId = prodData.get(104);
                        String productKey = prodId;
                        if (batchId != null) {
                            productKey = prodId + "-" + batchId;
                        }
                        String productToIndex = ProductsList.getInstance().getProductIdToIndex().get(String.valueOf(productKey));
                        // A product missing from the loaded list is read from the database only
                        // when the order is confirmed or read-only. Otherwise its form values are
                        // dropped through the iterator, which allows removal while looping.
                        if (productToIndex == null) {
                            if (isOrderConfirmed || notEditable) {
                                Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                                        .rawQuery("select TO3_ID, TO3_NAZWA, TO3_OPIS, TO3_ID_JEDN_DOMYSL, J.JED_NAZWA, " +
                                                "TO3_ID_TO2, TO3_ID_JEDN_PODST, T3D_TXT, TO3_EXID, TO3_ZAMAWIALNY " +
                                                "from TOWAR3 TO3 left join JEDNOSTKA J on TO3.TO3_ID_JEDN_DOMYSL = J.JED_ID " +
                                                "left join TOWAR2 on TO3.TO3_ID_TO2 = TOWAR2.TO2_ID " +
                                                "left join TOWAR3_DANE on (TO3_ID = T3D_ID_TOW3 and T3D_NR_UIO = 102) " +
                                                "where TO3_ID = ? " +
                                                "order by TO2_SORT asc, TO2_ID asc, TO3_SORT asc, TO3_ID asc",
                                                new String[]{prodId});
                                if (cursor.moveToFirst()) {
                                    // Columns 8 and 9 are set to "0", and columns 11 and 12 are
                                    // left empty. Leading zeros of the external id are stripped
                                    // but a lone zero is kept: "000120" becomes "120" and "000"
                                    // stays "0".
                                    this.products.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                                            cursor.getString(5), cursor.getString(6), cursor.getString(7), "0", "0", cursor.getString(8).replaceFirst("^0+(?!$)", ""), "", "" });
                                    ProductsList.getInstance().addProdustUom(prodId);
                                }
                                cursor.close();
                            } else {
                                iterator.remove();
                                isNeedRefreshList = true;
                                // The key is gone with all its rows, so its other rows are not read.
                                break;
                            }
                        } else {
                            int prodInd = Integer.parseInt(productToIndex);
                            Bpower2Logs.Companion.i(TAG, "prod index test " + prodInd);
                            boolean addProduct = true;
                            if (filterByIdsFromShelf != null && !filterByIdsFromShelf.contains("|" + prodId + "|"))
                                addProduct = false;
                            if (addProduct && filterTwoByIds != null) {
                                if (!filterTwoByIds.contains("|" + allProd.get(prodInd)[5] + "|"))
                                    addProduct = false;
                            }
                            if (addProduct && filterThreeByIds != null) {
                                if (!filterThreeByIds.contains("|" + prodId + "|"))
                                    addProduct = false;
                            }
                            if (addProduct && showOnlyNotEmpty) {
                                if (visibleScreenFormValues.get(prodId) == null)
                                    addProduct = false;
                            }
                            if (addProduct && ProductsList.getInstance().getSearchResultProductsIds() != null) {
                                if (!ProductsList.getInstance().getSearchResultProductsIds().contains(allProd.get(prodInd)[0]))
                                    addProduct = false;
                            }
                            // A product is kept only if its current unit (column 3) is one of its
                            // allowed units. With no units and an unconfirmed order, its form
                            // values are dropped and a refresh is requested.
                            if (addProduct && hasUomFieldNum) {
                                Vector<String[]> prodUOM = ProductsList.getInstance().getProductUOM(prodId, false);
                                if (prodUOM == null && isOrderConfirmed)
                                    prodUOM = ProductsList.getInstance().getProductUOM(prodId, true);
                                if (prodUOM != null) {
                                    addProduct = false;
                                    for (int x = 0; x < prodUOM.size(); x += 1)
                                        if (prodUOM.get(x)[0].equals(allProd.get(prodInd)[3])) {
                                            addProduct = true;
                                            break;
                                        }
                                } else if (!isOrderConfirmed) {
                                    addProduct = false;
                                    iterator.remove();
                                    isNeedRefreshList = true;
                                    break;
                                } else {
                                    addProduct = false;
                                }
                            }
                            if (addProduct)
                                products.add(allProd.get(prodInd));
                        }
                    }
                }
            } else {
                // The refresh flag starts from the inactive-product cleanup. The unit check below
                // can still set it to true.
                isNeedRefreshList = this.deleteInactiveProducts(false);

                for (int y = 0; y < sort.size(); y += 1) {
                    String productKey = sort.get(y);
                    String productToIndex = null;
                    // Mode 3 lists products to add, so it indexes through the add-product map.
                    if (this.screenMode == 3) {
                        productToIndex = ProductsList.getInstance().getAddProductIdToIndex().get(String.valueOf(productKey));
                    } else {
                        productToIndex = ProductsList.getInstance().getProductIdToIndex().get(String.valueOf(productKey));
                    }
                    if (productToIndex != null) {
                        int prodInd = Integer.parseInt(productToIndex);
                        // The stored index may point outside allProd, and such entries are skipped
                        // rather than read.
                        if (prodInd < 0 || prodInd >= allProd.size())
                            continue;
                        // The id is reduced to its plain form for the filters, and the batch part
                        // is kept separately for getProductData.
                        String prodId = ProdInfoParser.cleanProductIdToProdinfoForm(allProd.get(prodInd)[0]);
                        String batchNum = ProdInfoParser.getBatchIdFromProdId(allProd.get(prodInd)[0]);
                        boolean addProduct = true;
                        if (filterByIdsFromShelf != null && !filterByIdsFromShelf.contains("|" + prodId + "|"))
                            addProduct = false;
                        if (addProduct && filterTwoByIds != null) {
                            if (!filterTwoByIds.contains("|" + allProd.get(prodInd)[5] + "|"))
                                addProduct = false;
                        }
                        if (addProduct && filterThreeByIds != null) {
                            if (!filterThreeByIds.contains("|" + prodId + "|"))
                                addProduct = false;
                        }
                        if (addProduct && showOnlyNotEmpty) {
                            if (screenMode == 7 && notEditable && getProductData(prodId, batchNum) == null) {
                                addProduct = false;
                            } else if (screenMode == 0 || screenMode == 5) {
                                // products available during the last visit stay listed, others only when they have a value
                                if (productsAvailableDuringLastVisit == null || !productsAvailableDuringLastVisit.contains(prodId)) {
                                    if (visibleScreenFormValues.get(prodId) != null) {
                                        addProduct = false;
                                        Hashtable<Integer, String> ht = visibleScreenFormValues.get(prodId).get(0);
                                        for (SimpleFormItem item: formItems) {
                                            if (item.getFieldNum() != 3 && item.getFieldNum() != UOM_FIELD_NUM) {
                                                String value = ht.get(item.getFieldNum());
                                                if (value != null && value.length() > 0) {
                                                    if (item.getType() == 3 || item.getType() == 1) {
                                                        if (!value.equals("0"))
                                                            addProduct = true;
                                                    } else
                                                        addProduct = true;
                                                }
                                            }
                                        }
                                    } else {
                                        addProduct = false;
                                    }
                                }
                            } else {
                                if (visibleScreenFormValues.get(prodId) == null) {
                                    addProduct = false;
                                }
                            }
                        }

                        if (addProduct && ProductsList.getInstance().getSearchResultProductsIds() != null) {
                            if (!ProductsList.getInstance().getSearchResultProductsIds().contains(allProd.get(prodInd)[0]))
                                addProduct = false;
                        }
                        if (addProduct && hasUomFieldNum) {
                            Vector<String[]> prodUOM = ProductsList.getInstance().getProductUOM(prodId, false);
                            if (prodUOM != null) {
                                int i = 0;
                                addProduct = false;
                                while (i < prodUOM.size()) {
                                    if (prodUOM.get(i)[0].equals(allProd.get(prodInd)[3])) {
                                        addProduct = true;
                                        break;
                                    } else {
                                        i += 1;
                                    }
                                }
                                // When the current unit is not allowed, the row falls back to the
                                // unit in column 6. Columns 3 and 4 are overwritten in place on
                                // the row taken from allProd, so later reads of that row see the
                                // new unit id and name.
                                if (!addProduct) {
                                    for (int x = 0; x < prodUOM.size(); x += 1)
                                        if (prodUOM.get(x)[0].equals(allProd.get(prodInd)[6])) {
                                            allProd.get(prodInd)[3] = allProd.get(prodInd)[6];
                                            allProd.get(prodInd)[4] = prodUOM.get(x)[1];
                                            addProduct = true;
                                            break;
                                        }
                                }
                            } else {
                                // Unlike the restore branch, this branch requests a refresh
                                // without removing the product's form values.
                                if (!isOrderConfirmed) {
                                    addProduct = false;
                                    isNeedRefreshList = true;
                                } else {
                                    addProduct = false;
                                }
                            }
                        }
                        if (addProduct)
                            products.add(allProd.get(prodInd));
                    }
                }
            }
        }
        // The restriction by another form's results is applied after every call, whether or not
        // the list was rebuilt.
        if (isRequiredFilteredProductListByOtherForm()) {
            products = getFilteredProductList(products);
        }

        lastFilterPositions[0] = i1;
        lastFilterPositions[1] = i2;
        lastFilterPositions[2] = i3;
        lastFilterPositions[3] = i4;
        lastFilterShelfPosition = shelfPos;
        // Brands are derived from the filtered products. A package label with id "0" is put first
        // only when bundles are shown on top and the first product's column 12 is "2".
        if (screenMode == 4 ||
                screenMode == 6) {
            brandsSpinnerValues = new Vector<>(ProductsList.getInstance().getProductsBrandsFromProducts(products));
            // If package provided on top of the list
            if((SysRegistryUtils.getInstance().getRegistryValue(
                    "sales_doc_show_product_bundles_on_top", 0) == 1) && (products.size() > 0) && (products.get(0)[12] !=null)) {
                if(products.get(0)[12].equals("2")){
                    brandsSpinnerValues.add(0, new String[]{"0",getString(R.string.package_label)});
                }
            }
        }
        // Package filtering and the name/batch sort run after the brand list is built.
        if(screenMode == 4)
            filterPackageProducts();
        else if (screenMode == 7)
            sortProductsByNameAndBatchNumber();
        Bpower2Logs.Companion.i(TAG, "Products end count:" + products.size());
        return isNeedRefreshList;
    }

    /**
     * All four registry entries must be set for the form, and the flag must be 1. For formId 12
     * the keys start with "form_monitoring_rows_restriction_uinid12".
     */
    private boolean isRequiredFilteredProductListByOtherForm()
    {
        boolean isRequiredFilteredByOtherForm = false;
        SysRegistryUtils sysRG = SysRegistryUtils.getInstance();
        int inputEnabled = sysRG.getRegistryValue("form_monitoring_rows_restriction_uinid" + formId, 0);
        boolean uinIdEmpty = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_uinid", "").isEmpty();
        boolean fieldNoEmpty = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_field_no", "").isEmpty();
        boolean fieldValueEmpty = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_field_values", "").isEmpty();
        if (inputEnabled == 1 && !uinIdEmpty && !fieldNoEmpty && !fieldValueEmpty) {
            isRequiredFilteredByOtherForm = true;
        }
        return isRequiredFilteredByOtherForm;
    }

    /**
     * An empty id list leaves the input unchanged instead of emptying the product list.
     */
    private Vector<String[]> getFilteredProductList(Vector<String[]> inputProductList)
    {
        Vector<String[]> filteredProductList = null;
        List<String> availableProductIdList = getAvailableProductIdList();
        if (!availableProductIdList.isEmpty()) {
            filteredProductList = new Vector<>();
            for (String[] product: inputProductList) {
                if (availableProductIdList.contains(product[0])) {
                    filteredProductList.add(product);
                }
            }
        } else {
            filteredProductList = inputProductList;
        }
        return filteredProductList;
    }

    /**
     * Collects the product ids recorded for this visit in the configured other form's result. Only
     * the first result row is used. The list is empty when the visit has no such result.
     */
    private List<String> getAvailableProductIdList()
    {
        List<String> productIdList = new ArrayList<>();
        SysRegistryUtils sysRG = SysRegistryUtils.getInstance();
        String uinId = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_uinid", "");
        String fieldNo = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_field_no", "");
        String fieldValuesStr = sysRG.getStringRegistryValue("form_monitoring_rows_restriction_uinid" + formId + "_field_values", "");
        String umwId = "";
        Cursor cur = null;
        cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("SELECT UMW_ID FROM UI_MERCH_WYNIK WHERE UMW_ID_WIZYTA = ? AND UMW_ID_UIN = ?"
                        , new String[]{String.valueOf(visitId), uinId});
        if (cur.moveToFirst()) {
            umwId = cur.getString(cur.getColumnIndex("UMW_ID"));
            // The registry value is a comma-separated list; each value is bound on its own.
            String[] fieldValues = fieldValuesStr.split(",");
            List<String> itemArgs = new ArrayList<>(Arrays.asList(umwId, fieldNo));
            itemArgs.addAll(Arrays.asList(fieldValues));
            Cursor itemCur = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery("SELECT UMP_ID_TOW3 FROM UI_MERCH_WYNIK_POZ WHERE UMP_ID_WYNIK = ? AND UMP_FIELD_NUM = ? AND UMP_INT NOT IN ("
                            + Arrays.stream(fieldValues).map(value -> "?").collect(Collectors.joining(",")) + ")"
                            , itemArgs.toArray(new String[0]));
            while (itemCur.moveToNext()) {
                productIdList.add(itemCur.getString(itemCur.getColumnIndex("UMP_ID_TOW3")));
            }
            itemCur.close();
        }
        cur.close();
        return productIdList;
    }

    /**
     * Reconciles saved form values with the current product list and returns true when any entry
     * was dropped; the flag passed in is kept when nothing is removed here. Entries go through the
     * iterator's remove(), since removing through the map while iterating it would throw
     * ConcurrentModificationException.
     */
    private boolean deleteInactiveProducts(boolean removed) {
        if (visibleScreenFormValues != null) {
            Iterator<String> it = visibleScreenFormValues.keySet().iterator();
            while (it.hasNext()) {
                String productIdBatch = it.next();
                String productId = productIdBatch;
                // Only the first row of each product's value list is read; an empty vector here
                // throws instead of being skipped.
                Hashtable<Integer, String> productData = visibleScreenFormValues.get(productId).get(0);
                if (productData != null) {
                    String batchId = productData.get(104);
                    Bpower2Logs.Companion.i(TAG, "batch ID test " + batchId);
                    // In modes other than 0 and 5 the product list indexes batched rows as
                    // "id-batch" (field 104), e.g. "123-45", so the lookup key must be built the
                    // same way.
                    if (screenMode != 0 && screenMode != 5 && batchId != null && batchId.length() > 0) {
                        productId = productId + "-" + batchId;
                    }
                    if (ProductsList.getInstance().getProductIdToIndex().get(String.valueOf(productId)) == null) {
                        // In a confirmed or read-only order, a product missing from the list is
                        // restored from the database by its plain id, so that saved lines stay
                        // visible. In an editable order its values are discarded instead.
                        if (isOrderConfirmed || notEditable) {
                            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select TO3_ID, TO3_NAZWA"
                                    + ", TO3_OPIS, TO3_ID_JEDN_DOMYSL, J.JED_NAZWA, TO3_ID_TO2, TO3_ID_JEDN_PODST, T3D_TXT, TO3_EXID"
                                    + ", TO3_ZAMAWIALNY"
                                    + " from TOWAR3 TO3"
                                    + " left join JEDNOSTKA J on TO3.TO3_ID_JEDN_DOMYSL = J.JED_ID"
                                    + " left join TOWAR2 on TO3.TO3_ID_TO2 = TOWAR2.TO2_ID"
                                    + " left join TOWAR3_DANE on (TO3_ID = T3D_ID_TOW3 and T3D_NR_UIO = 102)"
                                    + " where TO3_ID = ?"
                                    + " order by TO2_SORT asc, TO2_ID asc, TO3_SORT asc, TO3_ID asc",
                                    new String[]{productIdBatch});
                            if (c.moveToFirst()) {
                                // The row follows the products column layout: 0-7 come from the
                                // cursor, 8 and 9 default to "0", 10 is TO3_EXID without leading
                                // zeros, and 11 and 12 are blank, so the row is never treated as a
                                // package.
                                products.add(new String[]{
                                        c.getString(0),
                                        c.getString(1),
                                        c.getString(2),
                                        c.getString(3),
                                        c.getString(4),
                                        c.getString(5),
                                        c.getString(6),
                                        c.getString(7),
                                        "0",
                                        "0",
                                        c.getString(8).replaceFirst("^0+(?!$)", ""),
                                        "",
                                        ""
                                });
                                ProductsList.getInstance().addProdustUom(productIdBatch);
                            }

                            c.close();
                        } else {
                            it.remove();
                            removed = true;
                        }
                    }
                } else {
                    // A product without a first value row is dropped without setting the returned
                    // flag.
                    it.remove();
                }
            }
        }
        return removed;
    }

    /**
     * Builds a pipe-delimited id list so that callers can match whole ids with indexOf("|" + id +
     * "|"). For example, ids 12 and 34 give "|12|34|", which does not match id 1. Shelf id "0"
     * returns null, meaning no shelf filter; a shelf with no products gives "|", which matches
     * nothing.
     */
    private String prepareOrderShelfFilter(int position) {
        ProductsShelf shelf = orderShelves.get(position);
        String result = "|";
        if (shelf.getId().equals("0")) {
            return null;
        } else {
            for (int i = 0; i < shelf.getShelfProductsList().size(); i++) {
                result += shelf.getShelfProductsList().get(i) + "|";
            }
        }
        return result;
    }

    /**
     * Rebuilds products from the previous vector, keeping only rows that pass every filter. A null
     * filter string disables that filter.
     */
    private void filterVoucherList(String filterProdsMatch, String filterBrandMatch, String filterOrderShelfProducts) {
        addProductDataForVouchers();
        Vector<String[]> filteredProducts = products;
        products = new Vector<>();

        for (String[] currProduct : filteredProducts) {
            String productID = currProduct[0];
            boolean add;
            String productID8digitCode = currProduct[8];
            add = filterProdsMatch == null || (filterProdsMatch.indexOf("|" + productID + "|") >= 0);

            // Column 5 holds the brand id.
            add = add && (filterBrandMatch == null || (filterBrandMatch.indexOf("|" + currProduct[5] + "|") >= 0));

            add = add && (filterOrderShelfProducts == null || (filterOrderShelfProducts.indexOf("|" + productID + "|") >= 0));

            // Show only not empty rows.
            if (add && showOnlyNotEmpty) {
                // Checks run in order. Mode 7 read-only rows need product data. Other modes except
                // 0 and 5 need any saved values. Modes 0 and 5 always keep products seen during
                // the last visit, and otherwise need a collective field value other than "0".
                if (screenMode == 7 && notEditable && getProductData(productID, productID8digitCode) == null) {
                    // no data for this product in a non-editable order
                    add = false;
                } else if (screenMode != 5 && screenMode != 0) {
                    add = visibleScreenFormValues.get(productID) != null;
                } else if (productsAvailableDuringLastVisit == null || !productsAvailableDuringLastVisit.contains(productID)) {
                    Vector<Hashtable<Integer, String>> prodFormValues = visibleScreenFormValues.get(productID);
                    add = prodFormValues != null;
                    if (add) {
                        // A field number of 0 means none is configured, so field 101 is checked
                        // instead.
                        int fieldNUmtoCheck = collectiveListingFieldNum == 0 ? 101 : collectiveListingFieldNum;
                        String collFormValue = prodFormValues.get(0).get(fieldNUmtoCheck);
                        add = collFormValue != null && !collFormValue.equals("0");
                    }
                }
            }

            if (add && ProductsList.getInstance().getSearchResultProductsIds() != null) {
                add = ProductsList.getInstance().getSearchResultProductsIds().contains(currProduct[0]);

            }

            if (add && hasUomFieldNum) {
                Vector<String[]> productUOMs = ProductsList.getInstance().getProductUOM(productID, false);
                boolean uomContain = false;
                if (productUOMs != null) {
                    for (int i = 0; i < productUOMs.size(); i++) {
                        String baseUom = productUOMs.get(i)[0];
                        // The row is kept only if the product offers its default unit (column 3).
                        // Failing that, the base unit (column 6) is used; if neither is offered,
                        // or there is no unit list, the row is dropped.
                        if (baseUom.equals(currProduct[3])) {
                            uomContain = true;
                            break;
                        }
                    }
                    if (!uomContain) {
                        for (int i = 0; i < productUOMs.size(); i++) {
                            String baseUom = productUOMs.get(i)[0];
                            if (baseUom.equals(currProduct[6])) {
                                uomContain = true;
                                // fall back to the base unit
                                currProduct[3] = currProduct[6];
                                currProduct[4] = productUOMs.get(i)[1];

                                break;
                            }
                        }
                    }
                }
                add = uomContain;
            }

            if (add) {
                products.add(currProduct);
            }
        }
    }

    private void filterListRefreshScreen() {
        if (isAdded()) {
            if (screenMode == 4 || screenMode == 6) {
                List<ColorSpinnerRow> spinnerItems = new ArrayList<>();

                // Spinner positions hold shelves first, when listing is active, and brands after
                // them, so a stored shelf position maps directly to a spinner position.
                if (SysRegistryUtils.getInstance().getRegistryValue("sales_doc_product_listing_is_active", 0) == 1) {
                    for (ProductsShelf sItem : orderShelves) {
                        int color = Color.BLACK;
                        try {
                            // Shelf colors are hex without "#". An invalid value falls back to
                            // black.
                            color = Color.parseColor("#" + sItem.getColor());
                        } catch (Exception e) {
                            // keep the default color
                        }
                        String itemName = sItem.getName();
                        // Shelf "0" is shown by its bare name; every other shelf gets the shelf
                        // label prefix.
                        if (!sItem.getId().equals("0"))
                            itemName = getString(R.string.order_shelf_spinner_label) + ": " + itemName;
                        spinnerItems.add(new ColorSpinnerRow(itemName, color));
                    }
                }

                // The flag is raised before the adapter and selection are replaced, so the
                // selection callback fired by that change can be told apart from a user choice.
                ignoreOnItemSelected = true;

                for (int i = 0; i < brandsSpinnerValues.size(); i++) {
                    spinnerItems.add(new ColorSpinnerRow(brandsSpinnerValues.get(i)[1], Color.BLACK));
                }

                SpinnerColorAdapter adapter = new SpinnerColorAdapter(mActivity, spinnerItems);
                brandsSpinner.setAdapter(adapter);

                if (SysRegistryUtils.getInstance().getRegistryValue("sales_doc_product_listing_is_active", 0) == 1 && shelfSelectedPos > -1) {
                    brandsSpinner.setSelection(shelfSelectedPos, false);
                } else {
                    // select first product's brand in spinner
                    for (int i = 0; i < products.size(); i++) {
                        // Packages (type "2") are skipped, so the spinner follows the brand of the
                        // first ordinary product.
                        String t3Type = products.get(i)[12];
                        if (t3Type == null || !t3Type.equals("2")) {
                            moveBrandSpinnerToProductsBrand(products.get(i)[5]);
                            break;
                        }
                    }
                }
            }
            if (products.size() > 0) {
                setCurrentProductInfo(products.get(0)[0]);
                if (screenMode == 4) {
                    if (brandsSpinner != null) {
                        brandsSpinner.setEnabled(true);
                    }
                }
            } else {
                setCurrentProductInfo("");
                if (screenMode == 4) {
                    if (brandsSpinner != null) {
                        // With no products, the spinner stays enabled while shelves exist, so
                        // another shelf can still be picked.
                        if (orderShelves == null || orderShelves.size() == 0)
                            brandsSpinner.setEnabled(false);
                    }
                }
            }

            // Both adapters get the same vector, so the fixed column and the main grid list the
            // same rows.
            mainRecyclerAdapter.setData(products);
            fixedColumnAdapter.setData(products);
            mainRecyclerAdapter.notifyDataSetChanged();
            fixedColumnAdapter.notifyDataSetChanged();

            if (ProductsList.getInstance().getSearchResultProductsIds() != null) {
                String message;
                if (mainRecyclerAdapter.getItemCount() == 0) {
                    message = getString(R.string.products_search_no_results_message);
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                } else if (mainRecyclerAdapter.getItemCount() < searchResultsLimit) {
                    message = getString(R.string.products_search_all_message).replace("X", String.valueOf(mainRecyclerAdapter.getItemCount()));
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                } else {
                    message = getString(R.string.products_search_part_message).replace("X", String.valueOf(searchResultsLimit));
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Shows the name of the given product in the info panel; uses column 1 of the shown products
     * when prod_list_use_product_desc is set, column 2 otherwise.
     */
    private void setCurrentProductInfo(String productID) {
        String productName = "";
        try {
            if (productID != null && !productID.equals("")) {
                // The index map stores indexes as strings. An unknown id makes parseInt fail, and
                // the catch below leaves the info text empty.
                int productIndex = Integer.parseInt(ProductsList.getInstance().getProductIdToIndex().get(productID));
                if (SysRegistryUtils.getInstance().getRegistryValue("prod_list_use_product_desc", 0) == 1)
                    productName = ProductsList.getInstance().getProductsToShow().get(productIndex)[1];
                else
                    productName = ProductsList.getInstance().getProductsToShow().get(productIndex)[2];
            }
        } catch (Exception e) {
            // leave the info empty
        }
        productInfoTextView.setText(productName);
    }

    /**
     * Row columns read here: 0 id, 1 name, 3 unit, 8 code, 9 external batch, 10 comment, 12 type
     * ("2" is a package).
     */
    private void showFormDialog(int position) {
        String productID = products.get(position)[0];
        String productName = products.get(position)[1];
        String productUoM = products.get(position)[3];
        String productID8digitCode = products.get(position)[8];
        String ext_batch = products.get(position)[9];
        String orderComment2 = products.get(position)[10];
        String productType = products.get(position)[12];
        final Dialog dialog = new Dialog(mActivity);
        dialog.setContentView(R.layout.monitoring_dialog_form);
        dialog.setTitle(productName);

        Hashtable<Integer, String> productData = getProductData(productID, productID8digitCode);
        /*
         * set width
         */
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(layoutParams);
        LinearLayout mainLayout = (LinearLayout) dialog.findViewById(R.id.monitoringDialogFormMainLayout);

        Bpower2Logs.Companion.i(TAG, "showFormDialog for productID:" + productID);
        for (int i = 0; i < formItems.size(); i++) {
            if (formItems.get(i).isVisible()) {
                TextView fieldLabelTextView = new TextView(mActivity);
                fieldLabelTextView.setText(formItems.get(i).getLabel());
                fieldLabelTextView.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
                mainLayout.addView(fieldLabelTextView);

                SimpleFormItem item = formItems.get(i);
                // Form items are shared between dialogs and the header, so each one's old view is
                // cleared before it is rebuilt.
                item.cleanView();

                if (item.getFieldNum() == UOM_FIELD_NUM) {
                    item.setSloValues(ProductsList.getInstance().getProductUOM(productID));
                    item.setSimpleFormItemListener(new FormDialogOnItemChangegListener(dialog));
                }

                // A saved value wins, except that field 3 always shows the product name. Without a
                // saved value, defaults are taken from the row or the lookup tables below.
                if (productData != null && productData.get(item.getFieldNum()) != null) {
                    item.setValue(productData.get(item.getFieldNum()));
                    if (item.getFieldNum() == 3)
                        item.setValue(productName);
                } else {
                    if (item.getFieldNum() == 3) {
                        item.setValue(productName);
                    } else if (!(item.getFieldNum() == 102 && !item.isEditable())) {
                        item.setValue("");
                    }
                    if (item.getFieldNum() == UOM_FIELD_NUM) {
                        item.setValue(productUoM);
                    } else if (item.getFieldNum() == 105) {
                        item.setValue(sourceStorageValue);
                    } else if (item.getFieldNum() == UOM_PRICE_FIELD_NUM) {
                        Vector<String[]> productUOMs = ProductsList.getInstance().getProductUOM(productID);
                        for (int f = 0; f < productUOMs.size(); f++) {
                            String baseUom = productUOMs.get(f)[0];
                            if (baseUom.equals(productUoM)) {
                                item.setValue(productUOMs.get(f)[2]);

                                break;
                            }
                        }
                    } else if (item.getFieldNum() == 106 && useExtendedVat) {
                        item.setValue(String.valueOf(ProductsList.getInstance().getVatForProduct(ProdInfoParser.cleanProductIdToProdinfoForm(productID), String.valueOf(customerId))));
                    } else if (item.getFieldNum() == 98) {
                        // Stock fields 98, 91 and 92 show "0" for products missing from a loaded
                        // table. If the table itself is null, the field stays blank.
                        if (defaultStorageQuantitiesInUoms != null) {
                            if (defaultStorageQuantitiesInUoms.get(productID) != null)
                                item.setValue(defaultStorageQuantitiesInUoms.get(productID));
                            else
                                item.setValue("0");
                        }
                    } else if (item.getFieldNum() == 91) {
                        if (mainStorageQuantity != null) {
                            if (mainStorageQuantity.get(productID) != null)
                                item.setValue(mainStorageQuantity.get(productID));
                            else
                                item.setValue("0");
                        }
                    } else if (item.getFieldNum() == 92) {
                        if (mainAvailableQuantity != null) {
                            if (mainAvailableQuantity.get(productID) != null)
                                item.setValue(mainAvailableQuantity.get(productID));
                            else
                                item.setValue("0");
                        }

                    } else if (item.getFieldNum() == 104) {
                        item.setValue(productID8digitCode);
                    } else if (item.getFieldNum() == 100104) {
                        item.setValue(ext_batch);
                    } else if (item.getFieldNum() == 6) {
                        item.setValue(orderComment2);
                    }
                }
                if (formItems.get(i).getFieldNumComment().equals("VOUCHER_PURPOSE")) {
                    Vector<String[]> filteredSloValues = getFilteredSloValues(item.getSloValues());
                    // An empty filtered list would leave no choices, so the full list is kept in
                    // that case.
                    if (!filteredSloValues.isEmpty()) {
                        item.setSloValues(filteredSloValues);
                    }
                }
                View v = item.buildView(mActivity);
                if (v != null)
                    mainLayout.addView(v);

                if (!item.isEditable() && hideNoEditable) {
                    fieldLabelTextView.setVisibility(View.GONE);
                    v.setVisibility(View.GONE);
                }
            }

        }

        // products inside package
        if (productType != null && productType.equals("2")) {
            LinearLayout packageLayout = (LinearLayout) dialog.findViewById(R.id.package_products_layout);

            List<String> items = loadPackageProducts(productID);

            String packageLabel = getString(R.string.products_in_package_label);
            TextView tw = new TextView(mActivity);
            tw.setText(packageLabel);
            packageLayout.addView(tw);

            for (String i : items) {
                TextView tv = new TextView(mActivity);
                tv.setText(i);
                tv.setTextSize(18);
                packageLayout.addView(tv);
            }
        }

        // ok/cancel click listeners
        Button ok = (Button) dialog.findViewById(R.id.monitoringDialogFormSaveButton);
        // With a target field, saved values are keyed as "id-code" rather than by id alone.
        ok.setTag(R.string.tag_product_id, hasTargetField ? (productID + "-" + productID8digitCode) : productID);

        Button cancel = (Button) dialog.findViewById(R.id.monitoringDialogFormCancelButton);

        FormDlgOnClickListener listener = new FormDlgOnClickListener(dialog, ok, cancel);
        ok.setOnClickListener(listener);
        cancel.setOnClickListener(listener);
        // The dialog is not cancellable, so it closes only through the save or cancel buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    private List<String> loadPackageProducts(String productId) {
        List<String> result = new ArrayList<>();

        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query("REF2_TOWAR3 join TOWAR3 on TO3_ID = R2T3_ID_TOW32", new String[]{"TO3_NAZWA", "R2T3_ILOSC"}, "R2T3_ID_TOW31 = ?", new String[]{productId}, null, null, null);
        while (c.moveToNext()) {
            // Lists each component as "name (quantity)", showing 0 when the quantity is null, e.g.
            // "Cap (3)".
            result.add(c.getString(0) + " (" + (c.getString(1) != null ? c.getString(1) : "0") + ")");
        }
        c.close();
        return result;
    }

    /**
     * Creates table header out of formItems.
     */
    private void makeTableHeader() {
        // Header cells are added in this order: delete (mode 2), visible form fields, last visit,
        // CNN, WPP and PW prices, then text fields 01-03. Views are removed first so that repeated
        // calls do not duplicate them.
        headerLayout.setVisibility(View.VISIBLE);
        headerLayout.removeAllViews();
        fixedCellHeader.removeAllViews();

        if (columnsWidth == null) {
            initColumnsWidth();
        }

        setRecyclerWidth();

        if (screenMode == 2)
            addCellHeader(getContext().getString(R.string.button_delete_label));

        ViewGroup.LayoutParams layoutParams;
        // Column 0 is the fixed column; the same width is used for its list and its header cell.
        fixedColumnList.getLayoutParams().width = columnsWidth.get(0);
        // no fixed cell header in screen mode 3
        if (screenMode != 3) {
            TextView headerCell = makeTableHeaderField(0);
            headerCell.setText(formItems.get(0).getLabel());
            fixedCellHeader.addView(headerCell);
            layoutParams = fixedCellHeader.getLayoutParams();
            layoutParams.width = columnsWidth.get(0);

            for (int i = 1; i < formItems.size(); i++) {
                if (detailedFieldNum != 0 && detailedFieldNum == formItems.get(i).getFieldNum()) {
                    if (!(screenMode == 5 || screenMode == 0)) {
                        // This permanently marks the shared item invisible, so the same field is
                        // also left out of the form dialog.
                        formItems.get(i).setVisible(false);
                    }
                }
                if (formItems.get(i).isVisible()) {
                    TextView tt = makeTableHeaderField(i);
                    tt.setText(formItems.get(i).getLabel());
                    headerLayout.addView(tt);
                }
            }
        }

        Context context = getContext();
        // A detached fragment stops here, before the optional headers are added.
        if (context == null) return;
        if (showLastVisitData) {
            addCellHeader(context.getString(R.string.label_customer_last_visit_header));
        }
        if (showPriceCNN) {
            addCellHeader(context.getString(R.string.cnn_price_label));
        }
        if (showPriceWPP) {
            addCellHeader(context.getString(R.string.wpp_price_label));
        }
        if (showPricePW) {
            addCellHeader(context.getString(R.string.pw_price_label));
        }
        initTextFieldColumn();
    }

    private void initTextFieldColumn() {
        if (showField01Column) {
            // Each text column's header comes from the form item that matches the configured
            // field.
            addCellHeader(lastVisitTextColumnHelper.getCellHeader(formItems, field01));
        }
        if (showField02Column) {
            addCellHeader(lastVisitTextColumnHelper.getCellHeader(formItems, field02));
        }
        if (showField03Column) {
            addCellHeader(lastVisitTextColumnHelper.getCellHeader(formItems, field03));
        }
    }

    /**
     * This stores its width in the fragment-wide lastVisitCellWidth, so resizing one last-visit
     * header changes the width used for every later last-visit cell and every non-mode-3 selection
     * checkbox.
     */
    private class LastVisistResizeListener extends ResizeCellListener {

		public LastVisistResizeListener(TextView cell) {
			super(cell);
		}

		@Override
		protected void setWidth(int width) {
			lastVisitCellWidth = width;
		}

		@Override
		protected int getWidth() {
			return lastVisitCellWidth;
		}

	}

    /**
     * This toggles the row's selection checkbox and its selectedProducts entry together. In mode 2
     * the key is "productId-formUniqueId", the same key addCheckBoxToRow reads the checked state
     * from.
     */
    private class OnItemClickDeleteListener implements View.OnClickListener {
		private CheckBox checkbox;
		private String fullId;

		public OnItemClickDeleteListener(CheckBox checkbox, String fullId) {
			this.checkbox = checkbox;
			this.fullId = fullId;
		}

		@Override
		public void onClick(View v) {
			if (selectedProducts.get(fullId) != null) {
				// setChecked fires this fragment's onCheckedChanged, because addCheckBoxToRow
				// registers it as the listener.
				checkbox.setChecked(false);
				selectedProducts.remove(fullId);
			} else {
				checkbox.setChecked(true);
				selectedProducts.put(fullId, true);
			}

		}
	}

	/**
	 * Only modes 5 and 0 get a gesture detector, and only when some form item has type 4 or 15. A
	 * new detector is created for each matching item, and the last one stays on both lists.
	 */
	private void checkisMonitoringWithTextFiled() {
		if (screenMode == 5 || screenMode == 0) {
			for (SimpleFormItem item : formItems) {
				if (item.getType() == 4 || item.getType() == 15) {
					// Both synced lists share one fling-aware gesture detector
					GestureDetectorCompat detector = new GestureDetectorCompat(mActivity,
							new FlingDetector(mActivity));
					fixedColumnList.setmDetector(detector);
					monitoringList.setmDetector(detector);
				}
			}
		}
	}

	/**
	 * This returns true only in mode 7, and only when a form item has field number 108.
	 */
	private boolean isMonitoringWithVoucherTarget() {

		if (screenMode == 7) {
			for (SimpleFormItem item : formItems) {
				if (item.getFieldNum() == 108) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The header cell width comes from columnsWidth at index i, which matches the form item index
	 * used for the row cells below.
	 */
	private TextView makeTableHeaderField(int i) {
		TextView cell = new TextView(mActivity);
		cell.setTextColor(Color.WHITE);
		System.err.println("set column header field width "
				+ String.valueOf(columnsWidth.get(i)));
		cell.setLayoutParams(new LayoutParams(columnsWidth.get(i), LayoutParams.MATCH_PARENT));
		try {

			float fontScale = Settings.System.getFloat(
					mActivity.getContentResolver(),
					Settings.System.FONT_SCALE);

			// setTextSize takes sp, which Android multiplies by the system font scale, so dividing
			// by fontScale cancels it. At fontScale 1.3, 14 / 1.3 ≈ 10.77 sp still draws like 14
			// sp at scale 1. If the setting is missing, 14 sp is used unscaled.
			cell.setTextSize(14 / fontScale);

		} catch (SettingNotFoundException e) {

			cell.setTextSize(14);

		}
		cell.setGravity(Gravity.CENTER);
		cell.setBackgroundResource(R.drawable.table_header_bg);
		cell.setMaxLines(2);
		cell.setMinLines(2);
        // The resize listener gets the column index so a drag can change the width of that column.
        cell.setOnTouchListener(new ResizeListener(cell, i));
		return cell;
	}

	private void addCellHeader(String colName) {
		TextView cell = new TextView(mActivity);

		// The last-visit header shares lastVisitCellWidth with the last-visit cells and the mode-2
		// checkboxes, so they stay aligned.
		cell.setLayoutParams(new LayoutParams(lastVisitCellWidth, LayoutParams.MATCH_PARENT));
		cell.setTextColor(Color.WHITE);
		cell.setGravity(Gravity.CENTER);
		cell.setBackgroundResource(R.drawable.table_header_bg);
		cell.setMaxLines(2);
		cell.setMinLines(2);
		cell.setText(colName);
		cell.setOnTouchListener(new LastVisistResizeListener(cell));
		try {

			float fontScale = Settings.System.getFloat(
					mActivity.getContentResolver(),
					Settings.System.FONT_SCALE);

			cell.setTextSize(14 / fontScale);

		} catch (SettingNotFoundException e) {

			cell.setTextSize(14);

		}
		headerLayout.addView(cell);

	}


	/**
	 * This builds one table row. Mode 2 starts the row with a selection checkbox. Mode 3 shows
	 * only the name plus a trailing checkbox. Other modes add one cell per visible form item, and
	 * any mode can append the last-visit column.
	 */
	private void setProductRow(String productId, String productName,
			String uom , String measureUnit, String formUniqueId, String netto,
			String fieldValue, String fieldValue2, String fieldRemark,
			LinearLayout productRow) {
		CheckBox cb = null;
		if (screenMode == 2) {
			cb = addCheckBoxToRow(productRow, productId + "-" + formUniqueId);
		}
		if (screenMode == 3) {
			// In mode 3, the name takes 80% of three column widths and the checkbox takes the
			// other 20%. With tableColumnWidth 100, that is 240 and 60.
			int columnWidth = (int) (tableColumnWidth * 3 * 0.8);
			LayoutParams layoutParams = new LayoutParams(columnWidth,
                    LayoutParams.MATCH_PARENT);
			TextView cell = new TextView(mActivity);
			cell.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
			cell.setLayoutParams(layoutParams);
			try {
				float fontScale = Settings.System.getFloat(
						mActivity.getContentResolver(), Settings.System.FONT_SCALE);
				cell.setTextSize(14 / fontScale);
			} catch (SettingNotFoundException e) {
				cell.setTextSize(14);
			}
			cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			cell.setMaxLines(2);
			cell.setMinLines(2);
			cell.setText(productName);
			cell.setTag(R.string.tag_product_id, productId);
			cell.setTag(R.string.tag_product_name_field, "1");
			cell.setOnClickListener(this);
			registerForContextMenu(cell);
			productRow.addView(cell);
		} else {
			Hashtable<Integer, String> prevValue = null;
			prevValue = getProductData(productId, formUniqueId);
			if (formItems != null) {
				// Index 0 of formItems never gets a cell. columnsWidth is read with the same index
				// i, so it must have an entry for every visible item position.
				for (int i = 1; i < formItems.size(); i++) {
					if (formItems.get(i).isVisible()) {
						SimpleFormItem item = formItems.get(i);
						CheckBox cb2 = null;
						TextView cell = null;
						// Type 3 items are drawn as checkboxes that do not take clicks themselves.
						// In mode 2 their clicks are routed to the row's selection toggle below.
						if (item.getType() == 3) {
							cb2 = new CheckBox(mActivity);

							cb2.setClickable(false);
							cb2.setLayoutParams(new LayoutParams(
									columnsWidth.get(i),
									LayoutParams.MATCH_PARENT));
							cb2.setBackgroundResource(R.drawable.table_cell_bg);
							cb2.setGravity(Gravity.CENTER);
						} else {
							cell = new TextView(mActivity);

							cell.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));

							cell.setLayoutParams(new LayoutParams(
									columnsWidth.get(i),
									LayoutParams.MATCH_PARENT));

							try {
								float fontScale = Settings.System
										.getFloat(
												mActivity.getContentResolver(),
												Settings.System.FONT_SCALE);

								cell.setTextSize(14 / fontScale);

							} catch (SettingNotFoundException e) {

								cell.setTextSize(14);

							}
							// The product-name field keeps its default gravity; every other field
							// is centred.
							if (item.getFieldNum() != 3) {
								cell.setGravity(Gravity.CENTER);
							}
							cell.setBackgroundResource(R.drawable.table_cell_bg);
							cell.setMaxLines(2);
							cell.setMinLines(2);
						}
						if (prevValue != null
								&& prevValue.get(item.getFieldNum()) != null) {
							String val = prevValue.get(item.getFieldNum());
							// Type 7 values are cut to their first 10 characters, so a
							// 16-character value keeps only 10.
							if (item.getType() == 7
									&& val.length() > 10) {
								val = val.substring(0, 10);
							}
							// Field 104 shows the value stored under key 100104, not under its own
							// field number.
							if (item.getFieldNum() == 104) {
								val = prevValue
										.get(100104);
							}

							Vector<String[]> values = item.getSloValues();
							// Field 215 looks up its label in the product's own unit list instead
							// of the item's slo values. The list is matched on entry [0] and entry
							// [1] is shown. If nothing matches, the cell stays blank.
							if (item.getFieldNum() == UOM_FIELD_NUM) {
								values = ProductsList.getInstance()
										.getProductUOM(productId);
							}

							if (values != null) {
								for (int j = 0; j < values.size(); j++) {
									if (values.get(j)[0].equals(val)) {
										cell.setText(values.get(j)[1]);
										try {

											float fontScale = Settings.System
													.getFloat(
															mActivity
																	.getContentResolver(),
															Settings.System.FONT_SCALE);

											cell.setTextSize(14 / fontScale);

										} catch (SettingNotFoundException e) {

											cell.setTextSize(14);

										}

										break;
									}
								}
							} else if (cb2 != null) {
								// Without a value list, a checkbox item is checked only for the
								// stored value "1".
								cb2.setChecked(val.equals("1"));
							} else if (item.getFieldNum() == 3) {
								cell.setText(productName);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
								cell.setPadding(10, 0, 5, 0);
								cell.setTypeface(null, Typeface.BOLD);

								cell.setTag(R.string.tag_product_name_field,
										"1");
								cell.setTag(R.string.tag_product_id, productId);
								// The first shelf that lists the product decides the colour, which
								// is stored as hex without the leading '#'. If no shelf matches,
								// color stays null and "#null" fails to parse, so the text falls
								// back to black, as it does for any unparsable value.
								if (orderShelves != null && orderShelves.size() > 0) {
									String color = null;
									for (ProductsShelf shelf : orderShelves) {
										if (shelf.getShelfProductsList().contains(productId)) {
											color = shelf.getColor();
											break;
										}
									}
									int colorToApply = Color.BLACK;
									try {
										colorToApply = Color.parseColor("#" + color);
									} catch (Exception e) {
										//Nothing to do
									}
									cell.setTextColor(colorToApply);
								}
									registerForContextMenu(cell);
							} else {
								cell.setText(val);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
							}
						} else {
							// No stored value exists for this product. Every field starts empty or
							// unchecked, and the blocks below may then fill in computed defaults.
							if (item.getFieldNum() == 3) {
								cell.setText(productName);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
								cell.setPadding(10, 0, 5, 0);
								cell.setTypeface(null, Typeface.BOLD);
								cell.setTag(R.string.tag_product_name_field,
										"1");
								cell.setTag(R.string.tag_product_id, productId);
								if (orderShelves != null && orderShelves.size() > 0) {
									String color = null;
									for (ProductsShelf shelf : orderShelves) {
										if (shelf.getShelfProductsList().contains(productId)) {
											color = shelf.getColor();
											break;
										}
									}

									int colorToApply = Color.BLACK;
									try {
										colorToApply = Color.parseColor("#" + color);
									} catch (Exception e) {
										//Nothing to do
									}
									cell.setTextColor(colorToApply);
								}
									registerForContextMenu(cell);

							} else if (cb2 != null) {
								cb2.setChecked(false);
							} else {
								cell.setText("");
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
							}
							if (item.getFieldNum() == 105) {
								cell.setText(sourceStorageValue);
								try {
									float fontScale = Settings.System
											.getFloat(mActivity
													.getContentResolver(),
													Settings.System.FONT_SCALE);
									cell.setTextSize(14 / fontScale);
								} catch (SettingNotFoundException e) {
									cell.setTextSize(14);
								}
							}
							if (item.getFieldNum() == UOM_FIELD_NUM) {

								Vector<String[]> values = ProductsList
										.getInstance().getProductUOM(productId);
								for (int j = 0; j < values.size(); j++) {
									if (values.get(j)[0].equals(uom)) {
										cell.setText(values.get(j)[1]);
										try {

											float fontScale = Settings.System
													.getFloat(
															mActivity
																	.getContentResolver(),
															Settings.System.FONT_SCALE);

											cell.setTextSize(14 / fontScale);

										} catch (SettingNotFoundException e) {

											cell.setTextSize(14);

										}
										break;
									}
								}
							}

							if (item.getFieldNum() == UOM_PRICE_FIELD_NUM) {
								Vector<String[]> values = ProductsList
										.getInstance().getProductUOM(productId);
								for (int j = 0; j < values.size(); j++) {
									if (values.get(j)[0].equals(uom)) {
										// Field 208 shows entry [2] of the matching unit, where
										// field 215 shows entry [1]. Both are matched against the
										// row's uom, not a stored value.
										cell.setText(values.get(j)[2]);
										try {

											float fontScale = Settings.System
													.getFloat(
															mActivity
																	.getContentResolver(),
															Settings.System.FONT_SCALE);

											cell.setTextSize(14 / fontScale);

										} catch (SettingNotFoundException e) {

											cell.setTextSize(14);

										}
										break;
									}
								}
							}

							if (item.getFieldNum() == 98) {
								if (defaultStorageQuantitiesInUoms != null) {
									// When default storage data is loaded, a product missing from
									// it shows "0".
									cell.setText("0");
									try {
										float fontScale = Settings.System
												.getFloat(mActivity
														.getContentResolver(),
														Settings.System.FONT_SCALE);
										cell.setTextSize(14 / fontScale);
									} catch (SettingNotFoundException e) {
										cell.setTextSize(14);
									}
								}
							}

							// This must run after the block above. That block first resets the
							// cell to "0", and this one replaces it only when the product has a
							// default storage quantity.
							if (item.getFieldNum() == 98
									&& defaultStorageQuantitiesInUoms != null) {
								if (defaultStorageQuantitiesInUoms.get(productId) != null) {
									cell.setText(defaultStorageQuantitiesInUoms
											.get(productId));
								}
							}

							if (item.getFieldNum() == 91
									&& mainStorageQuantity != null) {
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
								// A product absent from the quantity map shows "0" instead of an
								// empty cell.
								if (mainStorageQuantity.get(productId) != null) {
									cell.setText(mainStorageQuantity
											.get(productId));
								} else {
									cell.setText("0");
								}

							}

							if (item.getFieldNum() == 92
									&& mainAvailableQuantity != null) {
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
								if (mainAvailableQuantity.get(productId) != null) {
									cell.setText(mainAvailableQuantity
											.get(productId));
								} else {
									cell.setText("0");
								}

							}

							// The VAT is filled in only when extended VAT is on, and it depends on
							// both the product and the customer.
							if (item.getFieldNum() == 106
									&& useExtendedVat) {
								cell.setText(String.valueOf(ProductsList
										.getInstance().getVatForProduct(
												productId,
												String.valueOf(customerId))));
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
							}

							if (item.getFieldNum() == 104) {
								cell.setText(netto);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
							}
							if (item.getFieldNum() == 6) {
								cell.setText(fieldValue);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
							}
							if (item.getFieldNum() == 102
									&& fieldValue2 != null) {
								cell.setText(fieldValue2);
								try {

									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);

									cell.setTextSize(14 / fontScale);

								} catch (SettingNotFoundException e) {

									cell.setTextSize(14);

								}
								// This writes the value back into the shared form item, so after a
								// full table build the item holds the value of the last row that
								// had fieldValue2.
								item.setValue(fieldValue2);
							}
						}
						// In mode 2 every cell in the row toggles the same leading checkbox, so
						// tapping anywhere selects or deselects the row.
						if (cb2 != null) {
							if (screenMode == 2) {
								if (cb != null) {
									cb2.setOnClickListener(new OnItemClickDeleteListener(
											cb, productId + "-" + formUniqueId));
								}
							}

							productRow.addView(cb2);
						} else {

							if (screenMode == 2) {
								if (cb != null) {
									cell.setOnClickListener(new OnItemClickDeleteListener(
											cb, productId + "-" + formUniqueId));
								}
							}
							productRow.addView(cell);
						}

						// The fields from here on are set after the cell is added to the row. They
						// apply whether or not stored data existed, so they override anything set
						// above.
						if (item.getFieldNum() == 94) {
							cell.setText(fieldRemark);
							try {

								float fontScale = Settings.System
										.getFloat(
												mActivity
														.getContentResolver(),
												Settings.System.FONT_SCALE);

								cell.setTextSize(14 / fontScale);

							} catch (SettingNotFoundException e) {

								cell.setTextSize(14);

							}
						}
						if (item.getFieldNum() == 93) {
							if (ecodData != null) {
								String ecodValue = ecodData.get(productId);
								if (ecodValue != null) {
									cell.setText(ecodValue);
									try {

										float fontScale = Settings.System
												.getFloat(
														mActivity
																.getContentResolver(),
														Settings.System.FONT_SCALE);

										cell.setTextSize(14 / fontScale);

									} catch (SettingNotFoundException e) {

										cell.setTextSize(14);

									}
								}
							}
						}

						// Voucher origin and status are keyed by formUniqueId, not productId, so
						// each form instance of the same product can differ.
						if (item.getFieldNum() == 96) {
							String voucherOrigin = vouchersOrigin
									.get(formUniqueId);
							if (voucherOrigin != null) {
								cell.setText(voucherOrigin);
								try {
									float fontScale = Settings.System
											.getFloat(
													mActivity
															.getContentResolver(),
													Settings.System.FONT_SCALE);
									cell.setTextSize(14 / fontScale);
								} catch (SettingNotFoundException e) {
									cell.setTextSize(14);
								}
							}
						}

						if (item.getFieldNum() == 95) {
							String voucherTarget = vouchersStatus
									.get(formUniqueId);
							// The voucher status is shown on the checkbox cell cb2; only "1"
							// counts as checked.
							cb2.setChecked(voucherTarget != null
									&& voucherTarget.equals("1"));
						}
					}
				}
			}
		}

		// The mode-3 checkbox is keyed by productId alone, unlike the mode-2 key that adds
		// formUniqueId.
		if (screenMode == 3) {
			addCheckBoxToRow(productRow, productId);
		}

		// The last-visit column shows a green mark only when the product was available at the last
		// visit. A null list shows the empty mark.
		if (showLastVisitData) {
			ImageView cb3 = new ImageView(mActivity);
			cb3.setLayoutParams(new LayoutParams(lastVisitCellWidth, LayoutParams.MATCH_PARENT));
			cb3.setBackgroundResource(R.drawable.table_cell_bg);

			if (productsAvailableDuringLastVisit != null
					&& productsAvailableDuringLastVisit.contains(productId)) {
				cb3.setImageResource(R.drawable.check_mark_green);
			} else {
				cb3.setImageResource(R.drawable.check_mark_empty);
			}
			productRow.addView(cb3);
		}

	}

	/**
	 * This adds a selection checkbox whose initial state comes from selectedProducts. It is kept
	 * non-focusable so it does not take focus from the row.
	 */
	private CheckBox addCheckBoxToRow(LinearLayout productRow,
			String productId) {
		CheckBox cb = new CheckBox(mActivity);
		cb.setFocusable(false);

		// The null check comes before unboxing the Boolean, so a missing key counts as unchecked.
		if (selectedProducts.get(productId) != null
				&& selectedProducts.get(productId)) {
			cb.setChecked(true);
		} else {
			cb.setChecked(false);
		}

		if (screenMode == 3) {
			// 20% of three column widths fits next to the 80% name cell in mode 3.
			int columnWidth = (int) (tableColumnWidth * 3 * 0.2);
			cb.setLayoutParams(new LayoutParams(columnWidth,
                    LayoutParams.MATCH_PARENT));
		} else {
			cb.setLayoutParams(new LayoutParams(lastVisitCellWidth, LayoutParams.MATCH_PARENT));
		}

		cb.setGravity(Gravity.CENTER);
		cb.setTag(R.string.tag_product_id, productId);
		cb.setOnCheckedChangeListener(this);
		productRow.addView(cb);
		return cb;
	}

  /**
   * Appends one table row's cells for productId to linearLayout. If the row cache is missing, it
   * logs and adds nothing.
   */
  private void setMonitoringProductRow(final String productId, String productName, String productUOM, String productEAN, LinearLayout linearLayout)
  {
    Vector<SimpleFormItem> formItemsOfMonitoringRow;
    if (monitoringFormItems == null)
    {
      Bpower2Logs.Companion.e(RecyclerMonitoringFragment.class.getSimpleName(),"MonitoringFormItems is null!");
      return;
    }

    formItemsOfMonitoringRow = monitoringFormItems.get(productId);
    // Items for a product are built once and then cached by productId. Dependency merging and the
    // onOpen functions therefore run only on the first build of a row. Later calls only rebuild
    // the views from the cached items.
    if (formItemsOfMonitoringRow == null)
    {
      //Building Form items group for (productId) row
      formItemsOfMonitoringRow = new Vector<>();

      Hashtable<Integer, String> productMonitoringValues = getProductData(productId);
      if (formItems != null)
      {
        for (int index = 0; index < formItems.size(); index++)
        {
          SimpleFormItem simpleFormItem = new SimpleFormItem(formItems.get(index));

          if(productMonitoringValues != null && productMonitoringValues.get(simpleFormItem.getFieldNum()) != null)
          {
            simpleFormItem.setValue(productMonitoringValues.get(simpleFormItem.getFieldNum()));

            // For type 29 items (the ones given a photo listener below), the file path comes from
            // field 100204. It is read only when the item's own field already has a value. An
            // empty file name sets photo status 1.
            if(simpleFormItem.getType() == 29)
            {
              if(productMonitoringValues.get(100204) != null)
              {
                String fileName = productMonitoringValues.get(100204);
                simpleFormItem.setCurrentFilePath(fileName);
                if(fileName.length() == 0)
                  simpleFormItem.setPhotoStatus(1);
              }
            }
          }

          if (notEditable) {
            simpleFormItem.setEditable(false);
            simpleFormItem.setDisabledFontSize(14);
          }
          if (simpleFormItem.getType() == 34)
          {
            // The shelf list is null when the product has no entry in shelfAvailabilityMap.
            simpleFormItem.setAvailableShelvesList(shelfAvailabilityMap.get(productId));
          }
          simpleFormItem.setSimpleFormItemListener(this);
          if (notEditable) {
            simpleFormItem.setEditable(false);
            simpleFormItem.setDisabledFontSize(14);
          }

          formItemsOfMonitoringRow.add(simpleFormItem);
        }
      }

      //Set Dependency
      for(SimpleFormItem simpleFormItem: formItemsOfMonitoringRow)
      {
        //Check single row dependencies
        try {
          // productId must parse as an int here. Any failure, including a null
          // singleRowDependency, is swallowed, and the item keeps only the dependencies it already
          // had.
          if (singleRowDependency.get(Integer.parseInt(productId)) != null && singleRowDependency.get(Integer.parseInt(productId)).get(simpleFormItem.getFieldNum()) != null) {
            List<SfiDependency> singleRowDependencyListSfiDependencies = singleRowDependency.get(Integer.parseInt(productId)).get(simpleFormItem.getFieldNum());
            if (singleRowDependencyListSfiDependencies != null) {
              // The first set of dependencies becomes the list. Later ones are appended to the
              // item's existing list.
              if (simpleFormItem.getDependantFieldsList() == null) //new dependency
                simpleFormItem.setDependantFieldsList(singleRowDependencyListSfiDependencies);
              else // union dependency
                simpleFormItem.getDependantFieldsList().addAll(singleRowDependencyListSfiDependencies);
            }
          }
        }catch (Exception e){}

        //Form Item Functions
        if(simpleFormItem.getDependantFieldsList() != null)
        {
          //Creating Function and executing onOpen function
          {
            simpleFormItem.setFormDataAccess(monitoringDataAccess);
            simpleFormItem.setMonitoringDataAccess(monitoringDataAccess);
            // This parse is outside the try above, so a non-numeric productId throws here whenever
            // the item has dependencies.
            simpleFormItem.setRowId(Integer.parseInt(productId));
            simpleFormItem.setColId(simpleFormItem.getFieldNum());

            // Each dependency is bound to the item with the matching field number in this same
            // row, and its onOpen function runs once per match. With no match, nothing runs. A
            // failing function is logged and the loop continues.
            for(SfiDependency sfiDependency:simpleFormItem.getDependantFieldsList()){
              for (SimpleFormItem formItem : formItemsOfMonitoringRow) {
                if (formItem.getFieldNum() == sfiDependency.dependentFieldId) {
                  sfiDependency.dependentField = formItem;
                  SfiFunction sfiFunction = SfiFunctionFactory.getFunction(simpleFormItem, sfiDependency, sfiDependency.actionOnOpen);
                  try {
                    sfiFunction.executeFunction(SfiFunctionParser.getArgString(sfiDependency.actionOnOpen));
                  } catch (Exception e) {
                    Bpower2Logs.Companion.e(TAG, "Parsing function exception " + e.getMessage());
                    e.printStackTrace();
                  }
                }
              }
            }
          }


        }
      }
    }

    // Index 0 of the form items is never rendered here. The same index picks the width from
    // columnsWidth, so columnsWidth needs an entry for every item position. Invisible items are
    // skipped without shifting that mapping.
    for(int index = 1; index < formItemsOfMonitoringRow.size(); index++)
    {
      if(!formItemsOfMonitoringRow.get(index).isVisible())
        continue;

      final SimpleFormItem simpleFormItem = formItemsOfMonitoringRow.get(index);
      // Field 3 is shown as the product name cell, taking width index 0, instead of a view built
      // from the item.
      if(simpleFormItem.getFieldNum() == 3)
      {
        TextView displayProductName = new TextView(mActivity);
        displayProductName.setText(productName);
        //Get shelf color by productId
        String shelfColor =  ProductsList.getInstance().getShelfColorByProductId(productId);
        // The shelf colour is stored without '#'. A malformed value makes Color.parseColor throw.
        if((shelfColor != null) && (!shelfColor.equals(""))){
          displayProductName.setTextColor(Color.parseColor("#"+shelfColor));
        }else{
          displayProductName.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
        }

        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(
                columnsWidth.get(0), LinearLayout.LayoutParams.MATCH_PARENT);

        displayProductName.setLayoutParams(params);
        displayProductName.setTextSize(14);
        displayProductName.setBackgroundResource(R.drawable.table_cell_bg);
        displayProductName.setMaxLines(2);
        displayProductName.setMinLines(2);
        displayProductName.setPadding(10, 0, 5, 0);
        displayProductName.setTypeface(null, Typeface.BOLD);
        displayProductName.setGravity(Gravity.CENTER_VERTICAL);

        displayProductName.setTag(R.string.tag_product_name_field, "1");
        displayProductName.setTag(R.string.tag_product_id, productId);

        registerForContextMenu(displayProductName);

        linearLayout.addView(displayProductName);
      }
      else
      {
        // In screen modes 5 and 0, the collective listing value is overwritten on every binding
        // from the first entry of visibleScreenFormValues for the product. An empty vector there
        // would throw.
        if (((screenMode == 5) || (screenMode == 0))
                && simpleFormItem.getFieldNum() == collectiveListingFieldNum)
        {
          if (visibleScreenFormValues.get(productId) != null)
            simpleFormItem.setValue(visibleScreenFormValues.get(productId).get(0).get(collectiveListingFieldNum));
        }

        // A cached item may still hold the view from an earlier binding. The view is rebuilt below
        // and detached from any old parent before being added, because addView throws for a view
        // that already has a parent.
        simpleFormItem.cleanViewOnly();

        if (simpleFormItem.getFieldNum() == UOM_FIELD_NUM)
        {
          Vector uom = ProductsList.getInstance().getProductUOM(productId);
          // The product's default unit is filled in only when the flag is on and the field is
          // empty. A value already entered is kept.
          if(showUomDefaulValue && (simpleFormItem.getValue() == null || simpleFormItem.getValue().length() == 0))
            simpleFormItem.setValue(productUOM);
          simpleFormItem.setSloValues(uom);
        }

        View fieldView = simpleFormItem.buildView(mActivity);


        //Register listener
        if (simpleFormItem.getType() == 29)
          simpleFormItem.registerPhotoListener(mActivity,productId);
        else if (simpleFormItem.getType() == 33)
        {
          simpleFormItem.registerSubformListener(mActivity,productId);
          simpleFormItem.setVisitId(visitId);
        }
        else if (simpleFormItem.getType() == 34)
        {
          // A type 34 item's value is always reset to the product id before its listener is set.
          simpleFormItem.setValue(productId);
          simpleFormItem.registerListingsListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              Dialog dialog = buildListingsDialog(simpleFormItem);
              if (dialog != null)
                dialog.show();
            }
          });
        }

        fieldView.setTag(R.string.tag_product_id, productId);

        // Detach the view from a previous parent before adding it to this row
        ViewGroup fieldParentView = (ViewGroup) fieldView.getParent();
        if (fieldParentView != null)
          fieldParentView.removeView(fieldView);

        if(fieldView instanceof EditText)
        {
          EditText displayPrice = (EditText)fieldView;
          displayPrice.setTextSize(14);
          // Only the single row in rowIdToDisabled is disabled. A null id disables none.
          if (disabledRowId(productId))
            displayPrice.setEnabled(false);

          displayPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
              setBackgroundColorOfWppAndCnnPrice(productId, s.toString(), String.valueOf(simpleFormItem.getColId()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
          });

          fieldView.setOnFocusChangeListener(
                  new FormFieldFocusListener(simpleFormItem.getFieldNum(), productId){
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                      if (hasFocus){
                        EditText mEditText = (EditText) v;
                        // Puts the cursor after the existing text when the field gains focus.
                        mEditText.setSelection(mEditText.length());
                      }
                      if (hasFocus && getActivity() instanceof MonitoringHeaderScreen) {
                        ((MonitoringHeaderScreen) getActivity()).clearHeaderFocusIds();
                      }
                      // The focused field and product are recorded and the options menu refreshed,
                      // so menu actions apply to the cell that has focus.
                      focusedFieldId = fieldId;
                      focusedProductId = this.productId;

                      mActivity.invalidateOptionsMenu();
                    }
                  }
          );

        }

        int sFieldId = simpleFormItem.getFieldNum();

        if (!notEditable && simpleFormItem.isShowScanBtn()){
          // From here fieldView is the wrapper returned by addScanBtn, not the field. The
          // EditText check at the price block then fails for fields shown with a scan button, so
          // they get no price recolouring on build.
          fieldView = FormUtils.addScanBtn(mActivity, fieldView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The target field and product are stored before scanning starts so the scan result
              // can be routed to this cell.
              scannedFieldId = sFieldId;
              scannedProductId = productId;
              startScanAppForField();
            }
          }, columnsWidth.get(index), 3);

          simpleFormItem.setScanBtn(fieldView.findViewWithTag("form_utils_scan_button_tag"));
        }
        else {
          // The scan wrapper receives the width directly, so explicit layout params are set only
          // without it.
          fieldView.setLayoutParams(new LinearLayout.LayoutParams(
                  columnsWidth.get(index), LinearLayout.LayoutParams.MATCH_PARENT));
        }

        fieldView.setBackgroundResource(R.drawable.table_cell_bg);

        linearLayout.addView(fieldView);

        //Executing onViewCreated function
        if(simpleFormItem.getDependantFieldsList() != null) {
          for(SfiDependency sfiDependency: simpleFormItem.getDependantFieldsList())
            if(sfiDependency.actionOnViewCreated != null)
            {
              SfiFunction sfiFunction = SfiFunctionFactory.getFunction(simpleFormItem, sfiDependency, sfiDependency.actionOnViewCreated);
              try {
                sfiFunction.executeFunction(SfiFunctionParser.getArgString(sfiDependency.actionOnViewCreated));
              } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG,"sfi test Parsing function exception " + e.getMessage());
                e.printStackTrace();
              }

            }
        }
        if((showPriceCNN || showPriceWPP || showPricePW) && !visitFormPriceDataList.isEmpty()) {
          VisitFormPriceData visitFormPriceData = visitFormPriceDataList.stream()
                  .filter(priceData -> priceData.getProductId().equals(productId))
                  .findFirst().orElse(null);

          PriceTextView priceTextView =  new PriceTextView();
          priceTextView.setProductId(productId);

          if (showPriceCNN) {
            // "-1" marks a missing price, whether absent from the data or returned as "-1", and is
            // shown as an empty cell.
            String priceCnn = visitFormPriceData != null ? visitFormPriceData.getPriceCnn() : "-1";
            if(priceCnn.equals("-1"))
              priceCnn = "";
            TextView cnnPrice = getPriceTextView(priceCnn);

            linearLayout.addView(cnnPrice);
            priceTextView.setCnnTextView(cnnPrice);
          }


          if (showPriceWPP) {
            String priceWpp = visitFormPriceData != null ? visitFormPriceData.getPriceWpp() : "-1";
            if(priceWpp.equals("-1"))
              priceWpp = "";
            TextView wppPrice = getPriceTextView(priceWpp);

            linearLayout.addView(wppPrice);
            priceTextView.setWppTextView(wppPrice);
          }

          if (showPricePW) {
            String pricePw = visitFormPriceData != null ? visitFormPriceData.getPricePw() : "-1";
            if(pricePw.equals("-1"))
              pricePw = "";
            TextView pwPrice = getPriceTextView(pricePw);

            linearLayout.addView(pwPrice);
            priceTextView.setPwTextView(pwPrice);
          }

          // Only one PriceTextView per product is kept. The older one is dropped so later colour
          // updates reach the cells currently on screen.
          priceTextViewList.stream().filter(np -> np.getProductId().equals(productId)).findFirst()
                  .ifPresent(priceTextViewList::remove);

          priceTextViewList.add(priceTextView);
          if(fieldView instanceof EditText)
          {
            EditText displayPrice = (EditText)fieldView;
            // Recolour once right away so the current value is reflected without waiting for a
            // text change.
            setBackgroundColorOfWppAndCnnPrice(productId, displayPrice.getText().toString(), String.valueOf(simpleFormItem.getColId()));
          }



        }

      }

      if(visibleScreenFormValues != null && visibleScreenFormValues.get(productId) != null)
      {
        // The "differs" marker for a field is stored under fieldNum + 10000000. For example, field
        // 215 is read from key 10000215. Only the value "1" colours the cell, using the registry
        // colour (default FF8F4F, without '#').
        String isDiffValueColored = visibleScreenFormValues.get(productId).get(0).get(simpleFormItem.getFieldNum() + 10000000);
        if(isDiffValueColored != null && isDiffValueColored.equals("1")){
          String color = SysRegistryUtils.getInstance().getStringRegistryValue("visit_form_color_different_value_background", "FF8F4F");
          if (simpleFormItem.getFormView() != null)
            simpleFormItem.getFormView().setBackgroundColor(Color.parseColor("#"+color));
        }
      }
    }

    monitoringFormItems.put(productId, formItemsOfMonitoringRow); //Cache form items of the row

    // The last-visit checkbox is display only. It is checked only when the product is in the
    // last-visit list, and unchecked when that list is null.
    if (showLastVisitData)
    {
      CheckBox mCheckBox = new CheckBox(mActivity);
      mCheckBox.setClickable(false);
      mCheckBox.setLayoutParams(
              new LinearLayout.LayoutParams(lastVisitCellWidth, LinearLayout.LayoutParams.MATCH_PARENT));
      mCheckBox.setBackgroundResource(R.drawable.table_cell_bg);

      if ((productsAvailableDuringLastVisit != null)
              && (productsAvailableDuringLastVisit.contains(productId)))
        mCheckBox.setChecked(true);
      else
        mCheckBox.setChecked(false);

      linearLayout.addView(mCheckBox);
    }

    // The extra last-visit columns are appended after the form cells in the fixed order 01, 02,
    // 03.
    if(showField01Column){
      linearLayout.addView(getLastVisitTextView(productId, field01));
    }

    if(showField02Column){
      linearLayout.addView(getLastVisitTextView(productId, field02));
    }

    if(showField03Column) {
      linearLayout.addView(getLastVisitTextView(productId, field03));
    }
  }

  /**
   * Builds a read-only cell with the last-visit text of one field for the product.
   */
  private TextView getLastVisitTextView(String productId, String field){
    TextView lastVisitTextView = new TextView(mActivity);
    lastVisitTextView.setEnabled(false);
    lastVisitTextView.setLayoutParams(new LinearLayout.LayoutParams(
            lastVisitCellWidth, LinearLayout.LayoutParams.MATCH_PARENT));
    lastVisitTextView.setBackgroundResource(R.drawable.table_cell_bg_dark);
    lastVisitTextView.setText(lastVisitTextColumnHelper.getLastVisitText(lastVisitRowDataList, productId, field));
    lastVisitTextView.setTextColor(Color.BLACK);
    lastVisitTextView.setGravity(Gravity.CENTER_VERTICAL);
    lastVisitTextView.setPadding(10, 0, 5, 0);
    return lastVisitTextView;
  }

  private boolean disabledRowId(String productId){
    return rowIdToDisabled != null && rowIdToDisabled.equals(productId);
  }

  /**
   * Creates the filter dialog with four spinners, preselecting entries from lastFilterPositions.
   */
  private void buildFilterDialog()
  {
    filterDialog = new Dialog(mActivity);
    filterDialog.setContentView(R.layout.monitoring_dialog_filter);
    filterDialog.setTitle(R.string.monitoring_dialog_filter_title);
    // Widens the dialog window to the full parent width.
    WindowManager.LayoutParams attributes = filterDialog.getWindow().getAttributes();
    attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
    filterDialog.getWindow().setAttributes(attributes);

    okFilterDialogButton = (Button) filterDialog.findViewById(R.id.monitoringFilterOkButton);
    okFilterDialogButton.setOnClickListener(this);

    //Filter one
    filterOneSpinner = (Spinner) filterDialog.findViewById(R.id.monitoringFilterSpinner1);
    filterOneSpinner.setOnItemSelectedListener(this);
    Vector filterOneNames = new Vector<>();
    int filterOneSelection = 0;
    for (int index = 0; index < ProductsList.getInstance().getFilterOneItems().size(); index++)
    {
      String[] filterItem = ProductsList.getInstance().getFilterOneItems().get(index);
      filterOneNames.add(filterItem[1]);
      // Element 0 of each item is compared with the saved value and element 1 is the label shown.
      // The selection falls back to index 0 when no item matches.
      if (filterItem[0].equals(String.valueOf(lastFilterPositions[0])))
        filterOneSelection = index;
    }
    ArrayAdapter filterOneAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, filterOneNames);
    filterOneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    filterOneSpinner.setAdapter(filterOneAdapter);
    filterOneSpinner.setSelection(filterOneSelection);

    //Filter two depends on filter one
    filterTwoSpinner = (Spinner) filterDialog.findViewById(R.id.monitoringFilterSpinner2);
    filterTwoSpinner.setEnabled(false);
    // Filter two starts disabled and gets entries only when filter one is on a non-first entry. No
    // selection listener is set on it here.
    if (filterOneSelection > 0)
      rebuildFilterTwoSpinner(filterOneSelection, lastFilterPositions[1]);

    //Filter three
    filterThreeSpinner = (Spinner) filterDialog.findViewById(R.id.monitoringFilterSpinner3);
    filterThreeSpinner.setOnItemSelectedListener(this);
    Vector filterThreeNames = new Vector<>();
    int filterThreeSelection = 0;
    for (int index = 0; index < ProductsList.getInstance().getFilterThreeItems().size(); index++)
    {
      String[] filterItem = ProductsList.getInstance().getFilterThreeItems().get(index);
      filterThreeNames.add(filterItem[1]);
      if (filterItem[0].equals(String.valueOf(lastFilterPositions[2])))
        filterThreeSelection = index;
    }
    ArrayAdapter filterThreeAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, filterThreeNames);
    filterThreeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    filterThreeSpinner.setAdapter(filterThreeAdapter);
    filterThreeSpinner.setSelection(filterThreeSelection);

    //Sort four
    filterFourSpinner = (Spinner) filterDialog.findViewById(R.id.monitoringFilterSpinner4);
    filterFourSpinner.setOnItemSelectedListener(this);
    Vector sortFourNames = new Vector<>();
    int sortFourSelection = 0;
    for (int index = 0; index < ProductsList.getInstance().getSortFourItems().size(); index++)
    {
      String[] sortItem = ProductsList.getInstance().getSortFourItems().get(index);
      sortFourNames.add(sortItem[1]);
      if (sortItem[0].equals(String.valueOf(lastFilterPositions[3])))
        sortFourSelection = index;
    }
    ArrayAdapter sortFourAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, sortFourNames);
    sortFourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    filterFourSpinner.setAdapter(sortFourAdapter);
    filterFourSpinner.setSelection(sortFourSelection);

    // The array is zeroed after it has been used to pick the initial selections. The cancel
    // listener reads it at cancel time, so right after this line cancelling would select position
    // 0 in every spinner.
    lastFilterPositions = new int[4];

    filterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        filterOneSpinner.setSelection(lastFilterPositions[0]);
        filterTwoSpinner.setSelection(lastFilterPositions[1]);
        filterThreeSpinner.setSelection(lastFilterPositions[2]);
        filterFourSpinner.setSelection(lastFilterPositions[3]);
      }
    });
  }

    private void filterCurrentlySetShelves( Vector<String> shelfItems, int shlefId ) {
        List<String> sloTypes = getShelfsIdToShow();
        Vector<String> currentlySetShelves = ProductsList.getInstance().getCurrentlySetShelves();
        if ( currentlySetShelves != null ) {
            for ( ProductsShelf shelf : ProductsList.getInstance().getAllShelves() ) {
                if ( currentlySetShelves.contains( shelf.getId() ) ) {
                    String shelfItem = shelf.getName() + " (" + shelf.getType() + ")";
                    shelfItems.add( shelfItem );

                    // shelfItems gets every currently set shelf, but shelfDataList, which feeds
                    // the filter dialog, is limited to the configured sloTypes. A null list means
                    // no type filter.
                    if (sloTypes == null)
                        shelfDataList.add(new ShelfData(shelf.getId(), shelfItem));
                    else if ( sloTypes.contains( shelf.getSloType() ) )
                        shelfDataList.add( new ShelfData(shelf.getId(), shelfItem) );

                    // A default id of -2 means "preselect the first real shelf": row 0 is always
                    // the "all" entry, so the first shelf added makes the size 2 and lands at
                    // index 1.
                    if ( shlefId == -2 )
                        if ( shelfItems.size() == 2 )
                            shelfSelectedPos = 1;

                    // Any other non-negative default id selects the matching shelf's row. An id of
                    // -1 leaves the selection where the caller put it.
                    if ( shlefId != -1 && shlefId != -2 )
                        if ( String.valueOf( shlefId ).equals( shelf.getId() ) )
                            shelfSelectedPos = shelfItems.size() - 1;
                }
            }
        }
    }

    private void filterShelvesForProduct( Vector<String> shelfItems, List<Boolean> shelvesAvailable, int shlefId, String prodId,
                                          Hashtable<String, ProductsShelf> h, boolean isEditable) {
        for ( ProductsShelf shelf : ProductsList.getInstance().getShelvesByProductId( prodId ) ) {
            String shelfItem = shelf.getName() + " (" + shelf.getType() + ")";
            shelfItems.add( shelfItem );
            h.put( shelfItem, shelf );

            if ( shlefId == -2 )
                if ( shelfItems.size() == 2 )
                    shelfSelectedPos = 1;

            if ( shlefId != -1 && shlefId != -2 )
                if ( String.valueOf( shlefId ).equals( shelf.getId() ) )
                    shelfSelectedPos = shelfItems.size() - 1;

            // Requires shelfAvailabilityMap to hold a list for prodId; a missing key throws here.
            for ( ShelfAvailabilityItem listItem : shelfAvailabilityMap.get(prodId) ) {
                if ( listItem.shelfId.equals( shelf.getId() ) ) {
                    shelvesAvailable.add(listItem.available);
                    break;
                }
            }

            // Pads with false when the product has no availability entry for this shelf, so
            // shelvesAvailable stays index-aligned with shelfItems. Row 0 is covered by the false
            // the caller adds for "all".
            if ( shelfItems.size() > shelvesAvailable.size() )
                shelvesAvailable.add( false );
        }
    }

    /**
     * With a null item, builds a single-choice shelf filter for the list. With an item, builds a
     * multi-choice editor for that product's shelf availability, read-only when notEditable is
     * set.
     */
    private Dialog buildListingsDialog(SimpleFormItem item) {
        final String prodId = item != null ? item.getValue() : null;
        final int fieldNum = item != null ? item.getFieldNum() : 0;
        final boolean isEditable = !notEditable;
        final Vector<String> shelfItems = new Vector<>();
        final List<Boolean> shelvesAvailable = new ArrayList<>();
        final Hashtable<String, ProductsShelf> h = new Hashtable<>();
        final String[] itemTempDialog = { null };

        String allItemsStr = getString(R.string.all_list_position_label);
        shelfItems.add(allItemsStr);
        shelfDataList.add(new ShelfData("0", allItemsStr));

        final String extraWppShelfItem = getContext().getString(R.string.extra_wpp_shelf_label);
        // The extra WPP entry goes only into shelfDataList, not shelfItems. getItemsToDialog picks
        // it up by its title.
        if (SysRegistryUtils.getInstance().getStringRegistryValue("szablon_polki_wyswietlaj_promocje_uinum" + formId, "0").equals("1")) {
            shelfDataList.add(new ShelfData("0", extraWppShelfItem));
            getWppOngoingProductsId();
        }
        shelvesAvailable.add( false );
        shelfSelectedPos = 0;
        int shlefId = SysRegistryUtils.getInstance().getRegistryValue("szablon_polki_domyslny_id", -1);
        if (prodId != null) {
            filterShelvesForProduct( shelfItems, shelvesAvailable, shlefId, prodId, h, isEditable );
        }else{
            filterCurrentlySetShelves( shelfItems, shlefId );
        }
        // Returns null when no shelf was added beyond "all", so callers must handle a missing
        // dialog.
        if (shelfItems.size() == 1 && shelfItems.get(0).equals(getString(R.string.all_list_position_label))) return null;
        CharSequence[] items = new CharSequence[ shelfItems.size() ];
        for ( int i=0; i<shelfItems.size(); i++ ) {
            items[i] = shelfItems.get(i);
        }
        itemTempDialog[0] = extraWppShelfItem;
        CharSequence[] itemsTmp = getItemsToDialog(shelfItems, itemTempDialog[0]);
        AlertDialog.Builder b = new AlertDialog.Builder( mActivity );
        b.setTitle( R.string.vm_menu_listing_label );
        AlertDialog dialog;
        if (prodId == null) {
            b.setSingleChoiceItems( itemsTmp, shelfSelectedPos, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int selectedItemPos ) {
                    String itemStr = itemsTmp[selectedItemPos].toString();
                    clickExtraWppShelf = itemStr.equals(itemTempDialog[0]);
                    // The extra WPP label is never put into shelfItems, so choosing it gives a
                    // position of -1. clickExtraWppShelf records that choice instead.
                    shelfSelectedPos = shelfItems.indexOf(itemStr);
                    filterList();
                    dialog.dismiss();
                }
            } );
        } else {
            // This flag is static and is reset each time a product dialog is built, so it only
            // reflects taps in the current dialog.
            listingsDataHasChanged = false;
            boolean[] checkedItemsArray = new boolean[shelvesAvailable.size()];
            boolean allItemsChecked = true;
            // When editable, the "all" row (index 0) is not copied. It is shown checked only if
            // every real shelf is available. When read-only, all rows are copied as stored, and
            // row 0 stays false.
            if (items.length > 1 || !isEditable) {
                for (int i = (isEditable) ? 1 : 0; i < shelvesAvailable.size(); ++i) {
                    checkedItemsArray[i] = shelvesAvailable.get(i);
                    if (!checkedItemsArray[i]) {
                        allItemsChecked = false;
                    }
                }
                if (allItemsChecked && isEditable) {
                    checkedItemsArray[0] = true;
                }
            }
            b.setMultiChoiceItems( items, checkedItemsArray,
                    new DialogInterface.OnMultiChoiceClickListener() {
                        public void onClick( DialogInterface dialog, int clickedItemPos, boolean checkState ) {
                            AlertDialog tmp_dialog = (AlertDialog) dialog;
                            // Read-only mode undoes each tap by restoring the previous check
                            // state. checkedItemsArray is left untouched.
                            if (!isEditable) {
                                tmp_dialog.getListView().setItemChecked(clickedItemPos, !checkState);
                            } else {
                                listingsDataHasChanged = true;
                                checkedItemsArray[clickedItemPos] = checkState;
                                // Toggling "all" sets every row to the same state. Toggling any
                                // other row recomputes "all" as checked only when every non-"all"
                                // row is checked.
                                if ( items[clickedItemPos].equals( getString( R.string.all_list_position_label ) ) ) {
                                    for ( int i=0; i<items.length; i++ ) {
                                        checkedItemsArray[i] = checkState;
                                        tmp_dialog.getListView().setItemChecked( i, checkState );
                                    }
                                } else {
                                    boolean checkAll = true;
                                    for ( int i=0; i<items.length && checkAll; i++ ) {
                                        if ( !items[i].equals( getString( R.string.all_list_position_label ) ) ) {
                                            if ( !checkedItemsArray[i] ) {
                                                checkAll = false;
                                            }
                                        }
                                    }
                                    for ( int i=0; i<items.length; i++ ) {
                                        if ( items[i].equals( getString( R.string.all_list_position_label ) ) ) {
                                            checkedItemsArray[i] = checkAll;
                                            tmp_dialog.getListView().setItemChecked( i, checkAll );
                                        }
                                    }
                                }
                            }
                        }
                    } );
            b.setPositiveButton( R.string.button_ok_label, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int id ) {
                    dialog.dismiss();
                    // Read-only dialogs close without writing anything, and unchanged editable
                    // dialogs also skip the write-back.
                    if (!isEditable) return;
                    if (listingsDataHasChanged == true) {
                        dataHasChanged = true;
                        item.setIsValueChanged(true);
                        boolean oneOfAvailable = false;
                        for ( int i=0; i<items.length; i++ ) {
                            // The "all" row has no entry in h, so only real shelves are written
                            // back to shelfAvailabilityMap and counted in oneOfAvailable.
                            ProductsShelf shelf = h.get( items[i] );
                            if ( shelf != null ) {
                                for ( ShelfAvailabilityItem listItem : shelfAvailabilityMap.get(prodId) ) {
                                    if ( listItem.shelfId.equals( shelf.getId() ) ) {
                                        listItem.available = checkedItemsArray[i];
                                        break;
                                    }
                                }
                                oneOfAvailable |= checkedItemsArray[i];
                            }
                        }
                        // The product's field value is "1" if at least one shelf is available,
                        // otherwise "0". It is stored in the first row's table at fieldNum, and a
                        // one-row vector is created when the product has no values yet.
                        Vector<Hashtable<Integer, String>> prodValuesList = visibleScreenFormValues.get(prodId);
                        if (prodValuesList == null) {
                            prodValuesList = new Vector<>();
                            prodValuesList.add(new Hashtable<>());
                            visibleScreenFormValues.put(prodId, prodValuesList);
                        }
                        prodValuesList.get(0).put(fieldNum, oneOfAvailable ? "1" : "0");
                        mainRecyclerAdapter.notifyDataSetChanged();
                        fixedColumnAdapter.notifyDataSetChanged();
                        onSimpleFormItemValueChanged(item);
                    }
                }
            } );
            if (isEditable) {
                // Read-only dialogs offer only OK.
                b.setNegativeButton(R.string.button_cancel_label, (dialogInterface, i) -> dialogInterface.dismiss());
            }
        }
        dialog = b.create();
        // Only the filter dialog is kept in listingDialog; product dialogs are returned and not
        // stored.
        if (prodId == null) {
            listingDialog = dialog;
        }
        return dialog;
    }

    /**
     * Keeps shelfDataList order and includes only entries shown in shelfItems plus the extra WPP
     * entry.
     */
    private CharSequence[] getItemsToDialog(Vector<String> shelfItems, String extraWppShelfItem) {

        CharSequence[] itemsTmp = new CharSequence[shelfDataList.size()];

        int i = 0;
        for (ShelfData shelfData: shelfDataList) {
            if(shelfItems.contains(shelfData.getTitle())) {
                itemsTmp[i] = shelfData.getTitle();
                i++;
            } else {
                if(shelfData.getTitle().equals(extraWppShelfItem)) {
                    itemsTmp[i] = extraWppShelfItem;
                    i++;
                }
            }
        }
        return itemsTmp;
    }

    /**
     * Reads a comma-separated list of types. "not_exist" marks an unset key and yields null,
     * meaning no filter. Parts are not trimmed: "A, B" gives "A" and " B".
     */
    private List<String> getShelfsIdToShow() {
        String register = SysRegistryUtils.getInstance().getStringRegistryValue("szablon_polki_wyswietlaj_typy_uinum" + formId, "not_exist");
        if (register.equals("not_exist")) {
            return null;
        } else {
            return Arrays.asList(register.split(","));
        }
    }

    /**
     * Collects product names from ONGOING WPP rows only. A row whose wpzEnumObject is "2" is
     * expanded to its product list by item id; any other row contributes its own name.
     */
    private void getWppOngoingProductsId() {
        WppItemListSingleton.getInstance().getWppItemList(getContext(), String.valueOf(customerId),
                multilineRowWPPList -> multilineRowWPPList
                        .stream()
                        .filter(item -> item.getWppItemType() == WppItem.WppItemType.ONGOING)
                        .collect(Collectors.toList())
                        .forEach(item -> item.getMultilineRowItemList()
                                .forEach(item1 -> {
                                    if (item1.wpzEnumObject.equals("2")) {
                                        List<String> prodList = WppProductReader.getProductList(String.valueOf(
                                                item1.getItemId()));
                                        for (String prodName : prodList) {
                                            addProductToList(prodName);
                                        }
                                    } else {
                                        addProductToList(String.valueOf(item1.name));
                                    }
                                })
                        )
        );
    }

    /**
     * Skips names already present, so the list has no duplicates.
     */
    private void addProductToList( String prodName ) {
        if ( !ongoingProductNameList.contains( prodName ) )
            ongoingProductNameList.add( prodName );
    }

    private void buildSearchDialog(String strToScanner) {
        final Activity act = mActivity;
        searchDialog = new Dialog( mActivity );
        searchDialog.setTitle(R.string.app_name);

        LayoutInflater li = (LayoutInflater) mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View searchDialogView = li.inflate( R.layout.monitoring_dialog_search, null );

        final Button okButton = searchDialogView.findViewById( R.id.monitoringSearchDialogOkButton );
        okButton.setEnabled( false );
        final TextView searchTextView = searchDialogView.findViewById( R.id.monitoringSearchDialogNameTextView );
        // The text is set before the watcher is attached, so a prefilled value leaves OK disabled
        // until the user edits the field.
        searchTextView.setText(strToScanner);
        searchTextView.addTextChangedListener( new TextWatcher() {
            public void afterTextChanged( Editable s ) {
            }

            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                if ( s.length() == 0 )
                    okButton.setEnabled( false );
                else
                    okButton.setEnabled( true );
            }
        } );
        okButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                String textFromTextField = searchTextView.getText().toString();
                // Trimmed, so whitespace-only input searches with an empty word, the same as Skip.
                searchWord = textFromTextField.trim();
                searchByWordChanged = true;
                new MonitoringDataManager().execute(2);
                searchDialog.dismiss();
            }
        } );
        Button cancelButton = searchDialogView.findViewById( R.id.monitoringSearchDialogCancelButton );
        cancelButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                searchDialog.dismiss();
            }
        } );
        Button scanButton = searchDialogView.findViewById( R.id.monitoringSearchDialogScanButton );
        scanButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                searchDialog.dismiss();
                QRCodeScanner.openInActivity( act, getContext(), SCAN_REQUEST_CODE );
            }
        } );
        Button skipButton = searchDialogView.findViewById( R.id.monitoringSearchDialogSkipButton );
        skipButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                searchTextView.setText("");
                searchWord = "";
                searchByWordChanged = true;
                new MonitoringDataManager().execute(2);
                searchDialog.dismiss();
            }
        } );

        searchDialog.setContentView( searchDialogView );
        // Back dismisses the dialog; a tap outside it does not.
        searchDialog.setCancelable( true );
        searchDialog.setCanceledOnTouchOutside( false );

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom( searchDialog.getWindow().getAttributes() );
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.horizontalMargin = 10.0F;
        searchDialog.getWindow().setAttributes( lp );
    }

    private void showProductOnlineCardQuestionDialog(final String prodCardUrl) {
        final Activity act = mActivity;
        AlertDialog.Builder builder = new AlertDialog.Builder( mActivity );
        builder.setMessage(R.string.message_product_online_card_question).setCancelable( false )
                .setPositiveButton( getString( R.string.button_yes_label ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        dialog.cancel();
                        try {
                            Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( prodCardUrl ) );
                            startActivity( i );
                        } catch ( Exception e ) {
                            Toast.makeText( act, R.string.message_user_action_error, Toast.LENGTH_LONG ).show();
                        }
                    }
                } )
                .setNegativeButton( getString( R.string.button_no_label ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        dialog.cancel();
                    }
                } );
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void saveMonitoring(String stringToSave, List<ContentValues> cvList, List<ContentValues> cvShelvesList, String signatureFilePath) {
        visitFormDataTask = new VisitFormDataTask( getContext(), 3, this, visitId, formId, customerId, startDate, merchantId );
        visitFormDataTask.setStringToSave(stringToSave);
        visitFormDataTask.setCvList(cvList);
        visitFormDataTask.setShelvesCvList( cvShelvesList );
        visitFormDataTask.setSignaturePath(signatureFilePath);
        // New forms run the task with mode 2, existing forms with mode 1.
        if (isNewForm)
            visitFormDataTask.execute(2);
        else
            visitFormDataTask.execute(1);
    }

    private void makeOutputData() {
        // When a signature is required, parsing is not started here; the signature screen comes
        // first.
        if(isSignatureObligatory) {
            startSignatureScreen();
        } else {
            showProgress();
            new MonitoringDataParser( mActivity).execute(1);
        }
    }

    private void startSignatureScreen() {
        Timber.tag("DEBUG_TAG").d("Starting trace: %s Form id %s", Traces.SIGNATURE_SCREEN, formId);
        Map<String,Object> params = new HashMap<>();
        params.put("PMT_NUM1", formId);

        PerformanceTrace signatureDialogTrace =
                SfaPerformanceMonitor.getInstance().getTrace("SIGNATURE_QUESTION_DIALOG", params, false);
        DialogFactory.getAlertDialog(mActivity, getString(R.string.signature_obligatory_for_form_message), 1,
                    new DialogFactoryListener() {
                        @Override
                        public void dialogButtonPressed(int dialogType, int which) {
                            signatureDialogTrace.finish(false);
                            Intent intent = SimpleSignatureScreen.newInstance(mActivity, true);
                            intent.putExtra("FORM_ID", formId);
                            startActivityForResult(intent, SimpleSignatureScreen.GET_FORM_SIGNATURE_REQUST);
                        }
                    }
            ).show();
        // Started after show(). The trace is finished when the dialog button is pressed.
        signatureDialogTrace.start();
    }

    private void checkFormReport() {
        // startActivityForResult needs the fragment attached, so nothing happens when it is
        // detached or has no activity.
        if (isAdded() && mActivity != null) {
            Intent intent = new Intent(mActivity, ReportScreen.class);
            intent.putExtra("report_screen_report_mode", 3);
            intent.putExtra("customer_id", String.valueOf(customerId));
            intent.putExtra("report_of_audited_rep", false);
            startActivityForResult(intent, GENERATE_FORM_REPORT_REQUEST_CODE);
        }
    }

    private void showSaveQuestionDialog() {
        Map<String,Object> params = new HashMap<>();
        params.put("PMT_NUM1", formId);
        PerformanceTrace questionDialogTrace =
                SfaPerformanceMonitor.getInstance().getTrace(Traces.QUESTION_DIALOG, params, false);
        AlertDialog.Builder builder = new AlertDialog.Builder( mActivity );
        builder.setMessage(R.string.message_data_changed).setCancelable( false )
                .setPositiveButton( getString( R.string.button_yes_label ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        questionDialogTrace.finish(false);
                        dialog.cancel();
                        saveForm();
                        // Set only after saveForm() returns.
                        isSaveForm = true;
                    }
                } )
                .setNegativeButton( getString( R.string.button_no_label ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        questionDialogTrace.finish(false);
                        dialog.cancel();
                        // isSaved is static, so it is reset after use to keep a later instance
                        // from closing with OK.
                        if (isSaved) {
                            closeWithResultOK();
                            isSaved = false;
                        } else {
                            closeWithoutSave();
                        }
                    }
                } );
        AlertDialog alert = builder.create();
        alert.show();
        questionDialogTrace.start();
    }

    public boolean saveForm() {
        boolean isValid = false;
        int fieldNum = checkMandatoryFields();
        if (fieldNum < 0) {

            isValid = checkJoinedFieldEditing();
            if (isValid) {
                checkFormReport();
            }

        } else {
            showMandatoryField(fieldNum);
            isValid = false;
        }

        SharkBlueRunningServiceSharedData dane = SharkBlueRunningServiceSharedData.getInstance();
        if (!BlueSharkOfflineVisitData.getInstance().isReadBlueSharkDataOffline()
                && !dane.isEmpty()
                && !dane.isDataDownloaded()
                && dane.getFormId().equalsIgnoreCase(String.valueOf(formId))) {

            Timber.i("Stoping shark blue RMF - 5564");

            Bundle bundle = new Bundle();
            bundle.putString("customer_id",
                    dane.getCustomerId());
            bundle.putString("visit_id",
                    dane.getVisitId());
            bundle.putString("form_to_open",
                    dane.getFormId());
            bundle.putString("startDate",
                    dane.getStartDate());
            dane.setEmpty();
            SharkBlueRunningServiceSharedData.manageSharkBlueBackgroundService(this.getContext(),
                    "STOP", bundle);

        }

        return isValid;
    }

    @Override
    public Context getFormDataTaskContext() {
        return getContext();
    }


    private void moveBrandSpinnerToProductsBrand(String brandName) {
        int currentBrand = -1;
        for (int i = 0; i < brandsSpinnerValues.size(); i++) {
            if (brandName.equals(brandsSpinnerValues.get(i)[0])) {
                currentBrand = i;
                break;
            }
        }

        if (currentBrand != -1) {
            if (orderShelves != null) {
                currentBrand += orderShelves.size();
            }
        }

        if (currentBrand > -1) {
            try {
                brandsSpinner.setSelection(currentBrand, false);
            } catch (Exception e) {
            }
        }
    }

    private int getFixedColumnWidth() {
        SharedPreferences sharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);
        int defaultValue = tableColumnWidth;
        return sharedPref.getInt(getPreferenceColumnWidthName(0), defaultValue);
    }


    private boolean insertDataFromBlueSharkByFormLauncher(FormLauncher formLauncher) {

        boolean launch = false;
        if (formLauncher.isLaunchForm() && isInsertDataFromBlueSharkAvailable()) {
            SharkBlueRunningServiceSharedData dane = SharkBlueRunningServiceSharedData.getInstance();

            if (dane.isEmpty()) {
                launch = true;
            }
        }
        return launch;
    }

    private boolean separeteByLine(int p) {

        boolean separate = false;
        int current = p;

        if (products.size() > (current + 1)) {

            String bundleValue = products.get(current + 1)[12];

            if (screenMode == 4 || screenMode == 6) {
                SysRegistryUtils regUtils = SysRegistryUtils.getInstance();

                if (regUtils.getRegistryValue("sales_doc_show_product_bundles_on_top", 0) != 1 || bundleValue == null || (!bundleValue.equals("2"))) {
                    if (!products.get(current + 1)[5].equals(products.get(current)[5])) {
                        separate = true;
                    }
                }
            }
        }

        return separate;
    }

    private String[] prepareData() {
        String[] data = new String[100];

        for (int i = 0; i < 100; i++) {
            data[i] = "blabal " + i;
        }

        return data;
    }

    @Override
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void loadEcod() {

        if (ecodData != null) {
            ecodData.clear();

            if (mActivity instanceof OrderScreen) {
                supplierId = ((OrderScreen) mActivity).getSupplierId();
            }

            if (supplierId != null && !supplierId.isEmpty()) {

                String sqlUniqueId = null;

                for (int i = 0; i < formItems.size(); ++i) {
                    if (formItems.get(i).getFieldNum() == 93) {

                        sqlUniqueId = formItems.get(i).getDefaultValue();
                        break;
                    }
                }

                final SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

                Cursor localCursor = db.query("SQL_ZAPYTANIE",
                        new String[]{"SQLZ_ZAPYTANIE"}, "SQLZ_ID = ?",

                        new String[]{sqlUniqueId}, null, null,
                        null);

                String sql = null;
                if (localCursor.moveToFirst()) {
                    sql = localCursor.getString(0);
                }

                localCursor.close();
                if (sql != null) {

                    sql = sql.replace("$CustomerID$", String.valueOf(customerId));
                    sql = sql.replace("$SupplierID$", supplierId);

                    final SQLiteDatabase db1 = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

                    Cursor dataPull = db1.rawQuery(sql, null);

                    while (dataPull.moveToNext()) {
                        ecodData.put(dataPull.getString(0), dataPull.getString(1));
                    }
                    dataPull.close();
                }
            }
        }
    }

    public static Map<String, String> loadVoucherExtraData(int fieldNum, String extraBarcode, Vector<SimpleFormItem> formItems, int customerId) {
        String sqlUniqueId = null;

        for (SimpleFormItem item : formItems) {
            if (item.getFieldNum() == fieldNum) {
                sqlUniqueId = item.getDefaultValue();
                break;
            }
        }

        final SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

        Cursor localCursor = db.query("SQL_ZAPYTANIE",
                new String[]{"SQLZ_ZAPYTANIE"}, "SQLZ_ID = ?",

                new String[]{sqlUniqueId}, null, null,
                null);

        String sql = null;
        if (localCursor.moveToFirst()) {
            sql = localCursor.getString(0);
        }

        localCursor.close();

        Map<String, String> values = new HashMap<>();
        if (sql != null) {

            String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);

            sql = sql.replace("$CustomerID$", String.valueOf(customerId));
            sql = sql.replace("$RepID$", repId);
            sql = sql.replace("$BarcodeList$", extraBarcode);

            final SQLiteDatabase db1 = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor dataPull = db1.rawQuery(sql, null);

            while (dataPull.moveToNext()) {
                values.put(dataPull.getString(0), dataPull.getString(1));
            }
            dataPull.close();
        }

        return values;
    }


    public static String getAllBarcodesAsString(Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues) {

        StringBuilder barcodes = new StringBuilder();

        for (Vector<Hashtable<Integer, String>> formData : visibleScreenFormValues.values()) {
            for (Hashtable<Integer, String> currentFormData : formData) {

                String barcode = currentFormData.get(106);
                barcodes.append(barcode);
                barcodes.append(", ");
            }
        }

        return barcodes.length() > 2 ? barcodes.substring(0, barcodes.length() - 2) : "";
    }


    private void clearRowsWithJustUom() {

        // Removes rows that hold no value besides the UOM field and field 3
        boolean containsUOM = false;
        if (formItems != null) {
            for (SimpleFormItem item : formItems) {
                if (item.getFieldNum() == UOM_FIELD_NUM) {
                    containsUOM = true;
                }
            }
        }


        if (containsUOM && visibleScreenFormValues != null) {
            Iterator<Vector<Hashtable<Integer, String>>> iterator = visibleScreenFormValues
                    .values().iterator();

            while (iterator.hasNext()) {
                Vector<Hashtable<Integer, String>> rows = iterator.next();
                Hashtable<Integer, String> content = rows.get(0);
                boolean is = false;

                for (Map.Entry<Integer, String> entry : content.entrySet()) {
                    if (entry.getKey() != UOM_FIELD_NUM && entry.getKey() != 3) {
                        if (entry.getValue() != null && entry.getValue().length() > 0) {
                            is = true;
                            break;
                        }
                    }
                }

                if (!is) {
                    iterator.remove();
                }
            }
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int pos,
                               long p) {

        Bpower2Logs.Companion.i(TAG, "onItemSelected " + pos);

        if (ignoreOnItemSelected) {
            ignoreOnItemSelected = false;
        } else {
            if (adapter == filterOneSpinner) {
                if (pos > 0) {
                    rebuildFilterTwoSpinner(pos, 0);
                } else {
                    filterTwoSpinner.setSelection(0);
                    filterTwoSpinner.setEnabled(false);
                }
            } else if (adapter == brandsSpinner) {
                if (orderShelves != null && pos < orderShelves.size()) {
                    shelfSelectedPos = pos;
                    filterList();
                } else {
                    int shelfSize = orderShelves != null ? orderShelves.size() : 0;
                    String brandNumber = brandsSpinnerValues.get(pos - shelfSize)[0];
                    int moveToPos = 0;
                    if (!brandNumber.equals("0")) {
                        moveToPos = -1;
                        for (int i = 0; i < products.size(); i++) {
                            boolean moveScroll;

                            String isBundle = products.get(i)[12];
                            if (isBundle != null && isBundle.equals("2")) {
                                moveScroll = false;
                            } else {
                                String prodBrandNumber = products.get(i)[5];
                                moveScroll = brandNumber.equals(prodBrandNumber);
                            }

                            if (moveScroll) {

                                moveToPos = i;
                                break;
                            }
                        }

                    }

                    Bpower2Logs.Companion.i(TAG, "brandsSpinner:" + moveToPos);
                    if (moveToPos > -1) {
                        scrollToPostion(moveToPos);
                    }

                }
            }
        }
    }

    @Override
    public void onSimpleFormItemValueChanged(SimpleFormItem formItem) {
        if (screenMode == 0 || screenMode == 5) {
            if (visibleScreenFormValues != null) {
                String currentProductId = (String) formItem
                        .buildView(mActivity).getTag(R.string.tag_product_id);

                if (visibleScreenFormValues.get(currentProductId) != null) {
                    if (formItem.getType() == 29) {
                        visibleScreenFormValues.get(currentProductId).get(0).put(100204, formItem.getCurrentFilePath());
                    }

                    visibleScreenFormValues.get(currentProductId).get(0)
                            .put(formItem.getFieldNum(), formItem.getValue());
                } else {
                    if (formItem.isValueChanged()) {


                        Hashtable<Integer, String> formValues = new Hashtable<Integer, String>();
                        formValues.put(formItem.getFieldNum(), formItem.getValue());
                        if (formItem.getType() == 29) {
                            formValues.put(100204, formItem.getCurrentFilePath());
                        }

                        Vector<Hashtable<Integer, String>> formValuesArrays = new Vector<>();
                        formValuesArrays.add(formValues);
                        visibleScreenFormValues.put(currentProductId, formValuesArrays);
                    }
                }

                if (formItem.getType() == 33) {
                    String currentValue = formItem.getValue();
                    formItem.registerSubformListener(mActivity, currentValue);
                    formItem.setVisitId(visitId);
                } else if (formItem.getType() == 34) {
                    boolean collectiveResult = false;
                    for (ShelfAvailabilityItem item : shelfAvailabilityMap
                            .get(currentProductId)) {
                        if (item.available) {
                            collectiveResult = true;
                        }
                    }

                    if (visibleScreenFormValues.get(currentProductId) != null) {

                        if (visibleScreenFormValues.get(currentProductId).get(0)
                                .get(collectiveListingFieldNum) == null
                                || visibleScreenFormValues.get(currentProductId).get(0)
                                .get(collectiveListingFieldNum).equals("1") != collectiveResult) {


                            String resultAsString = collectiveResult ? "1" : "0";

                            if (visibleScreenFormValues.get(currentProductId).get(0).get(collectiveListingFieldNum) == null) {
                                visibleScreenFormValues.get(currentProductId).get(0)
                                        .put(collectiveListingFieldNum, resultAsString);
                            }

                            if ((monitoringFormItems.get(currentProductId) != null)) {

                                for (SimpleFormItem item : monitoringFormItems.get(currentProductId)) {

                                    if (item.getFieldNum() == collectiveListingFieldNum) {
                                        item
                                                .setValue(resultAsString);
                                        break;
                                    }
                                }

                            }

                            visibleScreenFormValues.get(currentProductId).get(0)
                                    .put(collectiveListingFieldNum, resultAsString);
                            formItem.setRevalidateForm(true);
                        }
                    } else {
                        if (collectiveResult) {
                            addProductToVisibleForm(currentProductId);
                            visibleScreenFormValues.get(currentProductId).get(0)
                                    .put(collectiveListingFieldNum, "1");
                            formItem.setRevalidateForm(true);
                        }
                    }

                } else if (useListings && formItem.getType() == 3
                        && formItem.getFieldNum() == collectiveListingFieldNum
                        && shelfAvailabilityMap.get(currentProductId) != null) {

                    for (ShelfAvailabilityItem item : shelfAvailabilityMap
                            .get(currentProductId)) {
                        item.available = formItem.getValue()
                                .equals("1") ? true : false;
                    }
                }

                setCurrentProductInfo(currentProductId);

                if (formItem.isRevalidateForm() || formItem.getType() == 7) {
                    formItem.setRevalidateForm(false);

                    mainRecyclerAdapter.notifyDataSetChanged();
                    fixedColumnAdapter.notifyDataSetChanged();
                }

                if (isUomChangeAvailable && formItem.isNotifyDataHasChanged()) {
                    formItem.setNotifyDataHasChanged(false);
                    String[] data = countQuantityAndVolume();
                    String text = getString(R.string.quantity_label) + ": " + data[0] + ", "
                            + getString(R.string.volume_label) + ": " + data[1] + " "
                            + getString(R.string.volume_unit_label);
                    ((TextView) fragmentView.findViewById(R.id.amountSummaryTextView)).setText(text);
                }

                // Observers
                try {
                    for (SimpleFormItem item : formItemObservers.get(Integer.parseInt(currentProductId)).get(formItem.getFieldNum())) {
                        item.notifyFormValueChanged();
                    }
                } catch (Exception e) {
                }
                if (columnObservers != null) {
                    List<SimpleFormItem> temp = columnObservers.get(formItem.getFieldNum());
                    if (temp != null) {
                        for (SimpleFormItem item : temp) {
                            item.notifyFormValueChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false and shows a toast on the first offending row when a required reason is
     * missing, so the form must stay open. Two independent checks run in order, and the second
     * runs only if the first passed.
     */
    private boolean checkJoinedFieldEditing() {

        boolean canClose = true;
        int reasonFieldNum = 0;
        int usedFieldNum = 0;
        String checkedProduct = null;
        int checkedRow = -1;

        // First check: on shelves flagged as needing a reason, every product needs a reason unless
        // its "used" field holds "1". A reason that still equals the field's default value counts
        // as not given.
        if ((SysRegistryUtils.getInstance()
                .getRegistryValue("szablon_polki_wymagalnosc_powodu_uinum" + formId, 0) == 1)) {

            usedFieldNum = SysRegistryUtils.getInstance().getRegistryValue(
                    "szablon_polki_pole_nr_uinum" + formId, 0);
            reasonFieldNum = SysRegistryUtils.getInstance().getRegistryValue(
                    "szablon_polki_pole_nr_powod_uinum" + formId, 0);
            SimpleFormItem itemReason = null;
            // If several form items share the reason field number, the last one wins.
            for (int i = 0; i < formItems.size(); i++) {
                if (formItems.get(i).getFieldNum() == reasonFieldNum) {
                    itemReason = formItems.get(i);
                }
            }

            Vector<String> selectedList = ProductsList.getInstance()
                    .getCurrentlySetShelves();
            if (selectedList != null) {
                canClose = true;
                for (String selectedId : selectedList) {

                    Bpower2Logs.Companion.i(TAG, "Checking shelf ID:" + selectedId);
                    if (!ProductsList.getInstance()
                            .getShelfById(selectedId).isMandatoryReason())
                        continue;
                    for (String prodId : ProductsList.getInstance()
                            .getShelfById(selectedId).getShelfProductsList()) {
                        checkedProduct = prodId;
                        Hashtable<Integer, String> tempData = null;
                        // A product with no entry in the map throws here; that is caught and
                        // treated the same as a product with no values, which blocks closing.
                        try {

                            tempData = visibleScreenFormValues.get(checkedProduct).get(0);
                        } catch (Exception e) {
                            Bpower2Logs.Companion.i(TAG, "Checked prod has no value");

                        }
                        if (tempData == null) {
                            canClose = false;
                            break;
                        } else {
                            // With no reason field configured, only the presence of values is
                            // checked.
                            if (itemReason == null) {
                                continue;
                            }
                            if (tempData.get(usedFieldNum) == null
                                    || !tempData.get(usedFieldNum).equals("1")) {
                                if (tempData.get(reasonFieldNum) == null
                                        || tempData.get(reasonFieldNum).equals(itemReason.getDefaultValue())) {
                                    canClose = false;
                                    break;
                                }
                            }
                        }
                    }
                    // The offending product is looked up among the rows shown. If it is not shown,
                    // nothing can be scrolled to, so this shelf is let through and the next shelf
                    // is checked.
                    if (!canClose) {

                        for (int a = 0; a < products.size(); a++) {
                            if (checkedProduct.equals(products.get(a)[0])) {
                                checkedRow = a;
                                break;
                            }
                        }
                        if (checkedRow != -1) {
                            scrollToPostion(checkedRow);
                            Bpower2Logs.Companion.i(TAG, "The winner is prod ID:" + checkedProduct + " at position:" + checkedRow + " shelfId " + selectedId);
                            Toast.makeText(
                                    mActivity,
                                    getString(R.string.monitoring_needed_empty_field_first_part)
                                            + " \"" + products.get(checkedRow)[1]
                                            + "\" "
                                            + getString(R.string.monitoring_needed_empty_field_second_part)
                                            + " \"" + itemReason.getLabel() + "\".",
                                    Toast.LENGTH_LONG).show();

                            // Stops at the first failing shelf so only one toast appears.
                            break;
                        } else {
                            canClose = true;
                            continue;
                        }

                    }
                }
            }
        }
        // rows whose checked fields hold the configured values need a reason to be set
        if (canClose && SysRegistryUtils.getInstance().getRegistryValue(
                "form_row_reason_required_uin" + formId, 0) == 1) {
            // The two lists are paired by position: field number k must hold value k. Example:
            // "5,7" with "0,1" means field 5 empty or 0 and field 7 equal to 1. A parse error
            // leaves the lists with different sizes, and then the whole check is skipped.
            Vector<Integer> fieldsNoCheck = new Vector<>();
            Vector<String> fieldsEqual = new Vector<>();
            try {
                String tempString = SysRegistryUtils.getInstance()
                        .getStringRegistryValue("form_row_reason_fields_no_check_uin" + formId, "");
                if (tempString != null && !tempString.equals("")) {
                    String[] data = tempString.split(",");
                    for (String str : data) {

                        fieldsNoCheck.add(Integer.parseInt(str.trim()));
                    }
                }
                tempString = SysRegistryUtils.getInstance()
                        .getStringRegistryValue("form_row_reason_fields_equal_uin" + formId, "");
                if (tempString != null && !tempString.equals("")) {
                    String[] data = tempString.split(",");
                    for (String str : data) {
                        fieldsEqual.add(str.trim());
                    }
                }
            } catch (Exception e) {

            }
            int reasonMandatoryNum = SysRegistryUtils.getInstance()
                    .getRegistryValue("form_row_reason_fields_no_mandatory_uin"
                            + formId, 0);
            SimpleFormItem itemOfNoMandatory = null;
            for (int i = 0; i < formItems.size(); i++) {
                if (formItems.get(i).getFieldNum() == reasonMandatoryNum) {
                    itemOfNoMandatory = formItems.get(i);
                }
            }
            if (fieldsNoCheck.size() > 0 && fieldsEqual.size() > 0 && fieldsNoCheck.size() == fieldsEqual.size()) {

                String checkedProdId = null;
                checkedRow = -1;

                for (int a = 0; a < products.size(); a++) {
                    checkedProdId = products.get(a)[0];
                    checkedRow = a;
                    Hashtable<Integer, String> tempData = null;
                    try {
                        tempData = visibleScreenFormValues.get(checkedProdId).get(0);
                    } catch (Exception e) {
                        Bpower2Logs.Companion.i(TAG, "Checked prod has no value");
                    }

                    // A row needs a reason only if every listed field matches its value. A missing
                    // field matches an expected "" or "0" and nothing else, so a row with no
                    // values at all needs a reason only when every expected value is empty or 0.
                    boolean needReasonCheckInThisRow = false;
                    if (tempData == null) {
                        needReasonCheckInThisRow = true;
                        for (int k = 0; k < fieldsNoCheck.size(); k++) {
                            if (needReasonCheckInThisRow) {
                                if (fieldsEqual.get(k).equals("") || fieldsEqual.get(k).equals("0")) {
                                    needReasonCheckInThisRow = true;
                                } else {
                                    needReasonCheckInThisRow = false;
                                }
                            }
                        }
                    } else {
                        needReasonCheckInThisRow = true;
                        for (int k = 0; k < fieldsNoCheck.size(); k++) {
                            if (needReasonCheckInThisRow) {
                                if (tempData.get(fieldsNoCheck.get(k)) != null || !(fieldsEqual.get(k).equals("") || fieldsEqual.get(k).equals("0"))) {
                                    if ((tempData.get(fieldsNoCheck.get(k)) != null && tempData.get(fieldsNoCheck.get(k)).equals(fieldsEqual.get(k)))) {
                                        needReasonCheckInThisRow = true;
                                    } else {
                                        needReasonCheckInThisRow = false;
                                    }
                                }
                            }
                        }
                    }
                    // As in the first check, a reason equal to the item's default value counts as
                    // missing.
                    if (needReasonCheckInThisRow && itemOfNoMandatory != null) {
                        if (tempData == null || tempData.get(reasonMandatoryNum) == null) {
                            canClose = false;
                            break;
                        } else {

                            if (tempData.get(reasonMandatoryNum).equals(
                                    itemOfNoMandatory.getDefaultValue())) {
                                canClose = false;
                                break;
                            }
                        }
                    }

                }
                // After the break, checkedRow is the failing row; if the loop ended without a
                // failure, canClose stays true and nothing is shown.
                if (!canClose) {
                    if (checkedRow > -1) {
                        scrollToPostion(checkedRow);
                    }
                    Bpower2Logs.Companion.i(TAG, "The winner is prod ID:null at position:" + checkedRow);
                    Toast.makeText(
                            mActivity,
                            getString(R.string.monitoring_needed_empty_field_first_part)
                                    + " \"" + products.get(checkedRow)[1]
                                    + "\" "
                                    + getString(R.string.monitoring_needed_empty_field_second_part)
                                    + " \"" + itemOfNoMandatory.getLabel() + "\".",
                            Toast.LENGTH_LONG).show();

                }
            }
        }
        return canClose;
    }

    /**
     * filterTwoIndex is compared with the item id in column 0, not with a list position. The
     * spinner selects the position of the matching id, or the first item if no id matches. Column
     * 1 holds the label.
     */
    private void rebuildFilterTwoSpinner(int filterOneIndex, int filterTwoIndex) {

        String filterOneId = ProductsList.getInstance().getFilterOneItems()
                .get(filterOneIndex)[0];
        Vector<String[]> productsGroupItems = ProductsList.getInstance()
                .getFilterTwoData(filterOneId);
        Vector<String> filterTwoValues = new Vector<>();
        int newFilterIndex = 0;
        for (int a = 0; a < productsGroupItems.size(); a++) {
            filterTwoValues.add(productsGroupItems.get(a)[1]);
            if (productsGroupItems.get(a)[0].equals(filterTwoIndex + "")) {
                newFilterIndex = a;
            }
        }

        ArrayAdapter<String> filterTwoArrayAdapter = new ArrayAdapter<>(
                mActivity, android.R.layout.simple_spinner_item,
                filterTwoValues);
        filterTwoArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterTwoSpinner.setAdapter(filterTwoArrayAdapter);
        filterTwoSpinner.setSelection(newFilterIndex);
        filterTwoSpinner.setEnabled(true);
    }

    /**
     * An id with a dash carries a batch after it: "123-45" looks up batch "45". Only the part
     * between the first and second dash is used. An id without a dash means batch "0".
     */
    private Hashtable<Integer, String> getProductData(String productId) {

        if (productId.indexOf("-") > -1) {
            return getProductData(productId,
                    productId.split("-")[1].trim());
        } else {
            return getProductData(productId, "0");
        }

    }

    private Hashtable<Integer, String> getProductData(String productId, String batchId) {

        productId = ProdInfoParser.cleanProductIdToProdinfoForm(productId);

        // For barcode or card-code stock (except global store documents), the batch is matched
        // against field 106 of each row, and a miss returns null rather than falling back to row
        // 0.
        if (isBarcodeOrCardCodeStockType() && !isGlobalStoreDoc) {
            Vector<Hashtable<Integer, String>> tempList = visibleScreenFormValues.get(productId);
            if (tempList != null) {
                for (Hashtable<Integer, String> product : tempList) {
                    if (batchId.equals(product.get(106))) {
                        return product;
                    }
                }
            }
            return null;
        } else {
            // Goes to the branch below when the product has several rows, or when a real batch was
            // given and row 0 carries field 104.
            if (visibleScreenFormValues != null && visibleScreenFormValues.get(productId) != null && (visibleScreenFormValues.get(productId).size() > 1 || (!batchId.equals("") && !batchId.equals("0") && visibleScreenFormValues.get(productId).get(0) != null && visibleScreenFormValues.get(productId).get(0).get(104) != null))) {
                // A real batch (not "" or "0") selects the row whose field 104 equals it; no match
                // returns null.
                if (!batchId.equals("") && !batchId.equals("0") && visibleScreenFormValues.get(productId).get(0) != null && visibleScreenFormValues.get(productId).get(0).get(104) != null) {
                    Hashtable<Integer, String> tempData;

                    for (int a = 0; a < visibleScreenFormValues.get(productId).size(); a++) {
                        if (visibleScreenFormValues.get(productId).get(a).get(104).equals(batchId)) {
                            tempData = visibleScreenFormValues.get(productId).get(a);
                            Bpower2Logs.Companion.i(RecyclerMonitoringFragment.class.getSimpleName(), "found product with batch number id:" + batchId);
                            return tempData;
                        }

                    }

                    return null;
                } else {
                    // With no batch, rows are merged into a clone of row 0, so the stored row 0
                    // keeps its own quantity. For example, rows holding "3" and "5" in the special
                    // quantity field return a copy holding "8".
                    Hashtable<Integer, String> tempData;
                    tempData = (Hashtable<Integer, String>) visibleScreenFormValues.get(productId).get(0).clone();
                    int allProdInPisces = 0;
                    int allProdInPiscesOld = 0;
                    Hashtable<Integer, String> tempData2 = null;
                    for (int a = 0; a < visibleScreenFormValues.get(productId).size(); a++) {
                        tempData2 = visibleScreenFormValues.get(productId).get(a);
                        if (specialQuantityFieldNum > 0) {
                            try {
                                // Non-numeric or missing values are skipped, so they do not abort
                                // the sum.
                                allProdInPisces = allProdInPisces + Integer.parseInt(tempData2.get(specialQuantityFieldNum));
                            } catch (NumberFormatException e) {
                            }
                        } else {
                            if (tempData2.containsKey(101) && !tempData2.get(101).equals("")) {
                                allProdInPisces = allProdInPisces + Integer.parseInt(tempData2.get(101));
                            }
                        }
                        if (hasOldQuantityFieldNum && tempData2.get(103) != null && !tempData2.get(103).equals("")) {

                            allProdInPiscesOld = allProdInPiscesOld + Integer.parseInt(tempData2.get(103));
                        }
                    }
                    // Totals are written only when above 0, so a zero total keeps row 0's own
                    // value.
                    if (allProdInPisces > 0) {
                        if (specialQuantityFieldNum > 0) {
                            tempData.put(specialQuantityFieldNum, String.valueOf(allProdInPisces));
                        } else {

                            tempData.put(101, String.valueOf(allProdInPisces));
                        }

                    }
                    if (allProdInPiscesOld > 0) {

                        tempData.put(103, String.valueOf(allProdInPiscesOld));
                    }
                    return tempData;
                }

            } else {
                // A single row is returned as stored, not as a copy, so changes to it change the
                // map.
                if (visibleScreenFormValues != null && visibleScreenFormValues.get(productId) != null) {
                    return visibleScreenFormValues.get(productId).get(0);
                } else {
                    return null;
                }
            }
        }

    }

    /**
     * Fills productDiscounts for the given products. A product that already has a discount,
     * whether from an earlier call or an earlier cursor row, keeps it.
     */
    public void getDiscountForProducts(Vector<String[]> products) {
        // get discounts for products
        if (products == null || products.size() == 0) {
            return;
        }
        StringBuilder productsAsString = new StringBuilder("");
        // Holds the distinct ids still without a group discount; ids are removed as group
        // discounts are found.
        List<String> gtt_t3_ids = new ArrayList<>();

        for (String[] product : products) {
            productsAsString.append(product[0] + " ,");
            if (!gtt_t3_ids.contains(product[0])) {
                gtt_t3_ids.add(product[0]);
            }
        }

        // Drops the trailing comma: ids 7 and 9 give "7 ,9 ".
        String productsAsString2 = productsAsString.substring(0, productsAsString.length() - 1);
        String query = null;
        SimpleDateFormat prodinfoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date visitDate = new Date();
        // Ids and customerId are placed unquoted into the SQL. Both date bounds are strict, so a
        // discount starting or ending on the visit date is not matched.
        query = "select RBT_RABAT_MIN, GTT_ID_T3 from RABAT join GT3_T3 on "
                + "GTT_ID_GRUPA_T3 = RBT_ID_ZB_TOW where RBT_ENUM_MIEJSCE"
                + " = 2 and RBT_ENUM_TYP = 1 and RBT_ID_ZB_KLI = " + customerId
                + " and GTT_ID_T3 IN(" + productsAsString2 + ") and RBT_AKTYW = 1 "
                + " and RBT_DATA_OD < '" + prodinfoDateFormat.format(visitDate)
                + "' and RBT_DATA_DO > '" + prodinfoDateFormat.format(visitDate)
                + "' order by RBT_SORT";

        SQLiteDatabase dbRabat = SFARuntime.getInstance().getSfaDb()
                .getReadableDatabase();
        Cursor tempCursor = dbRabat.rawQuery(query, null);
        while (tempCursor.moveToNext()) {
            String tempDiscount = null;
            // Rows come ordered by RBT_SORT, so the first row per product wins.
            if (productDiscounts.get(tempCursor.getString(1)) == null) {
                tempDiscount = tempCursor.getString(0);
                productDiscounts.put(tempCursor.getString(1), tempDiscount);
                gtt_t3_ids.remove(tempCursor.getString(1));
            }


        }
        tempCursor.close();
        tempCursor = null;
        // products without a group discount fall back to the customer discount
        // not limited to products (RBT_ENUM_TOW = 0)
        String queryDiscount = "select RBT_RABAT_MIN from RABAT where RBT_ENUM_MIEJSCE"
                + " = 2 and RBT_ENUM_TYP = 1 and RBT_AKTYW = 1 and RBT_ID_ZB_KLI = "
                + customerId
                + " and RBT_ENUM_TOW = 0 "
                + " and RBT_DATA_OD < '"
                + prodinfoDateFormat.format(visitDate)
                + "' and RBT_DATA_DO > '"
                + prodinfoDateFormat.format(visitDate)
                + "' order by RBT_SORT";

        tempCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery(queryDiscount, null);
        String temp = null;
        // Only the first customer-wide discount by RBT_SORT is used, and it is applied to every
        // product left without a discount.
        if (tempCursor.moveToNext()) {
            temp = tempCursor.getString(0);
        }
        tempCursor.close();
        if (temp != null) {
            for (String product : gtt_t3_ids) {
                if (productDiscounts.get(product) == null) {

                    productDiscounts.put(product, temp);
                }
            }
        }
    }

    /**
     * Same lookup as above for one product, without caching: the first group discount by RBT_SORT,
     * else the first customer-wide one, else null.
     */
    public String getDiscountForProduct(String productID) {
        String discount = null;


        SimpleDateFormat prodinfoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date visitDate = new Date();
        String query = "select RBT_RABAT_MIN, RBT_SORT from RABAT join GT3_T3 on "
                + "GTT_ID_GRUPA_T3 = RBT_ID_ZB_TOW where RBT_ENUM_MIEJSCE"
                + " = 2 and RBT_ENUM_TYP = 1 and RBT_ID_ZB_KLI = " + customerId
                + " and GTT_ID_T3 = " + productID + " and RBT_AKTYW = 1 "
                + " and RBT_DATA_OD < '" + prodinfoDateFormat.format(visitDate)
                + "' and RBT_DATA_DO > '" + prodinfoDateFormat.format(visitDate)
                + "' order by RBT_SORT";

        SQLiteDatabase dbRabat = SFARuntime.getInstance().getSfaDb()
                .getReadableDatabase();
        Cursor tempCursor = dbRabat.rawQuery(query, null);

        while (tempCursor.moveToNext()) {

            discount = tempCursor.getString(0);
            break;


        }
        tempCursor.close();

        if (discount == null) {
            // fall back to the customer discount not limited to products
            // (RBT_ENUM_TOW = 0)
            String queryDiscount = "select RBT_RABAT_MIN, RBT_SORT from RABAT where RBT_ENUM_MIEJSCE"
                    + " = 2 and RBT_ENUM_TYP = 1 and RBT_AKTYW = 1 and RBT_ID_ZB_KLI = "
                    + customerId
                    + " and RBT_ENUM_TOW = 0 "
                    + " and RBT_DATA_OD < '"
                    + prodinfoDateFormat.format(visitDate)
                    + "' and RBT_DATA_DO > '"
                    + prodinfoDateFormat.format(visitDate)
                    + "' order by RBT_SORT";

            tempCursor = SFARuntime.getInstance().getSfaDb()
                    .getReadableDatabase().rawQuery(queryDiscount, null);

            while (tempCursor.moveToNext()) {
                discount = tempCursor.getString(0);
                break;


            }
            tempCursor.close();


        }
        return discount;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In portrait the window pans over the keyboard. In landscape it resizes, and the keyboard
        // is asked to stay visible and is toggled.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mActivity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            InputMethodManager imm = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

    }

    @Override
    public void dialogButtonPressed(int dialogId, int buttonId) {

        // -1 is DialogInterface.BUTTON_POSITIVE, so only the positive button acts; any other
        // button, or an unknown dialog id, does nothing.
        if (dialogId == 1001 && buttonId == -1) {
            new CheckMandatoryForInverseTask(mActivity).execute();
        }
        if (dialogId == 999 && buttonId == -1) {
            copyAllFormValues();
        }
    }

    /**
     * Builds one ContentValues per product row and form item. Returns null only if an input is
     * null. UMP_POZYCJA and UMP_ID_TOW3 both get the product id, so several rows of one product
     * give records with the same keys.
     */
    private List<ContentValues> prepareUiData(Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues, Vector<SimpleFormItem> sourceFormItems, int productsQtyOrWorth, int productsQty, boolean prepareForProdInfo) {
        String productKey;
        Vector<Hashtable<Integer, String>> productDataVector;
        Hashtable<Integer, String> productData;
        List<ContentValues> xmlData = new ArrayList<>();
        if (sourceFormItems == null || visibleScreenFormValues == null) {
            Bpower2Logs.Companion.i(TAG, "sourceFormItems is null");
            return null;
        }
        for (Iterator<String> iter = visibleScreenFormValues.keySet().iterator(); iter.hasNext(); ) {
            productKey = iter.next();
            //  keys is productId
            productDataVector = visibleScreenFormValues.get(productKey);
            for (int i = 0; i < productDataVector.size(); i++) {
                productData = productDataVector.get(i);
                for (int j = 0; j < sourceFormItems.size(); j++) {
                    // Only items numbered above 97 are saved.
                    if (sourceFormItems.get(j).getFieldNum() > 97) {

                        SimpleFormItem tempItem = sourceFormItems.get(j);
                        String tempValue = productData.get(tempItem.getFieldNum());
                        if (tempItem.getFieldNum() == 98) {
                            // field 98 is always saved as 0
                            tempValue = "0";
                        }
                        String productionCode = productData.get(100204);
                        // Type 29 values are reformatted from the production code only when saving
                        // for product info and the row has a production code.
                        if (prepareForProdInfo && tempItem.getType() == 29 && productionCode != null) {
                            tempValue = ProdInfoParser.prepareDataForSaving(productsQtyOrWorth, productsQty, tempValue, productionCode, tempItem.getDefaultValue(), tempItem.getType());
                        }
                        ContentValues data = new ContentValues();
                        data.put("UMP_FIELD_NUM", String.valueOf(tempItem.getFieldNum()));
                        data.put("UMP_POZYCJA", productKey);
                        data.put("UMP_ID_TOW3", productKey);
                        // The target column depends on the item type, so each record fills one
                        // typed value column.
                        String typeName = VisitFormDataTask.getUiFormWynikTypeName(tempItem.getType());

                        // Empty text is stored as null rather than "".
                        if (tempValue != null && tempValue.length() == 0) {
                            tempValue = null;
                        }
                        data.put(typeName, tempValue);
                        xmlData.add(data);
                    }
                }
            }
        }
        return xmlData;
    }

    /**
     * One record per shelf-availability entry for each type 34 item and each product in
     * visibleScreenFormValues. Products without shelf entries give no records, and several type 34
     * items repeat the same entries under their own field numbers.
     */
    public List<ContentValues> prepareShelvesUiData() {
        String productKey;
        List<ContentValues> xmlData = new ArrayList<ContentValues>();

        for (Iterator<String> iter = visibleScreenFormValues.keySet().iterator(); iter.hasNext(); ) {
            productKey = iter.next();
            // keys is productId
            for (int i = 0; i < formItems.size(); i++) {
                SimpleFormItem tempItem = formItems.get(i);
                if (tempItem.getType() == 34) {
                    if (shelfAvailabilityMap.get(productKey) != null) {
                        for (ShelfAvailabilityItem item : shelfAvailabilityMap.get(productKey)) {
                            ContentValues data = new ContentValues();
                            data.put("UMS_INT", item.available);
                            data.put("UMS_ID_SZPO", item.shelfId);
                            data.put("UMS_ID_TOW3", productKey);
                            data.put("UMS_FIELD_NUM", tempItem.getFieldNum());
                            data.put("UMS_POZYCJA", productKey);
                            xmlData.add(data);

                        }
                    }

                }
            }

        }
        return xmlData;
    }

    /**
     * Flattens uiData into one list per product id, one entry per batch; returns null when uiData
     * is null. The field tables are modified in place and put into the result as the same objects,
     * so later edits to the result also change uiData.
     */
    private Map<String, Vector<Hashtable<Integer, String>>> readUiData(Vector<SimpleFormItem> fields) {
        Map<String, Vector<Hashtable<Integer, String>>> data = null;

        if (uiData != null) {
            data = new LinkedHashMap<>();
            for (Map.Entry<Integer, Hashtable<String, Hashtable<Integer, String>>> entry : uiData.entrySet()) {
                Integer productId = entry.getKey();
                for (Map.Entry<String, Hashtable<Integer, String>> batchFieldsEntry : entry.getValue().entrySet()) {
                    Hashtable<Integer, String> fieldsEntry = batchFieldsEntry.getValue();
                    String batchId = batchFieldsEntry.getKey();
                    for (int j = 0; j < fields.size(); j++) {
                        // Field 3 and fields above 97 always get a key, with "" when the row had
                        // none, so later lookups of these fields never see null.
                        if (fields.get(j).getFieldNum() == 3 || fields.get(j).getFieldNum() > 97) {
                            SimpleFormItem formItem = fields.get(j);
                            if (fieldsEntry.get(formItem.getFieldNum()) == null) {
                                fieldsEntry.put(formItem.getFieldNum(), "");
                            }
                        }
                    }
                    String barCode = fieldsEntry.get(104);
                    // For non-barcode stock types an empty field 104 takes the batch id. Batch "0"
                    // is the key readOrderUiData uses for a missing batch, so it is never copied.
                    if (isNotBarcodeOrCardCodeStockType() && (barCode == null || barCode.length() == 0) && batchId != null && !batchId.equals("0")) {
                        fieldsEntry.put(104, batchId);
                    }
                    // Batches of one product are appended in Hashtable iteration order, which has
                    // no defined sequence.
                    Vector<Hashtable<Integer, String>> field_table = data.get(String.valueOf(productId));
                    if (field_table == null) {
                        field_table = new Vector<>();
                    }
                    field_table.add(fieldsEntry);
                    data.put(String.valueOf(productId), field_table);
                }
            }
        }
        return data;
    }

    /**
     * Loads order lines into uiData as product id -> batch id -> field number -> value. Returns
     * true only when rows exist; uiData is replaced only then, and an exception clears uiData and
     * returns false.
     */
    private boolean readOrderUiData() {
        boolean result = false;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

            cursor = db.rawQuery("select * from ZLECENIE_SP_POZ zsp where ZSZ_ID_ZSP = ?", new String[]{String.valueOf(orderId)});
            if (cursor.getCount() > 0) {
                Bpower2Logs.Companion.i(TAG, "readOrderUiData data found");

                uiData = new Hashtable<>();
                while (cursor.moveToNext()) {
                    Integer productId = cursor.getInt(cursor.getColumnIndex("ZSZ_ID_TOW3"));

                    Hashtable<String, Hashtable<Integer, String>> ui_batch_table = uiData.get(productId);
                    if (ui_batch_table == null) {
                        ui_batch_table = new Hashtable<>();
                        uiData.put(productId, ui_batch_table);
                    }

                    String batch_id = cursor.getString(cursor.getColumnIndex("ZSZ_ID_PARTIA"));
                    // A SQL NULL or the text "null" both become batch "0", so rows without a batch
                    // share one table per product.
                    if (batch_id == null || batch_id.compareToIgnoreCase("null") == 0) {
                        batch_id = "0";
                    }

                    Hashtable<Integer, String> ui_table = ui_batch_table.get(batch_id);
                    if (ui_table == null) {
                        ui_table = new Hashtable<>();
                        ui_batch_table.put(batch_id, ui_table);
                    }

                    // The first typed column that is neither NULL nor the text "null" wins, in the
                    // order INT, DEC, DATE, TXT, SLO. If none qualifies the value is "". A later
                    // row with the same product, batch and field overwrites an earlier one.
                    String value = "";
                    if (!cursor.isNull(cursor.getColumnIndex("ZSZ_INT")) && !cursor.getString(cursor.getColumnIndex("ZSZ_INT")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("ZSZ_INT"));
                    else if (!cursor.isNull(cursor.getColumnIndex("ZSZ_DEC")) && !cursor.getString(cursor.getColumnIndex("ZSZ_DEC")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("ZSZ_DEC"));
                    else if (!cursor.isNull(cursor.getColumnIndex("ZSZ_DATE")) && !cursor.getString(cursor.getColumnIndex("ZSZ_DATE")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("ZSZ_DATE"));
                    else if (!cursor.isNull(cursor.getColumnIndex("ZSZ_TXT")) && !cursor.getString(cursor.getColumnIndex("ZSZ_TXT")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("ZSZ_TXT"));
                    else if (!cursor.isNull(cursor.getColumnIndex("ZSZ_SLO")) && !cursor.getString(cursor.getColumnIndex("ZSZ_SLO")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("ZSZ_SLO"));

                    ui_table.put(cursor.getInt(cursor.getColumnIndex("ZSZ_FIELD_NUM")), value);
                }

                result = true;
            }

            cursor.close();

        } catch (Exception ex) {
            Bpower2Logs.Companion.e(TAG, "readOrderUiData ex " + ex.getMessage());
            uiData = null;

            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return result;
    }

    /**
     * Same shape as readOrderUiData, read from store document lines. A missing or literal "null"
     * batch is not turned into "0" here.
     */
    private boolean readStoreDocUiData() {
        boolean result = false;
        Cursor cursor = null;
        Bpower2Logs.Companion.i(TAG, "readStoreDocUiData storeDocId: " + storeDocId);
        try {
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

            cursor = db.rawQuery("select * from DOKUMENT_MAG_POZ zsp where DMP_ID_DOK_MAG = ?", new String[]{String.valueOf(storeDocId)});
            if (cursor.getCount() > 0) {
                Bpower2Logs.Companion.i(TAG, "readStoreDocUiData data found");

                uiData = new Hashtable<>();
                Map<String, String> barcodeBatchIdMap = new HashMap<>();
                while (cursor.moveToNext()) {
                    Integer productId = cursor.getInt(cursor.getColumnIndex("DMP_ID_TOW3"));
                    Bpower2Logs.Companion.i(TAG, "readStoreDocUiData productId " + productId);

                    Hashtable<String, Hashtable<Integer, String>> ui_batch_table = uiData.get(productId);
                    if (ui_batch_table == null) {
                        ui_batch_table = new Hashtable<>();
                        uiData.put(productId, ui_batch_table);
                    }

                    String batch_id = cursor.getString(cursor.getColumnIndex("DMP_ID_PARTIA"));
                    if (isBarcodeOrCardCodeStockType()) {
                        // the batch key of a position is the text stored in its field 106
                        String pozycja = cursor.getString(cursor.getColumnIndex("DMP_POZYCJA"));
                        // Caches the field-106 lookup per product and position. For example,
                        // product 12 at position 3 uses the key "12-3", so the extra query runs
                        // once per position and not once per field row.
                        String mapKey = productId + "-" + pozycja;
                        batch_id = barcodeBatchIdMap.get(mapKey);
                        if (batch_id == null) {
                            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                                    .rawQuery("select DMP_TXT from DOKUMENT_MAG_POZ where DMP_ID_DOK_MAG = ? and DMP_FIELD_NUM = ? and DMP_POZYCJA = ? and DMP_ID_TOW3 = ?",
                                            new String[]{String.valueOf(storeDocId), String.valueOf(106), pozycja, String.valueOf(productId)});
                            if (c.moveToFirst()) {
                                batch_id = c.getString(0);
                                barcodeBatchIdMap.put(mapKey, batch_id);

                            }
                            c.close();
                        }

                    }
                    Hashtable<Integer, String> ui_table = ui_batch_table.get(batch_id);
                    if (ui_table == null) {
                        ui_table = new Hashtable<>();
                        ui_batch_table.put(batch_id, ui_table);
                    }

                    String value = "";
                    // DEC is read as a double, so a stored 5 becomes "5.0", unlike
                    // readOrderUiData, which keeps the raw string.
                    if (!cursor.isNull(cursor.getColumnIndex("DMP_INT")) && !cursor.getString(cursor.getColumnIndex("DMP_INT")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("DMP_INT"));
                    else if (!cursor.isNull(cursor.getColumnIndex("DMP_DEC")) && !cursor.getString(cursor.getColumnIndex("DMP_DEC")).equalsIgnoreCase("null"))
                        value = cursor.getDouble(cursor.getColumnIndex("DMP_DEC")) + "";
                    else if (!cursor.isNull(cursor.getColumnIndex("DMP_DATE")) && !cursor.getString(cursor.getColumnIndex("DMP_DATE")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("DMP_DATE"));
                    else if (!cursor.isNull(cursor.getColumnIndex("DMP_TXT")) && !cursor.getString(cursor.getColumnIndex("DMP_TXT")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("DMP_TXT"));
                    else if (!cursor.isNull(cursor.getColumnIndex("DMP_SLO")) && !cursor.getString(cursor.getColumnIndex("DMP_SLO")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("DMP_SLO"));

                    Integer fieldNum = cursor.getInt(cursor.getColumnIndex("DMP_FIELD_NUM"));
                    ui_table.put(fieldNum, value);
                    Bpower2Logs.Companion.i(
                            TAG,
                            "readStoreDocUiData productId " + productId + " batchId " + batch_id + " fieldNum " + fieldNum + " value " + value);
                }

                result = true;
            }

            cursor.close();

        } catch (Exception ex) {
            Bpower2Logs.Companion.e(TAG, "readStoreDocUiData ex " + ex.getMessage());
            uiData = null;

            if (cursor != null && !cursor.isClosed())
                cursor.close();

        }

        return result;
    }

    /**
     * The per-form registry key takes precedence. The global key is read only when the per-form
     * value is absent (-1), and it defaults to 0, which copies nothing.
     */
    private void copyAllFormValues() {
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        String todaysDate = dtf.format(new Date());
        Cursor c;
        int lastVisitId = 0;
        int copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uin" + formId, -1);
        if (copyMode == -1) {
            copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
        }
        //copyMode = 0 - nie kopiuj
        //copyMode = 1 - kopiuj ostatnia
        //copyMode = 2 - kopiuj ostatnia z formularzem
        if (copyMode == 1) {
            // Visit dates are compared as zero-padded yyyy-MM-dd strings, so text order matches
            // date order and visits from today are excluded.
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery("select wiz_id from WIZYTA WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? order by WIZ_DZIEN desc limit 1", new String[]{customerId + "", repId, todaysDate});
            if (c.moveToFirst()) {
                lastVisitId = c.getInt(0);
            }
            c.close();
            // Mode 1 looks only at the single latest earlier visit. If that visit has no result
            // for this form, nothing is copied, even when an older visit has one.
            if (lastVisitId != 0) {
                c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                        .rawQuery("select UMW_ID from UI_MERCH_WYNIK WHERE UMW_ID_WIZYTA = ? and UMW_ID_UIN = ? ", new String[]{lastVisitId + "", formId + ""});
                if (c.getCount() == 0)
                    lastVisitId = 0;
                c.close();
            }
        } else if (copyMode == 2) {
            // Mode 2 picks the latest earlier visit that does have a result for this form.
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery("select WIZ_ID from UI_MERCH_WYNIK JOIN WIZYTA on UMW_ID_WIZYTA = WIZ_ID WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? and UMW_ID_UIN = ? order by WIZ_DZIEN desc limit 1",
                            new String[]{customerId + "", repId, todaysDate, formId + ""});
            if (c.moveToFirst()) {
                lastVisitId = c.getInt(0);
            }
            c.close();
        }

        // Any other mode, or no matching visit, leaves lastVisitId at 0 and only shows the toast.
        // dataHasChanged is set before the task starts.
        if (lastVisitId != 0) {
            showProgress();
            dataHasChanged = true;
            (new VisitFormDataTask(getContext(), 3, this, lastVisitId, formId, customerId, startDate, merchantId)).execute(0);
        } else
            Toast.makeText(mActivity, R.string.no_previous_form_data, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies one field from the latest earlier visit of this customer by this rep, whatever form
     * that visit used. Returns true only if at least one row was copied.
     */
    private boolean getLastVisitData(int fieldNum) {
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        String todaysDate = dtf.format(new Date());
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select wiz_id from WIZYTA WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? order by WIZ_DZIEN desc limit 1", new String[]{customerId + "", repId, todaysDate});
        String lastVisitId = null;
        if (c.moveToFirst()) {
            lastVisitId = c.getString(0);
        }
        c.close();
        boolean result = false;
        if (lastVisitId != null) {
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select up.* from UI_MERCH_WYNIK_POZ up JOIN UI_MERCH_WYNIK on UMP_ID_WYNIK = UMW_ID and UMW_ID_UIN = ? and UMP_FIELD_NUM = ? and UMW_ID_WIZYTA = ?", new String[]{formId + "", fieldNum + "", lastVisitId});
            while (c.moveToNext()) {
                String productId = c.getString(c.getColumnIndex("UMP_ID_TOW3"));
                String value = VisitFormDataTask.getUpmValue(c);
                if (visibleScreenFormValues.get(productId) == null) {
                    addProductToVisibleForm(productId);
                }
                // Only the first batch entry of a product receives the value. Products missing
                // from the screen are added first, so this lookup cannot miss.
                visibleScreenFormValues.get(productId).get(0).put(fieldNum, value);
                if (monitoringFormItems.get(productId) != null) {
                    for (SimpleFormItem item : monitoringFormItems.get(productId)) {
                        if (item.getFieldNum() == fieldNum) {
                            item.setValue(value);
                        }
                    }
                }
                result = true;
            }
            c.close();
        }

        return result;
    }

    /**
     * Like getLastVisitData, but it picks the latest earlier visit that has a result for this
     * form. Returns true whenever such a result exists, even when it holds no rows for fieldNum.
     */
    private boolean getPreviousVisitData(int fieldNum) {
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        String todaysDate = dtf.format(new Date());
        boolean result = false;
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select UMW_ID from UI_MERCH_WYNIK JOIN WIZYTA on UMW_ID_WIZYTA = WIZ_ID WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? and UMW_ID_UIN = ? order by WIZ_DZIEN desc limit 1",
                        new String[]{customerId + "", repId, todaysDate, formId + ""});
        if (c.moveToFirst()) {
            String lastRowId = c.getString(0);
            Cursor rows = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from UI_MERCH_WYNIK_POZ WHERE UMP_ID_WYNIK = ? and UMP_FIELD_NUM = ?", new String[]{lastRowId, fieldNum + ""});
            while (rows.moveToNext()) {
                String productId = rows.getString(rows.getColumnIndex("UMP_ID_TOW3"));
                String value = VisitFormDataTask.getUpmValue(rows);
                if (visibleScreenFormValues.get(productId) == null) {
                    addProductToVisibleForm(productId);
                }
                visibleScreenFormValues.get(productId).get(0).put(fieldNum, value);
                if (monitoringFormItems.get(productId) != null) {
                    for (SimpleFormItem nextItem : monitoringFormItems.get(productId)) {
                        if (nextItem.getFieldNum() == fieldNum) {
                            nextItem.setValue(value);
                        }
                    }
                }
            }
            rows.close();
            result = true;
        }

        c.close();
        return result;
    }

    /**
     * Creates, or replaces, a single-entry value list for the product, with one key per field of
     * the active field set. formItems is used when dataFormId is 0, otherwise dataFormItems.
     */
    private void addProductToVisibleForm(String productId) {
        Vector<SimpleFormItem> lcFormItems = dataFormId == 0 ? formItems : dataFormItems;
        Hashtable<Integer, String> newContent = new Hashtable<>();
        for (int i = 0; i < lcFormItems.size(); i++) {

            String itemValue = "";
            String productValue = "";
            if (lcFormItems.get(i).getType() == 12) {
                String idx = ProductsList.getInstance().getProductIdToIndex().get(productId);
                if (idx != null) {
                    try {
                        productValue = products.get(Integer.parseInt(idx))[3];
                    } catch (Exception ex1) {
                        productValue = "";
                    }
                }
            }

            // Field 3 holds the product id only when ProductsList knows the product; in every
            // other case it and all other fields start as "".
            if (lcFormItems.get(i).getFieldNum() == 3) {
                itemValue = ProductsList.getInstance().getProductIdToIndex().get(productId) != null ? productId : productValue;
            }

            newContent.put(lcFormItems.get(i).getFieldNum(), itemValue);
        }

        Vector<Hashtable<Integer, String>> values = new Vector<>();
        values.add(newContent);

        visibleScreenFormValues.put(productId, values);
    }

    /**
     * Marks shelf availability only for products and shelves already in shelfAvailabilityMap;
     * other rows are ignored. UMS_INT equal to 1 means available, and any other value clears the
     * flag.
     */
    private void readShelfDetailsData() {
        Bpower2Logs.Companion.i(TAG, "readShelfDetailsData visitId " + visitId + " " + formId);
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select UMS_ID_TOW3, UMS_INT, " +
                "UMS_ID_SZPO from UI_MERCH_WYNIK uf join UI_MERCH_WYNIK_POZ_SZPO ums on UMW_ID = UMS_ID_WYNIK " +
                "where UMW_ID_WIZYTA = ? and UMW_ID_UIN  = ?", new String[]{visitId + "", formId + ""});
        while (c.moveToNext()) {
            String productId = c.getString(0);
            String shelfId = c.getString(2);
            if (shelfAvailabilityMap.get(productId) != null) {
                for (ShelfAvailabilityItem saItem : shelfAvailabilityMap.get(productId)) {
                    if (shelfId.equals(saItem.shelfId)) {
                        saItem.available = c.getInt(1) == 1;
                        System.out.println("saItem.shelfId " + saItem.shelfId + " pId " + productId + " " + saItem.available);
                    }
                }
            }

        }
        c.close();
    }

    /**
     * A new search dialog is built for each code and replaces the previous one in searchDialog
     * before it is shown.
     */
    public void showDialogOnScanResults(String code) {
        buildSearchDialog(code);
        searchDialog.show();
    }

    private void showVoucherDialog() {

        // One less than the number of rows in products, so an empty list passes -1.
        int quantity = products.size() - 1;
        VoucherTargetDialog voucherDialog = new VoucherTargetDialog();
        voucherDialog.showVouchersTargetDialog(false, quantity, 1);
    }


    /**
     * Routes results by request code; codes not listed are ignored. Code 2001 is handled whatever
     * resultCode and data hold.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case SimpleSignatureScreen.GET_FORM_SIGNATURE_REQUST:
                handleGetFormSignatureResult(resultCode, data);
                break;
            case SUBFORM_REQUEST_CODE: {
                handleSubFormResult(data);
                break;
            }
            case SCAN_REQUEST_CODE: {
                handleScanResult(resultCode, data);
                break;
            }
            case PLANOGRAMS_REQUEST_CODE: {
                handlePlanogramsRequestResult(resultCode, data);
                break;
            }
            case GENERATE_FORM_REPORT_REQUEST_CODE: {
                handleGenerateFormReportResult(resultCode, data);
                break;
            }
            case SCAN_APP_FOR_FORM_REQUEST:
                handleScanAppForFormResult(resultCode, data);
                break;
            case SCAN_CARD_CODE_REQUEST:
                handleScanCardCode();
                break;
            case SCAN_VOUCHERS:
                handleScanVouchersResult(resultCode, data);
                break;

        }
    }

    private void handleScanAppForFormResult(int resultCode, Intent data) {

        // Canceled or failed scans leave the field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            String barcode = result.getContents();
            updateFieldWithScanValue(barcode);
        }
    }

  /**
   * Subclasses supply only onParseSuccess. Loading a parsed product and reporting a failed voucher
   * query are common to all scan paths. scanMode is passed through to the error message.
   */
  abstract class VoucherAfterParseStandardAction implements VoucherAfterParseAction {
    boolean scanMode;

    public VoucherAfterParseStandardAction(boolean scanMode) {
      this.scanMode = scanMode;
    }

    @Override
    public void addProduct(BarcodeProduct barcodeProduct) {
      new LoadVoucherDataTask(VoucherAfterParseStandardAction.this).execute(barcodeProduct);
    }

    @Override
    public void onVoucherQueryError(String voucherCode) {
      showScaningErrorMsg(7, voucherCode, null, scanMode);
    }
  }

  private void handleScanCardCode() {
    // Without a stored photo URI there is nothing to recognize, so the generic failure dialog is
    // shown instead.
    if (scanCardCodePhotoUri == null) {
      showFailedScanCardCodeAlertDialog(getString(R.string.failed_recognize_card_code_notification_message));
      return;
    }
    new CardCodeRecognizer(getContext(), docType)
        .getRecognizedTextFromUri(Uri.parse(scanCardCodePhotoUri.toString()), (response, cardCode) -> {
          switch (response) {
            case RESULT_SUCCESS:
              addCardCode(cardCode);
              break;
            case RESULT_INVALIDATE_NUMBER:
              // The message template holds a VALUE_KEY placeholder, which is replaced by the
              // recognized card code number.
              showFailedScanCardCodeAlertDialog(getString(R.string.invalid_number_notification_message)
                  .replaceFirst("VALUE_KEY", cardCode.getCardCodeNumber()));
              break;
            case RESULT_MULTIPLE_ENTRIES:
              showFailedScanCardCodeAlertDialog(getString(R.string.multiple_entries_notification_message)
                  .replaceFirst("VALUE_KEY", cardCode.getCardCodeNumber()));
              break;
            case RESULT_MULTIPLE_DOC_TYPE:
              showFailedScanCardCodeAlertDialog(getString(R.string.multiple_doc_type_notification_message)
                  .replaceFirst("VALUE_KEY", cardCode.getCardCodeNumber()));
              break;
            default:
              showFailedScanCardCodeAlertDialog(getString(R.string.failed_recognize_card_code_notification_message));
              break;
          }
        });
  }

  private void addCardCode(CardCode cardCode) {
    String productId = cardCode.getProductId();
    String[] databaseProductData = ProductsList.getInstance().getProductDataById(productId);
    // Work on a new array so that writing index 8 does not change the array that ProductsList
    // returned.
    String[] productData = new String[databaseProductData.length];
    System.arraycopy(databaseProductData, 0, productData, 0, databaseProductData.length);
    // index 8 holds the card code number of the position
    productData[8] = cardCode.getCardCodeNumber();
    if (vectorContains(products, productData)) {
      DialogFactory.getAlertDialog(mActivity,
          getString(R.string.card_code_already_used_msg).replace("VALUE_KEY", cardCode.getCardCodeNumber()))
          .show();
      return;
    }
    // Each accepted card code becomes its own row, appended to the product's vector. One product
    // can therefore hold several rows, each with its own position number.
    products.add(productData);

    Vector<Hashtable<Integer, String>> productValues;
    if (visibleScreenFormValues.get(productId) != null) {
      productValues = visibleScreenFormValues.get(productId);
    } else {
      productValues = new Vector<>();
    }

    Hashtable<Integer, String> dataTemp = new Hashtable<>();
    dataTemp.put(3, productId);
    dataTemp.put(102, "1");
    dataTemp.put(UOM_FIELD_NUM, productData[3]);
    dataTemp.put(106, cardCode.getCardCodeNumber());
    // This must be computed before dataTemp is added, so the new row does not take part in finding
    // the maximum.
    dataTemp.put(101, String.valueOf(getNextPositionNo()));
    productValues.add(dataTemp);

    visibleScreenFormValues.put(productId, productValues);
    vouchersInUse.add(cardCode.getCardCodeNumber());

    dataHasChanged = true;
    mainRecyclerAdapter.notifyDataSetChanged();
    fixedColumnAdapter.notifyDataSetChanged();
  }

  private void handleGetFormSignatureResult(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      showProgress();
      String signature = data.getStringExtra("simple_signature_screen_signature_path");
      MonitoringDataParser task = new MonitoringDataParser(mActivity);
      task.setSignaturePath(signature);
      task.execute(1);
    }

  }

  private void handleGenerateFormReportResult(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {

      if (data.getIntExtra("form_report_msg_show", 0) == 1) {
        int msgType = data.getIntExtra("form_report_msg_type", 1);
        if (msgType == 1) {
          DialogFactory.getAlertDialog(mActivity, data.getStringExtra("form_report_msg_text")).show();
          makeOutputData();
        } else if (msgType == 2) {
          DialogFactory.getAlertDialog(mActivity, data.getStringExtra("form_report_msg_text")).show();
        }
      } else {
        makeOutputData();
      }
    } else {
      Toast.makeText(mActivity, getString(R.string.raport_generation_error), Toast.LENGTH_SHORT).show();
    }
  }

  private void handlePlanogramsRequestResult(int resultCode, Intent data) {
    dismissProgress();
    // Progress is dismissed first, so a result without data still clears the spinner.
    if (data == null) {
      return;
    }
    if (!data.getBooleanExtra("CHANGED", false)) {
      calculateDataHasChanged();
      // On the unchanged path, only RESULT_OK leads to the save question or to closing. Any other
      // code leaves the screen open.
      if (resultCode == Activity.RESULT_OK) {
        if (dataHasChanged) {
          showSaveQuestionDialog();
        } else {
          closeWithoutSave();
        }
      }
    } else {
      dataHasChanged = true;
      planograms = data.getParcelableArrayListExtra("PLANOGRAMS");
      for (Planogram planogram : planograms) {
        for (PlanogramField field : planogram.fields) {
          // The planogram field's row is the product id, and values go into the product's first
          // row.
          String productId = String.valueOf(field.row);
          Vector<Hashtable<Integer, String>> productValues = visibleScreenFormValues.get(productId);
          if (productValues == null) {
            // Ensure the product has a row before writing to it. The code relies on
            // addProductToVisibleForm creating the entry that is read back on the next line.
            addProductToVisibleForm(productId);
            productValues = visibleScreenFormValues.get(productId);
          }
          productValues.get(0).put(field.number, field.marked ? field.valueOn : field.valueOff);

          // The collective listing field drives shelf availability both ways: marked sets every
          // item available, unmarked sets every item unavailable.
          if (useListings && field.number == collectiveListingFieldNum
              && shelfAvailabilityMap.get(productId) != null) {
            for (ShelfAvailabilityItem availItem : shelfAvailabilityMap.get(productId)) {
              availItem.available = field.marked;
            }
          }

          Vector<SimpleFormItem> formFields = monitoringFormItems.get(productId);
          if (formFields != null) {
            for (SimpleFormItem item : formFields) {
              if (item.getFieldNum() == field.number) {
                System.err.println("put into form items: prodId " + field.row + " field  val "
                    + field.number + (field.marked ? field.valueOn : field.valueOff));
                item.setValue(field.marked ? field.valueOn : field.valueOff);
              }
            }
          }

          // Any marked field, not only the listing field, marks all of the product's shelf items
          // available. This runs after the listing step, so it can overwrite that step's result.
          if (field.marked && useListings && shelfAvailabilityMap.get(productId) != null) {
            for (ShelfAvailabilityItem availItem : shelfAvailabilityMap.get(productId)) {
              availItem.available = true;
            }
          }
        }
      }
      // Both adapters are refreshed, so the fixed column and the scrolling grid keep the same
      // rows.
      mainRecyclerAdapter.notifyDataSetChanged();
      fixedColumnAdapter.notifyDataSetChanged();
      // On other result codes the changes stay in memory, and dataHasChanged is already true.
      if (resultCode == Activity.RESULT_OK) {
        showSaveQuestionDialog();
      }
    }
  }

  private void handleSubFormResult(Intent data) {
    if (data != null) {
      // The list is created on the first sub-form result. A null result adds nothing.
      if (subForms == null) {
        subForms = new ArrayList<>();
      }
      NewFormData newForm = (NewFormData) data.getParcelableExtra("data");
      subForms.add(newForm);
    }
  }

  private void handleScanResult(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, data);
      String barcode = scanResult.getContents();
      buildSearchDialog(barcode);
      searchDialog.show();
    }
  }

  private void handleScanVouchersResult(int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, data);
      String barcode = scanResult.getContents();
      String[] productData = new String[5];

      int errorCode = loadProductFromBarCode(barcode, productData,
          new VoucherAfterParseStandardAction(true) {
            @Override
            public void onParseSuccess() {
              int showAlert = SysRegistryUtils.getInstance().getRegistryValue
                  ("warehouse_doc_select_target_after_scan_for_type_" + docType, 0);

              // The registry value is read per document type. With a target field and the value 1,
              // the voucher dialog is shown. Otherwise startScanApp is called again directly.
              if (hasTargetField && showAlert == 1) {
                showVoucherDialog = true;
                showVoucherDialog();
              } else {
                startScanApp(SCAN_VOUCHERS);
              }
            }
          });

      // Any nonzero code from parsing is reported here, with scan mode on.
      if (errorCode != 0) {
        showScaningErrorMsg(errorCode, barcode, productData, true);
      }
    }
  }

  private boolean updateFieldWithScanValue(String value) {
    // An explicit scan target has priority over the focused cell. Both scan fields are reset at
    // the end, so the next scan falls back to focus.
    final String productID = scannedProductId != null ? scannedProductId : focusedProductId;
    final int fieldID = scannedFieldId != 0 ? scannedFieldId : focusedFieldId;

    final Vector<SimpleFormItem> formFields = monitoringFormItems.get(productID);

    if (formFields != null) {
      for (SimpleFormItem item : formFields) {
        if (fieldID == item.getFieldNum()) {
          if (SimpleFormItem.validateValue(item.getType(), value, item.getLen1())) {
            item.setVisibleValueInView(value);
          } else {
            Toast.makeText(mActivity, getString(R.string.form_field_incorrect_scan_value),
                Toast.LENGTH_SHORT).show();
          }
          break;
        }
      }
    }

    Vector<Hashtable<Integer, String>> tableToUpdate = visibleScreenFormValues.get(productID);
    // A product without values gets a single empty row, so get(0) below always has a row to write
    // to.
    if (tableToUpdate == null) {
      tableToUpdate = new Vector<>();
      tableToUpdate.add(new Hashtable<Integer, String>());
      visibleScreenFormValues.put(productID, tableToUpdate);
    }

    tableToUpdate.get(0).put(fieldID, value);
    // Field 3 carries the product id in every row, matching the rows built in addCardCode.
    tableToUpdate.get(0).put(3, productID);

    scannedProductId = null;
    scannedFieldId = 0;

    return false;
  }

  @Override
  public SfaDialogManager getDialogManager() {
    return dialogManager;
  }

  // highest position number (field 101) over all products, plus one
  private int getNextPositionNo() {
    int positionNo = 0;
    for (Vector<Hashtable<Integer, String>> values : visibleScreenFormValues.values()) {
      for (Hashtable<Integer, String> valuesMap : values) {
        // Integer.parseInt throws on null or non-numeric text. Such rows are skipped, so with no
        // numbered rows the result is 1. Rows numbered 3 and 7 give 8.
        try {
          int currentPosNo = Integer.parseInt(valuesMap.get(Integer.valueOf(101)));
          if (currentPosNo > positionNo) {
            positionNo = currentPosNo;
          }
        } catch (Exception e) {
        }
      }
    }
    int nextPosNo = positionNo + 1;
    return nextPosNo;
  }

  private void showSfaMessegesOnExit() {
    // A new manager is created for each exit. getDialogManager returns the one from the latest
    // exit.
    dialogManager = new SfaDialogManager(mActivity);
    dialogManager.setAllDialogsShowedListener(() -> {
      if (openSpecifyForm()) {
        openSpecifyFormIfRequired();
      } else {
        mActivity.finish();
      }
    });
    dialogManager.showEventDialog(SfaDialogItem.DialogEvent.FORM_CLOSE_EVENT, customerId + "", SfaDialogItem.OLD_FORM_TYPE,
        formId, visitId);
  }

  private boolean openSpecifyForm() {
    // The follow-up form is offered only when this form was saved and the registry flag equals 1.
    return isSaveForm && SysRegistryUtils.getInstance()
        .getRegistryValue("interface_vispera_api_next_form_confirm_on_form_exit", 0) == 1;
  }

  private void openSpecifyFormIfRequired() {
    SpecifyFormOpener specifyFormOpener = new SpecifyFormOpener(getContext(), isDataFromBlueShark,
        formId, String.valueOf(customerId));
    if (specifyFormOpener.isPossibleToOpenSpecifyForm()) {
      showOpenSpecifyFormAlertDialog(specifyFormOpener);
    } else {
      mActivity.finish();
    }
  }

  private void showOpenSpecifyFormAlertDialog(SpecifyFormOpener specifyFormOpener) {
    new AlertDialog.Builder(getContext())
        .setMessage(getString(R.string.insert_price_monitoring_with_data_form_blue_shark_question))
        .setPositiveButton(getString(R.string.dialog_button_yes), (dialog, which) -> {
          // Both answers finish the activity. On "yes" the next form is opened after finish is
          // called.
          mActivity.finish();
          specifyFormOpener.openSpecifyForm();
        })
        .setNegativeButton(getString(R.string.dialog_button_no), (dialog, which) -> {
          mActivity.finish();
        }).show();
  }

  private void syncScrollEvent(final SyncRecyclerView leftList, final SyncRecyclerView rightList) {
    leftList.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // RecyclerView.scrollBy does not change the scroll state. The mirrored list therefore
        // stays idle and its listener returns here, which stops the two lists from scrolling each
        // other in turn.
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
          return;
        }
        int leftPos = leftList.computeVerticalScrollOffset();
        int rightPos = rightList.computeVerticalScrollOffset();

        // The lists are aligned by offset difference, not by dy, so any drift is corrected as
        // well. Left 300 and right 280 scroll the right list by 20.
        if (leftPos != rightPos) {
          rightList.scrollBy(dx, leftPos - rightPos);
        }

      }
    });

    rightList.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
          return;
        }
        int leftPos = leftList.computeVerticalScrollOffset();
        int rightPos = rightList.computeVerticalScrollOffset();

        if (leftPos != rightPos) {
          leftList.scrollBy(dx, rightPos - leftPos);
        }

      }
    });
  }

  private void setRecyclerWidth() {


    int width = 0;
    // Index 0 is the fixed column and is excluded. columnsWidth is indexed in step with formItems.
    for (int i = 1;
         i < formItems.size();
         i++) {
      if (formItems.get(i)
          .isVisible()) {
        width += columnsWidth.get(i);
      }
    }


    // Each optional extra column adds one lastVisitCellWidth.
    if (showLastVisitData || screenMode == 2) {
      width += lastVisitCellWidth;
    }

    if (showPriceWPP) {
      width += lastVisitCellWidth;
    }

    if (showPriceCNN) {
      width += lastVisitCellWidth;
    }

    if (showPricePW) {
      width += lastVisitCellWidth;
    }

    if (showField01Column) {
      width += lastVisitCellWidth;
    }

    if (showField02Column) {
      width += lastVisitCellWidth;
    }

    if (showField03Column) {
      width += lastVisitCellWidth;
    }


    System.err.println("fixedcolumn width " + fixedColumnList.getWidth());
    System.err.println("recycler width " + width);

    Display display = mActivity.getWindowManager()
        .getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int screenWidth = size.x;

    System.err.println("screen width " + screenWidth);


    // fill at least the screen space left of the fixed column
    if (screenWidth - columnsWidth.get(0) > width) {
      width = screenWidth - columnsWidth.get(0);
    }

    // The scroll view, its inner layout and the recycler all get the same width, so the content is
    // neither clipped nor narrower than its container.
    mainHScroll.getLayoutParams().width = width;
    mainHScroll.findViewById(R.id.main_recycler_layout).getLayoutParams().width = width;
    mainHScroll.findViewById(R.id.recycler).getLayoutParams().width = width;

  }

  /**
   * Both lists jump to the same position with offset 0, so their rows stay aligned.
   */
  private void scrollToPostion(int pos) {
    ((LinearLayoutManager) fixedColumnList.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
    ((LinearLayoutManager) monitoringList.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
  }

  private Vector<String[]> getFilteredSloValues(Vector<String[]> sloValues) {
    Vector<String[]> sloValuesFiltered = new Vector<>();
    if (sloValues == null || sloValues.isEmpty()) {
      return sloValuesFiltered;
    }

    String purposeFilter = getWarehouseDocVoucherPurposeFilter();
    // An empty filter lets nothing through; it does not mean "no filtering".
    if (purposeFilter.isEmpty()) return sloValuesFiltered;

    for (String[] sloValue : sloValues) {
      if (sloValue[0] != null) {
        // This is a substring test on the filter text. A filter "10,20" accepts "10" and "20", but
        // also "0".
        if (purposeFilter.contains(sloValue[0])) {
          sloValuesFiltered.add(sloValue);
        }
      }
    }
    return sloValuesFiltered;
  }

  private String getWarehouseDocVoucherPurposeFilter() {
    String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
    Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select rep_slo_rodzaj from rep where rep_id = ?", new String[]{repId});

    String role = "";
    // If no rep row matches, role stays empty and the registry key ends right after "role_".
    if (cursor.moveToFirst()) {
      role = cursor.getString(0);
    }
    // The cursor is closed before the registry read, on both the found and the not-found path.
    cursor.close();

    return SysRegistryUtils.getInstance().getStringRegistryValue(
        "warehouse_doc_voucher_purpose_filter_for_user_role_" + role, "");
  }

  public void setHideInput(boolean hideInput) {
    this.hideInput = hideInput;
  }

    /**
     * Rebuilds singleRowDependency from scratch as row number, then field number, then the list of
     * dependencies. Only row-scoped links of this form are read, and row 0 is excluded by the
     * query. If reading a row throws, that row is dropped and the loop goes on.
     */
    private void readSingleRowDependancies() {
        singleRowDependency = new SparseArray<>();
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor formDepsCur;

        String actionOnOpen;
        String[] args;
        // Zależność dla całego wiersza
        actionOnOpen = "select * from UI_ZALEZNOSC WHERE UZL_ID_OBIEKT1 = ? AND UZL_ENUM_TYP = 2 AND UZL_ENUM_OBIEKT1 = 2 AND UZL_WIERSZ1 != 0 ";

        args = new String[1];
        args[0] = formId + "";

        formDepsCur = db.rawQuery(actionOnOpen, args);


        while (formDepsCur.moveToNext()) {
            try {
                int idx = formDepsCur.getInt(formDepsCur.getColumnIndex("UZL_WIERSZ1")); // Id wiersza

                int fieldNum = formDepsCur.getInt(formDepsCur.getColumnIndex("UZL_ID_POLE1"));

                Map<Integer, List<SfiDependency>> depsPerField = singleRowDependency.get(idx);

                if (depsPerField == null) {
                    depsPerField = new HashMap<>();
                    singleRowDependency.put(idx, depsPerField);
                }

                List<SfiDependency> depsList = depsPerField.get(fieldNum); // Zależność dla danego wiersza

                if (depsList == null) {
                    depsList = new ArrayList<>();
                    depsPerField.put(fieldNum, depsList);
                }

                SfiDependency sfiDep = new SfiDependency();
                sfiDep.dependentFormId = formDepsCur.getString(formDepsCur.getColumnIndex("UZL_ID_OBIEKT2"));
                sfiDep.rowId = formDepsCur.getInt(formDepsCur.getColumnIndex("UZL_WIERSZ2"));

                sfiDep.columnId = formDepsCur.getInt(formDepsCur.getColumnIndex("UZL_KOLUMNA2")); // Numer kolumny w danej tabeli

                // Numer kolumny zastępowany numerem pola, gdy kolumna jest 0
                sfiDep.dependentFieldId = sfiDep.columnId;

                // For example, column 4 gives field id 4, while column 0 with UZL_ID_POLE2 = 12
                // gives field id 12.
                if (sfiDep.dependentFieldId == 0) sfiDep.dependentFieldId = formDepsCur.getInt(formDepsCur.getColumnIndex("UZL_ID_POLE2"));

                sfiDep.actionOnOpen = formDepsCur.getString(formDepsCur.getColumnIndex("UZL_WARUNEK"));
                // True when both ends of the link point at the same object id, compared as
                // integers.
                sfiDep.isTheSameForm = formDepsCur.getInt(formDepsCur
                        .getColumnIndex("UZL_ID_OBIEKT1")) == formDepsCur
                        .getInt(formDepsCur.getColumnIndex("UZL_ID_OBIEKT2"));
                sfiDep.dependatFieldFormType = formDepsCur.getInt(formDepsCur.getColumnIndex("UZL_ENUM_OBIEKT2"));

                depsList.add(sfiDep);
            } catch (Exception e) {
            }
        }
        formDepsCur.close();
    }

    /**
     * Recomputes the shared flag before reading it, so callers never see a stale value.
     */
    public boolean isDataChanged() {
        calculateDataHasChanged();
        return dataHasChanged;
    }

    public MonitoringDataAccess getMonitoringDataAccess() {
        return monitoringDataAccess;
    }

    public void clearGridFocusIds() {
        focusedFieldId = 0;
        focusedProductId = null;
    }

    /**
     * Resetting firstStart makes the next load behave as the initial one.
     */
    public void clearAllData() {
        visibleScreenFormValues.clear();
        products.clear();
        firstStart = true;
    }

    /**
     * Values are keyed by product id from the previous list, so they are dropped before the list
     * is replaced with the products for the new batch.
     */
    public void realodProductsForNewBatchNum(String newBatchNum) {
        visibleScreenFormValues.clear();
        products = ProductsList.getInstance().getAvailableInStoreProducts(stockType, false, false, newBatchNum);
    }

    /**
     * Also true before any values have been loaded.
     */
    public boolean isEmpty() {
        return visibleScreenFormValues == null || visibleScreenFormValues.isEmpty();
    }

    public void setShowInactiveProdMessage(boolean showInactiveProdMessage) {
        this.showInactiveProdMessage = showInactiveProdMessage;
    }

    public void setHeaderText(String text) {
        TextView view = (TextView) fragmentView.findViewById(R.id.form_header_message);
        view.setText(text);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        dismissProgress();
        super.onDestroyView();
    }

    public int getFormId() {
        return this.formId;
    }

    private void showFailedScanCardCodeAlertDialog(final String msg) {
        new AlertDialog.Builder(mActivity).setCancelable(false).setMessage(msg).setPositiveButton(R.string.button_ok_label, (dialog, which) -> dialog.dismiss()).show();
    }

    private boolean isBarcodeOrCardCodeStockType() {
        return this.stockType == 5 || isWarehouseDocEnableImageOcr();
    }

    /**
     * Must stay the exact negation of isBarcodeOrCardCodeStockType; change both together.
     */
    private boolean isNotBarcodeOrCardCodeStockType() {
        return this.stockType != 5 && !isWarehouseDocEnableImageOcr();
    }

    /**
     * The target field shows only for stock type 5 when the form is editable, has a target field
     * and OCR is off for this document type.
     */
    private boolean voucherTargetIsVisible() {
        return this.stockType == 5 && !notEditable && hasTargetField && !isWarehouseDocEnableImageOcr();
    }

    private boolean isWarehouseDocEnableImageOcr() {
        // The key is built per document type, e.g. docType 3 reads
        // "warehouse_doc_enable_image_ocr_for_type_3".
        return SysRegistryUtils.getInstance().getBooleanRegistryValue("warehouse_doc_enable_image_ocr_for_type_" + this.docType, 0);
    }

    private void refreshVisibilityOfMenuItem() {
        if (loadSummaryVisperaMenuItem != null) {
            loadSummaryVisperaMenuItem.setVisible(ReportDataSingleton.getInstance().isPossibleToLoadedReportScreen(visitId, formId));
        }
    }

    /**
     * Orders by column 1, then by column 9, using locale-aware collation. A null in either column
     * sorts last.
     */
    private void sortProductsByNameAndBatchNumber() {
        Locale defaultLocale = Locale.getDefault();
        Comparator<String[]> comparator = Comparator.comparing((String[] e) -> e[1], Comparator.nullsLast(Collator.getInstance(defaultLocale)::compare)).
                thenComparing((String[] e) -> e[9], Comparator.nullsLast(Collator.getInstance(defaultLocale)::compare));
        products.sort(comparator);
    }

    /**
     * Acts only for the field whose uinid matches the per-form registry entry. It needs both price
     * data and a price view for the product and uses the first match of each. The WPP range has a
     * fixed minimum of "0".
     */
    private void setBackgroundColorOfWppAndCnnPrice(String productId, String value, String uinid) {
        if (!SysRegistryUtils.getInstance().getStringRegistryValue("form_price_field_no_uinid" + formId, "0").equals(uinid))
            return;

        VisitFormPriceData priceData = visitFormPriceDataList.stream()
                .filter(price -> price.getProductId().equals(productId)).findFirst().orElse(null);
        if (priceData == null) return;

        PriceTextView pricetw = priceTextViewList.stream()
                .filter(price -> price.getProductId().equals(productId)).findFirst().orElse(null);
        if (pricetw == null) return;

        TextView tw = pricetw.getCnnTextView();
        applyBackgroundColor(tw, value, priceData.getPriceCnnMin(), priceData.getPriceCnn(), "form_price_cnn_compare_uinid", "form_price_cnn_good_background_uinid", "form_price_cnn_bad_background_uinid");

        tw = pricetw.getWppTextView();
        applyBackgroundColor(tw, value, "0", priceData.getPriceWpp(), "form_price_wpp_compare_uinid", "form_price_wpp_good_background_uinid", "form_price_wpp_bad_background_uinid");

        tw = pricetw.getPwTextView();
        applyBackgroundColor(tw, value, priceData.getPricePwMin(), priceData.getPricePw(), "form_price_pw_compare_uinid", "form_price_pw_good_background_uinid", "form_price_pw_bad_background_uinid");

    }

    /**
     * Skipped when there is no maximum or it is "-1", or when comparison is not switched on ("1")
     * for this form. An empty value restores the plain cell background. An empty configured color
     * leaves the background as it is. A non-empty color must be accepted by Color.parseColor,
     * otherwise that call throws.
     */
    private void applyBackgroundColor(TextView tw, String value, String min, String max, String compareUinid, String goodBackUinid, String badBackUinid) {
        if (tw == null) return;
        if (max.isEmpty() || max.equals("-1"))
            return;

        String compare = SysRegistryUtils.getInstance().getStringRegistryValue(compareUinid + formId, "0");
        if (!"1".equals(compare)) return;

        if (value.isEmpty()) {
            tw.setBackgroundResource(R.drawable.table_cell_bg);
            return;
        }
        String color = SysRegistryUtils.getInstance().getStringRegistryValue(goodBackUinid + formId, "");
        String badColor = SysRegistryUtils.getInstance().getStringRegistryValue(badBackUinid + formId, "");

        // For example, with min "2.50" and max "3.00", "2.75" gets the good color and "3.10" gets
        // the bad one.
        if (!isGoodValue(value, min, max)) {
            color = badColor;
        }

        if (!color.isEmpty()) {
            Drawable background = SFARuntime.getInstance().getAppContext().getResources().getDrawable(R.drawable.table_cell_bg);
            background.setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN));
            tw.setBackgroundDrawable(background);
        }
    }

    /**
     * The range check includes both ends. A value, min or max that is missing or unparsable counts
     * as out of range.
     */
    private boolean isGoodValue(String value, String min, String max) {
        if (value == null || value.isEmpty() || max == null || max.isEmpty()) return false;
        try {
            double nvalue = Double.parseDouble(value);
            double nMax = Double.parseDouble(max);
            double nMin = Double.parseDouble(min);
            return nMin <= nvalue && nvalue <= nMax;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The cell width follows lastVisitCellWidth. The 4dp padding scales with density, e.g. 8px at
     * density 2.0.
     */
    private TextView getPriceTextView(String text) {
        TextView tw = new TextView(mActivity);
        tw.setText(text);
        tw.setLayoutParams(new LinearLayout.LayoutParams(lastVisitCellWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        tw.setBackgroundResource(R.drawable.table_cell_bg);
        tw.setGravity(Gravity.CENTER_VERTICAL);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mActivity.getResources().getDisplayMetrics());
        tw.setPadding(px, px, px, px);
        return tw;
    }

    /**
     * Returns true as soon as one available product has a non-empty price. An empty availability
     * map, or no priced product, gives false.
     */
    private boolean isPriceMapValid() {
        Map<String, String> priceMap = getPriceHashMap();

        Set<String> keys = getProductAvailabilityMap().keySet();

        for (String prodId : keys) {
            String price = priceMap.get(prodId);
            if (price == null || price.isEmpty()) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    private void refreshEcodViews() {

    }

    @Override
    public void closeScreen(boolean close) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Runs on the AsyncTask executor. doInBackground touches only the voucher maps, and all view
     * work stays in onPreExecute and onPostExecute.
     */
    private class LoadVoucherDataTask extends AsyncTask<BarcodeProduct, Void, BarcodeProduct> {
        private VoucherAfterParseStandardAction afterAction;

        public LoadVoucherDataTask(VoucherAfterParseStandardAction action) {
            afterAction = action;
        }

        @Override
        protected void onPreExecute() {
            // Progress is shown only while the activity is alive. If the activity finishes before
            // onPostExecute, the progress is not dismissed there, and onDestroyView dismisses it
            // instead.
            if (mActivity != null && !mActivity.isFinishing()) {
                showProgress();
            }
        }

        @Override
        protected BarcodeProduct doInBackground(BarcodeProduct... params) {
            // putAll merges into the existing maps, so entries for the same key are overwritten by
            // the latest scan.
            if (vouchersStatus != null)
                vouchersStatus.putAll(loadVoucherExtraData(95, params[0].getBarcode(), formItems, customerId));
            if (vouchersOrigin != null)
                vouchersOrigin.putAll(loadVoucherExtraData(96, params[0].getBarcode(), formItems, customerId));
            return params[0];
        }

        @Override
        protected void onPostExecute(BarcodeProduct result) {
            if (mActivity != null && !mActivity.isFinishing()) {
                boolean proceedAction = addVoucherProduct(result);

                dismissProgress();

                // onParseSuccess runs only when addVoucherProduct accepted the product. Otherwise
                // the barcode is reported as a warning.
                if (proceedAction) {
                    afterAction.onParseSuccess();
                } else {
                    showErrorWarning(1, result.getBarcode(), null);
                }
            }
        }
    }

    /**
     * Gives form items and dependencies access to this fragment's grid values and items. Lookups
     * are linear and return the first match.
     */
    public class MonitoringDataAccess implements FormDataAccess {

        @Override
        public SimpleFormItem getFormFieldById(int fieldId) {
            for (SimpleFormItem item : formItems)
                if (item.getFieldNum() == fieldId) return item;
            return null;
        }

        @Override
        public SimpleFormItem getFormTableField(int tableNum, int fieldNum) {
            // Tables are keyed by their number as a String.
            Vector<SimpleFormItem> table = monitoringFormItems.get(String.valueOf(tableNum));

            if (table != null) {
                for (SimpleFormItem item : table) {
                    if (item.getFieldNum() == fieldNum) return item;
                }
            }

            return null;
        }

        @Override
        public void registerObserver(SimpleFormItem sfi, int observedFieldId) {
            // Only table-scoped observers are supported here. Callers must use
            // registerObserverInTable or registerObserverForColumn.
            throw new UnsupportedOperationException();
        }

        @Override
        public void registerObserverInTable(SimpleFormItem sfi, int observedTableId, int observedFieldId) {
            // Maps are created lazily. Registering the same item twice adds a second entry.
            if (formItemObservers == null) {
                formItemObservers = new SparseArray<>();
            }

            Map<Integer, List<SimpleFormItem>> itemsPerField = formItemObservers.get(observedTableId);
            if (itemsPerField == null) {
                itemsPerField = new HashMap<>();
                formItemObservers.put(observedTableId, itemsPerField);
            }
            List<SimpleFormItem> itemList = itemsPerField.get(observedFieldId);
            if (itemList == null) {
                itemList = new ArrayList<>();
                itemsPerField.put(observedFieldId, itemList);
            }
            itemList.add(sfi);
        }

        public void registerObserverForColumn(SimpleFormItem sfi, int columnId) {
            if (columnObservers == null) {
                columnObservers = new SparseArray<>();
            }

            List<SimpleFormItem> itemList = columnObservers.get(columnId);
            if (itemList == null) {
                itemList = new ArrayList<>();
                columnObservers.put(columnId, itemList);
            }
            itemList.add(sfi);
        }

        /**
         * Only the first value map of each product is summed. Empty or null values count as 0. A
         * value that is not an integer is logged, and that product is left out of the sum.
         */
        public int sumColumnValues(int fieldId) {
            int result = 0;
            if (visibleScreenFormValues != null) {
                Collection<Vector<Hashtable<Integer, String>>> values = visibleScreenFormValues.values();
                for (Vector<Hashtable<Integer, String>> rowData : values) {
                    try {
                        Hashtable<Integer, String> hashDataFirst = rowData.get(0);
                        String temp = hashDataFirst.get(fieldId);
                        result += (temp == null || temp.length() <= 0) ? 0 : Integer.parseInt(temp);
                    } catch (Exception e) {
                        Bpower2Logs.Companion.e(RecyclerMonitoringFragment.class.getSimpleName(), e.getMessage());
                    }
                }
            }
            return result;
        }

        /**
         * Unlike sumColumnValues, every value map of a product is added, as doubles. Products
         * whose id is in productIds are skipped. A non-numeric value throws NumberFormatException
         * to the caller.
         */
        public double sumColumnValuesWithExcludingRowList(int fieldId, List<String> productIds) {
            if (visibleScreenFormValues == null) return 0d;

            double result = 0;
            Set<Map.Entry<String, Vector<Hashtable<Integer, String>>>> values = visibleScreenFormValues.entrySet();

            for (Map.Entry<String, Vector<Hashtable<Integer, String>>> entry : values) {
                if (productIds.contains(entry.getKey())) continue;

                for (Hashtable<Integer, String> rowData : entry.getValue()) {
                    String temp = rowData.get(fieldId);
                    result += isFormValueNotNull(temp) ? Double.parseDouble(temp) : 0;
                }
            }
            return result;
        }

        private boolean isFormValueNotNull(String value) {
            return value != null && value.length() > 0;
        }

        /**
         * Only fields that already hold a value become "0", so empty cells stay empty. Both the
         * stored values and the live form items are updated before the adapter redraws.
         */
        public void zeroMonitoringValues(Set<Integer> fieldNums) {
            if (visibleScreenFormValues != null) {
                Collection<Vector<Hashtable<Integer, String>>> values = visibleScreenFormValues.values();
                for (Vector<Hashtable<Integer, String>> rowData : values) {
                    try {
                        Hashtable<Integer, String> hashDataFirst = rowData.get(0);

                        for (Integer fieldId : fieldNums) {
                            if (hashDataFirst.get(fieldId) != null && !hashDataFirst.get(fieldId).isEmpty()) {
                                hashDataFirst.put(fieldId, "0");
                            }
                        }
                    } catch (Exception e) {
                        Bpower2Logs.Companion.e(TAG, "zeroMonitoringValues ex " + e.getMessage());
                    }
                }
            }

            // This local shadows the formItems field and holds the items of every table.
            Collection<Vector<SimpleFormItem>> formItems = monitoringFormItems.values();

            for (Vector<SimpleFormItem> formItemsForTable : formItems) {
                for (SimpleFormItem sfi : formItemsForTable) {
                    if (fieldNums.contains(sfi.getFieldNum()) && !sfi.getValue().isEmpty()) {
                        sfi.setValue("0");
                    }
                }
            }

            // mainRecyclerAdapter must already be set when this is called.
            mainRecyclerAdapter.notifyDataSetChanged();
        }

        /**
         * Looks only at the first value map of each product. A value of "0" counts as empty, and
         * null visibleScreenFormValues gives true.
         */
        public boolean checkValuesAreEmpty() {
            //Sprawdzamy czy pole jest puste
            if (visibleScreenFormValues != null) {
                Collection<Vector<Hashtable<Integer, String>>> values = visibleScreenFormValues.values();

                for (Vector<Hashtable<Integer, String>> rowData : values) {
                    try {
                        Hashtable<Integer, String> hashDataFirst = rowData.get(0);

                        for (Map.Entry<Integer, String> fieldEntry : hashDataFirst.entrySet()) {
                            if ((fieldEntry.getKey() != 3)) { //traktujemy kolumnę numer 3 jako nieistotną
                                String value = fieldEntry.getValue();
                                if (value != null && !value.isEmpty() && !value.equals("0")) {
                                    return false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Bpower2Logs.Companion.e(TAG, "checkValuesAreEmpty ex " + e.getMessage());
                    }
                }
            }
            return true;
        }

        public void insertValueToSpecialCellOfGrid(String rowId, int colId, String value) {
            SimpleFormItem specialItem = getSimpleForItemByColumnId(monitoringFormItems.get(rowId), colId);

            if (specialItem != null) {
                // setNewValue alone does not redraw the cell, so updateFormView is needed to
                // refresh its view.
                specialItem.setNewValue(value);
                FormUtils.updateFormView(specialItem);
            }
        }

        private SimpleFormItem getSimpleForItemByColumnId(Vector<SimpleFormItem> items, int colId) {
            for (SimpleFormItem item : items) {
                if (item.getColId() == colId) return item;
            }
            return null;
        }

        /**
         * Stored on the outer fragment, not on this accessor.
         */
        public void setIdOfRowToDisabled(String rowIdToDisabled) {
            RecyclerMonitoringFragment.this.rowIdToDisabled = rowIdToDisabled;
        }
    }

    class VoucherTargetDialog {
        public static final int NO_CONTINOUS_SCANNIG_MODE = 0;
        public static final int CONTINOUS_SCANNIG_MODE = 1;
        public static final int CONTINOUS_INPUT_MODE = 2;

        private static final String EMPTY_VALUE = "";
        private Dialog targetDialog;

        private String selectedTargetId;

        Vector<String[]> sloValues = null;

        private void showVouchersTargetDialog() {
            showVouchersTargetDialog(true, 0, 0);
        }

        final void showVouchersTargetDialog(boolean removeTaskInstances, final int currentPosition, final int finaleContinousMode) {
            if (currentPosition < 0)
                return;
            targetDialog = new Dialog(mActivity);
            targetDialog.setContentView(R.layout.voucher_target_dialog);
            targetDialog.setTitle(R.string.set_vouchers_target_label);
            // The dialog cannot be dismissed by back or by touching outside, so one of its two
            // buttons always ends it.
            targetDialog.setCancelable(false);

            // The values come from field 108, the same field that setVouchersTarget and
            // setVoucherTarget write. If no such field exists, sloValues keeps its previous value
            // and may be null.
            for (SimpleFormItem sf : formItems) {
                if (sf.getFieldNum() == 108) {
                    sloValues = new Vector<String[]>(sf.getSloValues());
                    break;
                }
            }
            // The filtered list replaces the full one only when it is non-empty. Otherwise all
            // values stay selectable.
            Vector<String[]> array = getFilteredSloValues(sloValues);
            if (!array.isEmpty())
                sloValues = array;

            String[] spinnerValues = null;
            // A blank entry is put at index 0 unless the first id is already empty, so the spinner
            // always opens on an empty id, which the OK handlers refuse. It must be inserted
            // before spinnerValues is built, because spinner positions index sloValues one to one.
            if (sloValues != null  && sloValues.get(0) != null && sloValues.get(0)[0] != null) {
                if (!sloValues.get(0)[0].isEmpty())
                    sloValues.add(0, new String[]{EMPTY_VALUE, getString(R.string.no_value_label)});

                spinnerValues = new String[sloValues.size()];

                for (int i = 0; i < sloValues.size(); i++) {
                    spinnerValues[i] = sloValues.get(i)[1];
                }
            }

            Spinner targetSpinner = (Spinner) targetDialog.findViewById(R.id.voucher_target_spinner);
            ArrayAdapter<String> a = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_item, spinnerValues);
            a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            targetSpinner.setAdapter(a);
            targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The spinner position is used directly as an index into sloValues. This holds
                    // only while spinnerValues was built from the same list in the same order.
                    selectedTargetId = sloValues.get(i)[0];
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // With removeTaskInstances the chosen target is written into every instance. Otherwise
            // it goes only to the row at currentPosition, and scanning or manual input then
            // resumes.
            View.OnClickListener okListener = removeTaskInstances ? view -> {
                if (selectedTargetId.isEmpty()) {
                    Toast.makeText(mActivity, R.string.no_target_selected, Toast.LENGTH_SHORT).show();
                } else {
                    showVoucherDialog = false;
                    setVouchersTarget(selectedTargetId);
                    targetDialog.dismiss();
                    mainRecyclerAdapter.notifyDataSetChanged();
                }
            } : view -> {
                if (selectedTargetId.isEmpty()) {
                    Toast.makeText(mActivity, R.string.no_target_selected, Toast.LENGTH_SHORT).show();
                } else {
                    showVoucherDialog = false;
                    setVoucherTarget(currentPosition, selectedTargetId);

                    targetDialog.dismiss();
                    mainRecyclerAdapter.notifyDataSetChanged();

                    continueScanning(finaleContinousMode);
                }
            };

            // When a single row is edited after a scan, cancel undoes that scan by dropping the
            // last added row. When the target is set for all rows, cancel only closes the dialog.
            View.OnClickListener cancelListener = !removeTaskInstances ? view -> {
                showVoucherDialog = false;
                removeLastAddedItem();
                targetDialog.dismiss();
                mainRecyclerAdapter.notifyDataSetChanged();
            } : view -> {
                showVoucherDialog = false;
                targetDialog.dismiss();
            };
            ((Button) targetDialog.findViewById(R.id.voucher_target_ok_button)).setOnClickListener(okListener);
            ((Button) targetDialog.findViewById(R.id.voucher_target_cancel_button)).setOnClickListener(cancelListener);


            targetDialog.show();
        }

        private void setVouchersTarget(String tid) {
            Iterator<Vector<Hashtable<Integer, String>>> products = visibleScreenFormValues.values().iterator();

            while (products.hasNext()) {
                Vector<Hashtable<Integer, String>> product = products.next();
                for (Hashtable<Integer, String> instance : product) {
                    instance.put(108, tid);
                }
            }
            // The flag is static, so it is shared by every instance of this fragment.
            RecyclerMonitoringFragment.dataHasChanged = true;
        }

        private void setVoucherTarget(int i, String tid) {
            // Column 0 is the key into visibleScreenFormValues and column 8 identifies the
            // instance. Rows that are out of range or empty are rejected with the same toast as a
            // missing target.
            if (i >= products.size() || products.get(i).length < 1) {
                Toast.makeText(mActivity, R.string.no_target_selected, Toast.LENGTH_SHORT).show();
                return;
            }
            String photoId = products.get(i)[0];

            String productId = products.get(i)[8];
            Hashtable<Integer, String> productData = getProductData(photoId, productId);
            productData.put(108, tid);
        }

        private void continueScanning(int finaleContinousMode) {
            if (finaleContinousMode == CONTINOUS_INPUT_MODE) {
                showVoucherInputDialog();
            } else if (finaleContinousMode == CONTINOUS_SCANNIG_MODE) {
                startScanApp(SCAN_VOUCHERS);
            }
        }

        /**
         * This relies on the newest voucher being the last row of products. Its id is also removed
         * from vouchersInUse so the same voucher can be entered again, and both adapters are
         * refreshed because both lists show the row.
         */
        private void removeLastAddedItem() {
            if (products == null || products.size() <= 0)
                return;

            String[] product = products.get(products.size() - 1);
            String instanceId = product[8];
            Map<String, Vector<Hashtable<Integer, String>>> productData = visibleScreenFormValues;
            Vector<Hashtable<Integer, String>> instanceData = productData.get(product[0]);
            for (int i = 0; i < instanceData.size(); i++) {
                if (instanceData.get(i).get(106) == instanceId) {
                    instanceData.remove(i);
                    break;
                }
            }
            products.remove(products.size() - 1);
            vouchersInUse.remove(instanceId);

            mainRecyclerAdapter.notifyDataSetChanged();
            fixedColumnAdapter.notifyDataSetChanged();
        }

    }


    private class OnRowClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final int pos = (int) v.getTag(R.string.recycler_view_item_position_tag);
            Bpower2Logs.Companion.i(RecyclerMonitoringFragment.class.getSimpleName(), "onItemClick:" + pos);
            // Modes 0, 2 and 5 never open the form. formDialogShown is set before the dialog
            // opens, so repeated taps cannot open a second one.
            if ((screenMode == 2
                    || screenMode == 0
                    || screenMode == 5
                    || notEditable
                    || formDialogShown)) return;

            formDialogShown = true;
            boolean dataEditable = false;
            if (screenMode == 4 || screenMode == 6) {
                String pptag = products.get(pos)[5];
                // When bundles are shown on top, rows whose column 12 is "2" move the brand
                // spinner using tag "0" instead of column 5.
                if (SysRegistryUtils.getInstance().getRegistryValue("sales_doc_show_product_bundles_on_top", 0) == 1)
                    if (products.get(pos)[12] != null && products.get(pos)[12].equals("2"))
                        pptag = "0";

                updateOrderValues(products.get(pos)[0]);
                System.err.println("onItemClick:" + pptag);
                moveBrandSpinnerToProductsBrand(pptag);
            }

            // The dialog opens only if some visible column is editable, or if non-editable columns
            // are not hidden.
            for (int i = 0; i < formItems.size(); i++)//check we have EDITABLE columns
                if (formItems.get(i).isVisible() && (formItems.get(i).isEditable() || !hideNoEditable)) {
                    dataEditable = true;
                    break;
                }

            if (dataEditable) {
                showFormDialog(pos);
            }
        }
    }

    private abstract class ResizeCellListener implements View.OnTouchListener {
        private TextView tv;
        float startIdx = 0;
        int minWidth = 0;
        public ResizeCellListener(TextView tv) {
            this.tv = tv;
            if (getActivity() != null)
                minWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.monitoring_cell_minimum_width);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startIdx = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                float endIdx = event.getX();
                float originalWidth = getWidth();
                // Dragging left narrows the cell. For example, width 200 with down at x=150 and up
                // at x=100 gives 200 - 50 = 150, and the result is never below minWidth.
                float newWidth = originalWidth - (int) (startIdx - endIdx);
                newWidth = newWidth >= minWidth ? newWidth : minWidth;
                setWidth((int) newWidth);

                SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // The key includes formId, so each form keeps its own last-visit column width.
                edit.putInt("monitoring_column_width_" + formId + "_LAST_VISIT", (int) newWidth);
                edit.commit();
                makeTableHeader();
                mainRecyclerAdapter.notifyDataSetChanged();
            }
            // Returning true for ACTION_DOWN is what keeps the gesture's later events, including
            // ACTION_UP, coming to this listener. Returning false there would mean the resize
            // never happens.
            return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN;
        }

        protected abstract void setWidth(int newWidth);

        protected abstract int getWidth();
    }

    private class ResizeListener implements View.OnTouchListener {
        private TextView tv;
        int idx, minWidth;
        float startIdx = 0;

        public ResizeListener(TextView tv, int nr) {
            this.tv = tv;
            this.idx = nr;
            minWidth = tv.getResources().getDimensionPixelSize(R.dimen.monitoring_cell_minimum_width);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            System.err.println("resize on touch " + event.getAction());
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startIdx = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                float endIdx = event.getX();
                float originalWidth = columnsWidth.get(idx);
                // The same drag arithmetic is used here. For example, width 120 with down at x=40
                // and up at x=90 gives 120 + 50 = 170.
                float newWidth = originalWidth - (int) (startIdx - endIdx);
                newWidth = newWidth >= minWidth ? newWidth : minWidth;
                columnsWidth.set(idx, (int) newWidth);

                SharedPreferences prefs = mActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt(getPreferenceColumnWidthName(idx), (int) newWidth);
                edit.commit();
                makeTableHeader();
                // Column 0 is drawn by the fixed column list and the rest by the main list, so
                // only the affected adapter is refreshed.
                if (idx == 0) //fixed column
                    fixedColumnAdapter.notifyDataSetChanged();
                else
                    mainRecyclerAdapter.notifyDataSetChanged();
            }
            return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN;
        }
    }

    @FunctionalInterface
    public interface LastVisitDataAccess {
        public boolean getLastVisitData(String objectId);
    }

    private class VoucherWarningListener implements DialogFactoryListener {
        boolean scanMode;
        String[] data;

        VoucherWarningListener(String[] input, boolean scanMode) {
            this.data = input;
            this.scanMode = scanMode;

        }

        @Override
        public void dialogButtonPressed(int dialogId, int buttonPressed) {
            // Only a press with both dialog id and button equal to -1 proceeds. All other presses
            // are ignored.
            if (dialogId != -1 || buttonPressed != -1)
                return;

            // Columns 2 and 3 must hold integers, or parseInt throws. An error code of 0 means the
            // parse succeeded. Any other code is reported together with the full input row.
            int errorCode = parseBarcodeToProduct(data[1], Integer.parseInt(data[2]), Integer.parseInt(data[3]), data[4], new VoucherAfterParseStandardAction(scanMode) {
                @Override
                public void onParseSuccess() {
                    // The target dialog follows a scan only when the registry enables it for this
                    // docType and the form has a target field. Otherwise entry continues in the
                    // same mode.
                    boolean needToSetTarget = SysRegistryUtils.getInstance().getRegistryValue("warehouse_doc_select_target_after_scan_for_type_" + docType, 0) == 1;

                    if (hasTargetField && needToSetTarget)
                        showTargetDlg();
                    else
                        contineEnteringVouchers();
                }
            });
            if (errorCode != 0)
                showScaningErrorMsg(errorCode, data[1], data, scanMode);
        }

        private void contineEnteringVouchers() {
            if (scanMode)
                startScanApp(SCAN_VOUCHERS);
            else
                showVoucherInputDialog();
        }

        private void showTargetDlg() {
            int mode = scanMode ? VoucherTargetDialog.CONTINOUS_SCANNIG_MODE : VoucherTargetDialog.CONTINOUS_INPUT_MODE;
            // The position assumes the voucher just parsed was appended as the last row of
            // products. With an empty list this passes -1, and the dialog returns without showing.
            new VoucherTargetDialog().showVouchersTargetDialog(false, products.size() - 1, mode);
        }
    }

    /**
     * Handles the save and cancel buttons of the product form dialog. Any view other than the save
     * button is treated as cancel.
     */
    private class FormDlgOnClickListener implements View.OnClickListener {

        private Dialog formDialog;
        private Button saveDialogButton;
        private Button cancelDialogButton;

        public FormDlgOnClickListener(Dialog formDialog, Button saveDialogButton, Button cancelDialogButton) {
            this.formDialog = formDialog;
            this.saveDialogButton = saveDialogButton;
            this.cancelDialogButton = cancelDialogButton;
        }

        @Override
        public void onClick(View view) {
            if (view == saveDialogButton) {
                boolean noValidTarget = false;
                // Saving is blocked while the target field is empty or "0". The dialog stays open
                // and a toast is shown.
                if (hasTargetField) {
                    // only the first target field is checked
                    for (SimpleFormItem item : formItems) {
                        if (item.getFieldNum() == 108) {
                            if (item.getValue().isEmpty() || item.getValue().equals("0")) {
                                noValidTarget = true;
                            }
                            break;
                        }
                    }
                }

                if (!noValidTarget) {
                    // The dialog flag is cleared before the save task runs, so another dialog can
                    // be opened.
                    showProgress();
                    formDialog.dismiss();
                    formDialogShown = false;
                    // String.valueOf turns a missing tag into the text "null", not a null id.
                    String productId = String.valueOf(saveDialogButton.getTag(R.string.tag_product_id));
                    SaveDialogFormTask saveDialogFormTask = new SaveDialogFormTask();
                    saveDialogFormTask.execute(productId);
                } else {
                    Toast.makeText(mActivity, R.string.no_target_selected, Toast.LENGTH_SHORT).show();
                }
            } else {
                formDialog.dismiss();
                formDialogShown = false;
                // Here the tag is cast directly, so a missing tag gives null.
                String productId = (String) view.getTag(R.string.tag_product_id);

                // In this mode closing the dialog toggles the product's selection and its
                // checkbox.
                if (screenMode == 3) {
                    ViewGroup vg = (ViewGroup) view.getParent();
                    CheckBox checkBox = null;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        try {
                            checkBox = (CheckBox) vg.getChildAt(1);
                            break;
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    if (checkBox != null) {
                        // A missing entry counts as unselected. Deselecting removes the entry
                        // rather than storing false.
                        if (selectedProducts.get(productId) != null && selectedProducts.get(productId)) {
                            checkBox.setChecked(false);
                            selectedProducts.remove(productId);
                        } else {
                            checkBox.setChecked(true);
                            selectedProducts.put(productId, true);
                        }
                    }
                }

                String flag = (String) view.getTag(R.string.tag_product_name_field);
                // Only views tagged with "1" as the product name field go on to the order or row
                // handling.
                if (flag != null && flag.equals("1")) {
                    int productPosition = -1;
                    try {
                        // The position stays -1 when the product is not in the index or the value
                        // is not numeric. The brand lookup below then fails and the brand stays
                        // "0".
                        productPosition = Integer.parseInt(ProductsList.getInstance().getProductIdToIndex().get(productId));
                    } catch (Exception e) {
                    }
                    // Modes 4 and 6 update order values and move the brand spinner to the
                    // product's brand. Other modes pass the click on to the parent row.
                    if (screenMode == 4 || screenMode == 6) {
                        updateOrderValues(productId);
                        String productBrand = "0";
                        try {
                            productBrand = ProductsList.getInstance().getProductsToShow().get(productPosition)[5];
                        } catch (Exception e) {
                        }
                        moveBrandSpinnerToProductsBrand(productBrand);
                    } else {
                        ViewGroup vg = (ViewGroup) view.getParent();
                        vg.performClick();
                    }
                }
            }
        }
    }

    /**
     * Refreshes unit-dependent fields of the open dialog for the product tagged on its save
     * button.
     */
    private class FormDialogOnItemChangegListener implements SimpleFormItem.SimpleFormItemListener {

        private Dialog formDialog;

        public FormDialogOnItemChangegListener(Dialog formDialog) {
            this.formDialog = formDialog;
        }

        public void onSimpleFormItemValueChanged(SimpleFormItem formItem) {
            // a change of the unit of measure refreshes the dependent fields of the dialog
            if (formItem.getFieldNum() == UOM_FIELD_NUM) {
                if (formDialog != null) {
                    Button saveDialogButton = formDialog.findViewById(R.id.monitoringDialogFormSaveButton);
                    String prodId = (String) (saveDialogButton.getTag(R.string.tag_product_id));
                    Bpower2Logs.Companion.i(TAG, "prodId:" + prodId);
                    if (formItems == null || prodId == null) {
                        return;
                    }
                    // Only visible items are refreshed.
                    for (int i = 0; i < formItems.size(); i++) {
                        if (formItems.get(i).isVisible()) {
                            SimpleFormItem item = formItems.get(i);
                            if (item.getFieldNum() == UOM_PRICE_FIELD_NUM) {
                                if (!item.isEditable()) {
                                    Vector<String[]> uoms = ProductsList.getInstance().getProductUOM(prodId);
                                    for (int z = 0; z < uoms.size(); z++) {
                                        // The unit is matched on column 0 and its column 2 is
                                        // shown in the read-only field.
                                        if (uoms.get(z)[0].equals(formItem.getValue())) {// if uom is ok
                                            item.setVisibleValueInView((uoms.get(z)[2]));
                                            break;
                                        }
                                    }
                                }
                            }
                            if (item.getFieldNum() == 98) {
                                String agencyId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
                                int storeQuantity = ProductsList.getInstance().currentStorageQuantity(prodId, stockType, agencyId);
                                // Zero or negative stock leaves the shown value unchanged.
                                if (storeQuantity <= 0) {
                                    continue;
                                }
                                String currentUOMID = formItem.getValue();
                                Bpower2Logs.Companion.i(TAG, "currentUOMID:" + currentUOMID);
                                Bpower2Logs.Companion.i(TAG, "storeQuantity:" + storeQuantity);
                                if (!currentUOMID.equals("")) {
                                    // An empty unit id leaves the base quantity as is. Otherwise
                                    // the quantity is divided by the unit factor and the int cast
                                    // truncates it, so 25 with a factor of 12 shows 2.
                                    storeQuantity = (int) (storeQuantity / ProductsList.getInstance().getUOMsFactor(prodId, currentUOMID));
                                }
                                item.setVisibleValueInView(String.valueOf(storeQuantity));
                            }
                            if (item.getFieldNum() == 91) {
                                // Fields 91 and 92 read stock for the user id held in the registry
                                // (0 when unset) with fixed stock types, not the fragment's
                                // stockType or rep id.
                                int repId = SysRegistryUtils.getInstance().getRegistryValue("warehouse_headquarter_user_id", 0);
                                int storeQuantity = ProductsList.getInstance().currentStorageQuantity(prodId, 101, repId + "");
                                if (storeQuantity <= 0) {
                                    continue;
                                }
                                String currentUOMID = formItem.getValue();
                                if (!currentUOMID.equals("")) {
                                    storeQuantity = (int) (storeQuantity / ProductsList.getInstance().getUOMsFactor(prodId, currentUOMID));
                                }
                                item.setVisibleValueInView(String.valueOf(storeQuantity));
                            }
                            if (item.getFieldNum() == 92) {
                                int repId = SysRegistryUtils.getInstance().getRegistryValue("warehouse_headquarter_user_id", 0);
                                int storeQuantity = ProductsList.getInstance().currentStorageQuantity(prodId, 102, repId + "");
                                if (storeQuantity <= 0) {
                                    continue;
                                }
                                String currentUOMID = formItem.getValue();
                                if (!currentUOMID.equals("")) {
                                    storeQuantity = (int) (storeQuantity / ProductsList.getInstance().getUOMsFactor(prodId, currentUOMID));
                                }
                                item.setVisibleValueInView(String.valueOf(storeQuantity));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every product of each active, location-set, inverse-mandatory shelf as having the
     * shelf field set to "1". With listings on, it also marks the product available on that shelf.
     */
    private class CheckMandatoryForInverseTask extends AsyncTask<Void, Void, Void> {
        Activity act = null;

        CheckMandatoryForInverseTask(Activity act) {
            this.act = act;
        }


        @Override
        protected void onPreExecute() {
            // Progress is shown only while the activity is alive.
            if (mActivity != null && !mActivity.isFinishing()) {
                showProgress();
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            // If parsing fails, today keeps its time of day. A shelf whose end date is today would
            // then count as expired.
            Date today = Calendar.getInstance().getTime();
            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
            try {
                today = curFormater.parse(curFormater.format(today)); //czyszczenie czesci czasowej
            } catch (ParseException e) {
                Bpower2Logs.Companion.e(TAG, e.getMessage());
            }

            Vector<String> availableShelves = ProductsList.getInstance().getCurrentlySetShelves();
            // The key is suffixed with formId, so each form names its own shelf field. An unset
            // key gives 0.
            int fieldNum = SysRegistryUtils.getInstance().getRegistryValue("szablon_polki_pole_nr_uinum" + formId, 0);

            Vector<ProductsShelf> allShelves = ProductsList.getInstance().getAllShelves();
            for (int i = 0; i < allShelves.size(); i++) {
                ProductsShelf shelf = allShelves.get(i);

                // Both ends are inclusive, so a shelf beginning or ending today is still active.
                if (!(today.before(shelf.getBeginDate()) || today.after(shelf.getEndDate()))) { //sprawdzenie, czy polka nie jest przeterminowana
                    if (availableShelves != null && availableShelves.contains(shelf.getId())) {  //sprawdzenie, czy polka jest w podanych lokacjach
                        if (shelf.isInverseMandatory()) {
                            for (int j = 0; j < shelf.getShelfProductsList().size(); j++) {
                                String productId = shelf.getShelfProductsList().get(j);
                                // When there is no data form, the main form's items carry the
                                // shelf field.
                                Vector<SimpleFormItem> aFormItems = (dataFormId == 0) ? formItems : (dataFormItems);
                                for (int k = 0; k < aFormItems.size(); k++) {
                                    if (aFormItems.get(k).getFieldNum() == fieldNum) {
                                        aFormItems.get(k).setIsValueChanged(true);
                                        Hashtable<Integer, String> itemHash = new Hashtable<>();
                                        itemHash.put(aFormItems.get(k).getFieldNum(), "1");
                                        Vector<Hashtable<Integer, String>> items = new Vector<>();
                                        items.add(itemHash);
                                        // The product's screen values are replaced by one row
                                        // holding "1" in the shelf field. Its monitoringFormItems
                                        // entry is removed, so only this row stays for that
                                        // product.
                                        visibleScreenFormValues.put(productId, items);
                                        monitoringFormItems.remove(productId);

                                    }
                                }
                            }
                            if (useListings) {
                                for (String shelfProductId : shelf.getShelfProductsList()) {
                                    // With listings on, every product of such a shelf needs an
                                    // entry in shelfAvailabilityMap, or this loop throws on the
                                    // missing list.
                                    for (ShelfAvailabilityItem availabilityItem : shelfAvailabilityMap.get(shelfProductId)) {
                                        if (availabilityItem.shelfId.equals(shelf.getId())) {
                                            availabilityItem.available = true;
                                            // Only the first availability entry for this shelf is
                                            // marked.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mActivity != null && !mActivity.isFinishing()) {
                dismissProgress();
                // Both adapters are notified so the fixed column and the main grid show the same
                // rows.
                mainRecyclerAdapter.notifyDataSetChanged();
                fixedColumnAdapter.notifyDataSetChanged();
            }
        }
    }

	private class SaveDialogFormTask extends AsyncTask<String, Void, Void> {

		private boolean changeQuantity = false;
		private  String productId ="0";
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... params) {

			productId = params[0];

			String prodId = ProdInfoParser.cleanProductIdToProdinfoForm(productId);
			Bpower2Logs.Companion.i(TAG,"Saving start");
			Bpower2Logs.Companion.i(TAG,"productId:" + productId + " pureProductId:"+ prodId);
			Hashtable<Integer, String> values = getProductData(productId);

			if(values==null){
				Bpower2Logs.Companion.i(TAG,"No previous data");
				values = new Hashtable<>();
				Vector<Hashtable<Integer, String>> prodVector = visibleScreenFormValues.get(prodId);
				if(prodVector==null){
					prodVector = new Vector<>();
				}

				// A plain id with no suffix always owns row 0 of its product's vector, so it
				// replaces that row. A suffixed id adds one more row under the same cleaned key.
				if (prodId.equals(productId)) {
					if(prodVector.size()==0)
						prodVector.add(values);
					else
						prodVector.set(0, values);
				}else{
					prodVector.add(values);
				}

				visibleScreenFormValues.put(prodId, prodVector);
			}else{
				Bpower2Logs.Companion.i(TAG,"Previous data exists");
			}
			// From here on, UOM, store and order lookups use the cleaned id. The row lookup above
			// has already used the full id.
			if (hasTargetField) {
				productId = prodId;
			}

			boolean uomIsEditable = false;
			for (int i=0; i<formItems.size(); ++i) {
				int fieldNum = formItems.get(i).getFieldNum();
				if ((fieldNum == UOM_PRICE_FIELD_NUM) && (formItems.get(i).isEditable()))
					uomIsEditable = true;
				String val = formItems.get(i).getValue();

				// A field that is missing from the row counts as a change. On a product's first
				// save, every field therefore raises the flag.
				if(values.get(fieldNum)!=null){
					if(!values.get(fieldNum).equals(val)){
						dataHasChanged=true;
					}
				}else{
					dataHasChanged=true;
				}
				Bpower2Logs.Companion.i(TAG,"fieldNum:" +fieldNum+ " val:" + val);

				// Hashtable does not accept null values, so an empty field is stored as "".
				if (val != null) {
					values.put(fieldNum, val);
				} else {
					values.put(fieldNum, "");
				}

				if(fieldNum==104){
					Bpower2Logs.Companion.i(TAG,"batchId:" +val);
					String sql="";
					// A registry value of 1 shows the batch description. Any other value shows the
					// batch number.
					int showBatchDesc = SysRegistryUtils.getInstance().getRegistryValue("stock_use_batch_desc", 0);
					if (showBatchDesc == 1)
						 sql = "select PRT_OPIS from PARTIA where PRT_ID = ?";
					else
						sql = "select PRT_NUMER from PARTIA where PRT_ID = ?";

					SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
					Cursor cur = db.rawQuery(sql, new String[]{val});
					String prt_numer = "";
					if(cur.moveToFirst()){
						prt_numer = cur.getString(0);
					}
					cur.close();
					Bpower2Logs.Companion.i(TAG,"prtNumer:" +prt_numer );
					// Key 100104 holds the batch text that is shown for the batch id kept under
					// 104. It stays "" when the batch row is not found.
					values.put(100000+104, prt_numer);

				}

			}
			if(checkStoreQuantity){
				checkProductsQuantityInStore(values);
			}
			// Positions run from 1 across all products in list order. A suffixed id (a dash after
			// the first character) takes one number. A plain id numbers every row in its vector.
			// Example: a plain product with 2 rows, then a suffixed one, gives 1, 2 and 3.
			if(hasPositionFieldNum){
				int pos =1;
				for(int k =0; k<products.size();k++){
					String pId = products.get(k)[0];
					if(pId.indexOf("-")>0){
						Hashtable<Integer, String> prodLineData =  getProductData(pId);
						if(prodLineData!=null){
							prodLineData.put(101, String.valueOf(pos));
							Bpower2Logs.Companion.i(TAG,"prodLineData " + prodLineData);
							pos++;
						}
					}else {
						if(visibleScreenFormValues.get(pId)!=null){
							for(int m =0 ; m< visibleScreenFormValues.get(pId).size();m++){
								Hashtable<Integer, String> prodLineData =  visibleScreenFormValues.get(pId).get(m);

								if(prodLineData!=null){
									prodLineData.put(101, String.valueOf(pos));
									pos++;
								}
							}
						}
					}
				}
			}



			Vector<SimpleFormItem> aFormItems = (dataFormId == 0) ? formItems : dataFormItems;
			for(int i=0;i<aFormItems.size();i++){
				// The price is only filled from the UOM list when the UOM field is not editable.
				// The price is taken from element 2 of the UOM whose element 0 matches field 215.
				// If no UOM matches, 208 is left as it was.
				if ((aFormItems.get(i).getFieldNum() == UOM_PRICE_FIELD_NUM) && (!uomIsEditable)) {
					Vector<String[]> uoms = ProductsList.getInstance().getProductUOM(productId);
					String currentUOMID = values.get(UOM_FIELD_NUM);
					for (int j = 0; j < uoms.size(); ++j) {
						if (uoms.get(j)[0].equals(currentUOMID)) {
							String price = "0";
							try {
								price =  uoms.get(j)[2];
							} catch (Exception e) {
								Bpower2Logs.Companion.i(TAG,"There is no price for UOM with ID:" + currentUOMID);
							}
							values.put(UOM_PRICE_FIELD_NUM, price);
							break;
						}
					}
				}

				if(aFormItems.get(i).getFieldNum() == 106)
				{
					if(useExtendedVat){
						values.put(106,String.valueOf(ProductsList.getInstance().getVatForProduct(prodId, String.valueOf(customerId))));
					}
				}

			}

			if(screenMode == 4 || screenMode == 6){
				countCurrentOrderValue();
			}
			Bpower2Logs.Companion.i(TAG,"Saving end:"+ uomIsEditable);

			return null;
		}

		private void checkProductsQuantityInStore(
				Hashtable<Integer, String> values) {
			Bpower2Logs.Companion.i(TAG,"checkProductsQuantityInStore");
			int quantityI = 0,quantityCheckI=0, storeQuantityI=0;
			float uomFactorF = 0;
			try{
				if(specialQuantityFieldNum>0){
					quantityI = Integer.parseInt(values.get(specialQuantityFieldNum));
				}else{
					quantityI = Integer.parseInt(values.get(101));
				}
			}catch(Exception e){}

			String currentUOMID= "";
			try{
				currentUOMID = values.get(UOM_FIELD_NUM);
			}catch(Exception e){}
			Bpower2Logs.Companion.i(TAG,"currentUOMID:" +currentUOMID);
			if(quantityI>0){
				String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
				storeQuantityI = ProductsList.getInstance().currentStorageQuantity( productId, stockType,repId);
				Bpower2Logs.Companion.i(TAG,"storeQuantity:" +storeQuantityI);
				// The entered quantity is scaled by the UOM factor before the stock check. Any cap
				// is converted back and truncated. Example: 5 units at factor 12 is 60, more than
				// a stock of 50, so the quantity becomes (int)(50/12) = 4.
				if(storeQuantityI>0){
					uomFactorF =1;
					if(currentUOMID != null && !currentUOMID.equals("")){
						uomFactorF = ProductsList.getInstance().getUOMsFactor(productId, currentUOMID);
						quantityCheckI =  (int) ((float)quantityI*uomFactorF);
					}else{
						quantityCheckI = quantityI;
					}
					if(quantityCheckI>storeQuantityI){
						quantityCheckI = (int) ((float)storeQuantityI/uomFactorF);
						changeQuantity = true ;
					}

				}else{
					changeQuantity = true ;
				}
				// changeQuantity is never reset, so it also triggers the toast in onPostExecute.
				if(changeQuantity){
					if(specialQuantityFieldNum>0){
						values.put(specialQuantityFieldNum, String.valueOf(quantityCheckI));
					}else{
						values.put(101, String.valueOf(quantityCheckI));
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// UI updates are skipped once the activity is finishing, because the task can outlive
			// it.
			if (mActivity != null && !mActivity.isFinishing()) {
				mainRecyclerAdapter.notifyDataSetChanged();
				fixedColumnAdapter.notifyDataSetChanged();
				dismissProgress();

				if (changeQuantity) {
					Toast.makeText(SFARuntime.getInstance().getAppContext(),
							R.string.message_quantity_in_form_changed, Toast.LENGTH_LONG)
							.show();
				}

				if(screenMode == 4 || screenMode == 6){
					updateOrderValues(productId);
				}
			}
		}
	}

	private class MonitoringDataManager extends AsyncTask<Integer, Void, Void> {

		public static final int DELETE_SELECTED = 0;
		public static final int ADD_SELECTED = 1;
		public static final int SEARCH_PRODUCTS = 2;
		public static final int RE_FILTER_PRODUCTS = 3;

		private int mode = 0;

		@Override
		protected void onPreExecute() {
			if (mActivity != null && !mActivity.isFinishing()) {
				showProgress();
			}
		}

		@Override
		protected Void doInBackground(Integer... params) {
			mode = params[0];

			if (mode == DELETE_SELECTED) {
				// keep only the products that were not selected
				Vector<String> idsToKeep = new Vector<>();
				Vector<String[]> productsToShow = ProductsList.getInstance().getProductsToShow();
				for (int i = 0; i < productsToShow.size(); i++) {
					// selectedProducts is keyed by product id, "-" and column 8, as the delete
					// mode's rows store it. A product with no entry is kept.
					if (selectedProducts.get(productsToShow.get(i)[0] + "-" + productsToShow.get(i)[8]) == null) {
						idsToKeep.add(productsToShow.get(i)[0]);
					}
				}
				ProductsList.getInstance().setDelimitProductsToIds(idsToKeep);
			} else if (mode == ADD_SELECTED) {
				Enumeration<String> selectedIds = selectedProducts.keys();
				while (selectedIds.hasMoreElements()) {
					ProductsList.getInstance().addProductToShow(selectedIds.nextElement());
				}
			} else if (mode == SEARCH_PRODUCTS) {
				// Name, description and external id are matched as substrings. The barcode must
				// match exactly.
				String likeWord = "%" + searchWord + "%";
				Vector<String> foundIds = new Vector<>();
				String orderColumn;
				if (SysRegistryUtils.getInstance().getRegistryValue("prod_list_use_product_desc", 0) == 1) {
					orderColumn = "TO3_OPIS";
				} else {
					orderColumn = "TO3_NAZWA";
				}
				String sql;
				String[] args;
				if (priceListId != null && !priceListId.equals("")) {
					// GROUP BY removes the duplicate product rows that appear when one product has
					// several UOM barcodes. Only the order column is concatenated, and it is one
					// of two fixed names.
					sql = "select TO3_ID from TOW3_CENNIK left join TOWAR3 ON T3CK_ID_TOW3 = TO3_ID left join TOW3_JEDNOSTKA on TO3_ID = TJD_ID_TOW3 where T3CK_ID_CENNIK = ? AND T3CK_AKTYW = 1 AND (TO3_NAZWA like ? OR TO3_OPIS like ? OR TO3_EXID like ? OR TJD_BARCODE = ?) GROUP BY TO3_ID ORDER BY "
							+ orderColumn + " limit ?";
					args = new String[]{priceListId, likeWord, likeWord, likeWord, searchWord,
							String.valueOf(searchResultsLimit)};
				} else {
					sql = "select TO3_ID from TOWAR3 left join TOW3_JEDNOSTKA on TO3_ID = TJD_ID_TOW3 where TO3_NAZWA like ? OR TO3_OPIS like ? OR TO3_EXID like ? OR TJD_BARCODE = ? GROUP BY TO3_ID ORDER BY "
							+ orderColumn + " limit ?";
					args = new String[]{likeWord, likeWord, likeWord, searchWord,
							String.valueOf(searchResultsLimit)};
				}
				Cursor cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sql, args);
				Bpower2Logs.Companion.i(TAG, "search by: " + searchWord + " results:" + cur.getCount());
				while (cur.moveToNext()) {
					foundIds.add(cur.getString(0));
				}
				cur.close();
				ProductsList.getInstance().setSearchResultProductsIds(foundIds);
				// In search-and-add mode, found products must appear even if they have no entered
				// data.
				if (searchAndAddSubMode) {
					showOnlyNotEmpty = false;
				}
				filterListPrepareProducts();
				if (screenMode == 4) {
					productDiscounts = new Hashtable<>();
					getDiscountForProducts(products);
				}
			} else if (mode == RE_FILTER_PRODUCTS) {
				// This stays true while refiltering and is cleared in onPostExecute.
				showOnlyNotEmptyChange = true;
				if (searchAndAddSubMode) {
					showOnlyNotEmpty = true;
					// Leaving search-and-add clears the search results and shows only products
					// that have data.
					ProductsList.getInstance().setSearchResultProductsIds(null);
				}
				shelfSelectedPos = -1;
				filterListPrepareProducts();
			}

			// After a delete or add, the selection is cleared and the list is reloaded from
			// ProductsList.
			if (mode == DELETE_SELECTED || mode == ADD_SELECTED) {
				selectedProducts.clear();
				products = ProductsList.getInstance().getProductsToShow();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mActivity != null && !mActivity.isFinishing()) {
				makeTableHeader();
				// Delete and add do not filter in the background, so filtering runs here on the UI
				// thread.
				if (mode != SEARCH_PRODUCTS && mode != RE_FILTER_PRODUCTS) {
					filterList();
				} else {
					if (mode == SEARCH_PRODUCTS && searchAndAddSubMode) {
						l1Layout.setVisibility(View.VISIBLE);
					}
					filterListRefreshScreen();
				}
				searchByWordChanged = false;
				if (mode == RE_FILTER_PRODUCTS) {
					showOnlyNotEmptyChange = false;
				}
				dismissProgress();
			}
		}
	}

	/**
	 * Loads (mode 0) or prepares for saving (mode 1) the monitoring screen data in the background.
	 */
	private class MonitoringDataParser extends AsyncTask<Integer, Void, Boolean> {

		public static final int READ_INPUT_DATA = 0;
		public static final int MAKE_OUTPUT_DATA = 1;

		private int mode;
		private String dataString;
		private List<ContentValues> cvList = null;
		private List<ContentValues> shelvesCvList = null;
		private String signaturePath = null;
		private Activity act;

		public MonitoringDataParser(Activity act) {
			super();
			this.act = act;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			this.mode = params[0];
			boolean cutFlag = false;

			// A dataFormId of 0 means the main form items describe the stored data.
			Vector<SimpleFormItem> formItemsInUse = (dataFormId == 0) ? formItems : dataFormItems;

			switch (mode) {
			case 0:
				boolean useBatch = false;

				for (int i = 0; i < formItemsInUse.size(); i++) {
					if (formItemsInUse.get(i).getFieldNumComment().equals("ITEM_NUMBER")) {
						hasPositionFieldNum = true;
					}
					if (formItemsInUse.get(i).getFieldNum() == UOM_FIELD_NUM) {
						hasUomFieldNum = true;
					}
					if (formItemsInUse.get(i).getFieldNumComment().equals("QUANTITY")) {
						// If several items are commented QUANTITY, the last one wins.
						specialQuantityFieldNum = formItemsInUse.get(i).getFieldNum();
					}
					if (formItemsInUse.get(i).getFieldNum() == 104) {
						useBatch = true;
					}

					// Field 103 counts as an old quantity field only when its type is not 7.
					if (formItemsInUse.get(i).getFieldNum() == 103
							&& formItemsInUse.get(i).getType() != 7) {
						hasOldQuantityFieldNum = true;
					}
				}
				// Values are parsed only when there is source text with a positive row id length,
				// UI data, or a last visit or price column to show. Otherwise
				// visibleScreenFormValues keeps its previous value.
				if (((source != null && source.length() > 0) && rowIdLen > 0)
						|| uiData != null
						|| (showLastVisitData || showPriceCNN || showPriceWPP || showPricePW)) {
					// Stored UI data takes precedence. The prodinfo text is parsed only when
					// readUiData returns null.
					visibleScreenFormValues = readUiData(formItemsInUse);

					if (visibleScreenFormValues == null) {
						visibleScreenFormValues = ProdInfoParser.changeProdInfoDataToReadableForm(source, rowIdLen, formItemsInUse);
					}

					// cutFlag records that stored values were found. It later blocks the shelf
					// availability marking.
					if (visibleScreenFormValues != null && visibleScreenFormValues.size() > 0) {
						cutFlag = true;
					}

					if (copyValuesFromOldOrder) {
						Vector<String[]> allShopProducts = ProductsList.getInstance().getOrderedProducts();
						String fieldsToCopyString = SysRegistryUtils.getInstance().getStringRegistryValue("doc_item_copy_fields_nums_order_" + docType, "");
						Bpower2Logs.Companion.i(TAG, "fieldsToCopyString " + fieldsToCopyString);
						// Entries that do not parse as integers are logged and skipped.
						String[] fieldsToCopy = fieldsToCopyString.split(",");
						Set<Integer> allFieldNumsToCopy = new HashSet();

						for (String fieldNum : fieldsToCopy) {
							try {
								allFieldNumsToCopy.add(Integer.parseInt(fieldNum));
							} catch (NumberFormatException e) {
								Bpower2Logs.Companion.e(TAG, e.getMessage());
							}
						}

						// fields that are not copied are cleared and refilled with the current product data
						for (String[] productData : allShopProducts) {
							if (visibleScreenFormValues.get(productData[0]) != null) {
								for (Hashtable<Integer, String> row : visibleScreenFormValues.get(productData[0])) {
									Iterator<Map.Entry<Integer, String>> it = row.entrySet().iterator();
									while (it.hasNext()) {
										Map.Entry<Integer, String> entry = it.next();
										if (allFieldNumsToCopy.contains(entry.getKey())) {
											Bpower2Logs.Companion.i(TAG, "copy fieldnum " + entry.getKey());
											// Copied fields keep their value. Every other field is
											// cleared first and then refilled below only if it is
											// one of the listed field numbers.
											continue;
										} else {
											entry.setValue("");
										}

										// Refilling reads the ordered product row up to index 10,
										// so each row must hold at least 11 entries when field 6
										// is present.
										if (entry.getKey() == 3) {
											entry.setValue(productData[1]);
										}
										if (entry.getKey() == UOM_FIELD_NUM) {
											entry.setValue(productData[3]);
										}
										if (entry.getKey() == UOM_PRICE_FIELD_NUM) {
											Vector<String[]> productUomInfo = ProductsList.getInstance().getProductUOM(productData[0]);

											for (int i = 0; i < productUomInfo.size(); i++) {
												if (productUomInfo.get(i)[0].equals(row.get(UOM_FIELD_NUM))) {
													entry.setValue(productUomInfo.get(i)[2]);
													break;
												}
											}
										}
										if (entry.getKey() == 106) {
											entry.setValue(String.valueOf(ProductsList.getInstance()
													.getVatForProduct(
															ProdInfoParser.cleanProductIdToProdinfoForm(productData[0]), String.valueOf(customerId))));
										}
										// Stock fields get the product's stored quantity, or "0"
										// when the product has none. They stay cleared while their
										// map is null.
										if (entry.getKey() == 98
												&& defaultStorageQuantitiesInUoms != null) {
											if (defaultStorageQuantitiesInUoms.get(productData[0]) != null) {
												entry.setValue(defaultStorageQuantitiesInUoms.get(productData[0]));
											} else {
												entry.setValue("0");
											}
										}

										if (entry.getKey() == 91 && mainStorageQuantity != null) {
											if (mainStorageQuantity.get(productData[0]) != null) {
												entry.setValue(mainStorageQuantity.get(productData[0]));
											} else {
												entry.setValue("0");
											}
										}

										if (entry.getKey() == 92 && mainAvailableQuantity != null) {
											if (mainAvailableQuantity.get(productData[0]) != null) {
												entry.setValue(mainAvailableQuantity.get(productData[0]));
											} else {
												entry.setValue("0");
											}
										}

										if (entry.getKey() == 104) {
											entry.setValue(productData[8]);
										}
										if (entry.getKey() == 100104) {
											entry.setValue(productData[9]);
										}
										if (entry.getKey() == 6) {
											entry.setValue(productData[10]);
										}

										if (entry.getKey() == 102) {
											String prodDiscount = getDiscountForProduct(productData[0]);

											if (prodDiscount != null) {
												entry.setValue(prodDiscount);
											} else {
												entry.setValue("0");
											}
										}
									}
								}
							}
						}
					}

					Bpower2Logs.Companion.i(TAG, "visibleScreenFormValues after prodinfo parser:" + visibleScreenFormValues.size());
					// In show-only mode the values are not published to the shared product list. A
					// window id selects per-window storage.
					if (!kosModeShowOnly) {
						if (windowId != null) {
							ProductsList.getInstance().setScreenFormValues(visibleScreenFormValues, windowId);
						} else {
							ProductsList.getInstance().setScreenFormValues(visibleScreenFormValues);
						}
					}

					if (isDataCorrection || useBatch) {
						for (String key : visibleScreenFormValues.keySet()) {
							Vector<Hashtable<Integer, String>> data = visibleScreenFormValues.get(key);
							for (int i = 0; i < data.size(); i++) {
								if (isDataCorrection) {
									// the quantity becomes the previous state and is reset
									String tempVal = data.get(i).get(101);
									data.get(i).put(101, "0");
									data.get(i).put(103, tempVal);
								}

								if (useBatch) {
									String batchDesc = "";
									// Field 104 holds the PRT_ID used for the lookup. If no row
									// matches, an empty description is stored in 100104.
									String partitionId = data.get(i).get(104);
									String sql = "select PRT_NUMER from PARTIA where PRT_ID = ?";
									// A registry value of 1 shows the batch description instead of
									// the batch number.
									if (SysRegistryUtils.getInstance().getRegistryValue("stock_use_batch_desc", 0) == 1) {
										sql = "select PRT_OPIS from PARTIA where PRT_ID = ?";
									}
									Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
											.rawQuery(sql, new String[] { partitionId });
									if (cursor.moveToFirst()) {
										batchDesc = cursor.getString(0);
									}
									cursor.close();
									data.get(i).put(100104, batchDesc);
								}

							}
						}
					}
				}

				// This loop checks formItems rather than formItemsInUse. The quantity, code and
				// voucher maps are created only for visible fields, and a non-null map is what
				// triggers each load below.
				for (int i = 0; i < formItems.size(); i++) {
					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 98) {
						defaultStorageQuantitiesInUoms = new Hashtable<>();
					}
					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 91) {
						mainStorageQuantity = new Hashtable<>();
					}
					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 92) {
						mainAvailableQuantity = new Hashtable<>();
					}

					// This runs whether or not the field is visible. sourceStorageValue keeps "0"
					// when the query finds no row.
					if (formItems.get(i).getFieldNum() == 105) {
						String rep_id = SFARuntime.getInstance().getSfaPersistence().getRepId(true);
						Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
								.rawQuery("select R1KR_ID_KLIENT from R1KLI_REP where R1KR_SORT = 100 and R1KR_ID_REP = ?",
										new String[] { rep_id });
						if (cursor.moveToFirst()) {
							sourceStorageValue = cursor.getString(0);
						}
						cursor.close();
					}

					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 93) {
						ecodData = new HashMap<>();
					}

					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 95) {
						vouchersStatus = new HashMap<>();
					}

					if (formItems.get(i).isVisible() && formItems.get(i).getFieldNum() == 96) {
						vouchersOrigin = new HashMap<>();
					}
				}
				if (ecodData != null) {
					loadEcod();
				}

				if (vouchersStatus != null) {
					vouchersStatus.putAll(loadVoucherExtraData(95, getAllBarcodesAsString(visibleScreenFormValues), formItems,
							customerId));
				}
				if (vouchersOrigin != null) {
					vouchersOrigin.putAll(loadVoucherExtraData(96, getAllBarcodesAsString(visibleScreenFormValues),
							formItems, customerId));
				}

				if (defaultStorageQuantitiesInUoms != null) {

					String additionalWhereStatement = "";
					// Ids are joined with commas straight into the SQL text, so each one must
					// already be in cleaned prodinfo form.
					for (int j = 0; j < products.size(); j++) {
						if (j > 0) {
							additionalWhereStatement += ",";
						}
						additionalWhereStatement += ProdInfoParser.cleanProductIdToProdinfoForm(products.get(j)[0]);
					}

					String stockQuery = "";

					String rep_id = SFARuntime.getInstance().getSfaPersistence().getRepId(true);

					// For barcode or card code stock, only rows of type 5 are summed. Unless this
					// is a global store document, the id list is rebuilt from the keys of the
					// visible values instead of the product list.
					if (isBarcodeOrCardCodeStockType()) {
						if (!isGlobalStoreDoc) {
							additionalWhereStatement = "";
							int counter = 0;
							for (String prodId : visibleScreenFormValues.keySet()) {
								if (counter > 0) {
									additionalWhereStatement += ",";
								}
								additionalWhereStatement += prodId;
								counter++;
							}
						}

						stockQuery = "select mag_id_tow3, sum(mag_ilosc), mag_id_partia from MAGAZYN where mag_id_rep = " + rep_id + " and mag_enum_typ = 5"
								+ " and mag_id_tow3 in(" + additionalWhereStatement + ") group by mag_id_tow3";

					} else if (useBatch && SysRegistryUtils.getInstance().getStringRegistryValue("stock_queue_type", "").equals("choice")) {
						stockQuery = "select mag_id_tow3, sum(mag_ilosc), mag_id_partia from MAGAZYN where mag_ilosc > 0 and mag_id_tow3 in("
								+ additionalWhereStatement + ")" + " and mag_id_rep = " + rep_id + " group by mag_id_tow3,mag_id_partia";
					} else {
						stockQuery = "select mag_id_tow3, sum(mag_ilosc), '0' from MAGAZYN where mag_id_tow3 in(" + additionalWhereStatement + ")"
								+ " and mag_id_rep = " + rep_id + " group by mag_id_tow3";
					}

					Bpower2Logs.Companion.i(TAG, "storageQuery:" + stockQuery);
					Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(stockQuery, null);
					while (cursor.moveToNext()) {
						String prodId = cursor.getString(0);
						String quantityValue = cursor.getString(1);
						String batchValue = cursor.getString(2);

						// The batch id is appended only when stock is not of the barcode or card
						// code type, or when this is a global store document, and the batch is not
						// null, "null", empty or "0". For example, product 12 with batch 7 is
						// stored under the key "12-7".
						if ((isNotBarcodeOrCardCodeStockType() || isGlobalStoreDoc) && (batchValue != null && !batchValue.equals("null"))
								&& !batchValue.equals("") && !batchValue.equals("0")) {
							prodId += "-" + batchValue;
						}

						Hashtable<Integer, String> prodData = getProductData(prodId);

						if (prodData == null) {

							prodData = new Hashtable<>();

						}
						Bpower2Logs.Companion.i(TAG, "value from store:" + quantityValue + " for prod ID:" + prodId);

						// The base unit comes from field 215 of the product's row if it has one.
						// Otherwise, barcode or card code stock reads index 3 of the product data
						// and falls back to "10" on any exception. All other stock looks up the
						// product's index, first by the raw id and then by the cleaned id, and
						// skips the row if the product is not found or the index is past the end
						// of products.
						String baseUom = prodData.get(UOM_FIELD_NUM);
						if (baseUom == null) {
							if (isBarcodeOrCardCodeStockType()) {
								try {
									baseUom = ProductsList.getInstance().getProductDataById(ProdInfoParser.cleanProductIdToProdinfoForm(prodId))[3];
								} catch (Exception e) {
									Bpower2Logs.Companion.e(TAG, "Exception uom for voucher not found, setting defoult voucher uom");
									baseUom = "10";

								}

							} else {
								int indexInOrder = -1;
								try {
									indexInOrder = Integer.parseInt(ProductsList.getInstance().getProductIdToIndex().get(prodId));
								} catch (Exception e) {
									Bpower2Logs.Companion.i(TAG, "product with ID:" + prodId + " not found");
								}

								if (indexInOrder == -1) {
									try {
										indexInOrder = Integer.parseInt(ProductsList.getInstance().getProductIdToIndex()
												.get(ProdInfoParser.cleanProductIdToProdinfoForm(prodId)));
									} catch (Exception e) {
										Bpower2Logs.Companion.i(TAG,
												"product with ID:" + ProdInfoParser.cleanProductIdToProdinfoForm(prodId) + " not found");
									}
								}

								if (indexInOrder != -1 && indexInOrder < products.size()) {
									baseUom = products.get(indexInOrder)[3];
									Bpower2Logs.Companion.i(TAG, "set for prodId:" + prodId + " currentProductUOMId:" + baseUom + " data prod ID:"
											+ products.get(indexInOrder)[0]);
								} else {
									continue;
								}
							}
						}

						Bpower2Logs.Companion.i(TAG, "start uomId for prodId:" + prodId + " - " + baseUom);

						// The summed stock is divided by the unit factor and truncated to an int.
						// For example, 25 with a factor of 12 is stored as "2".
						float uomFactor = ProductsList.getInstance().getUOMsFactor(prodId, baseUom);
						String quantityInUom = String.valueOf((int) (Float.parseFloat(quantityValue) / uomFactor));
						defaultStorageQuantitiesInUoms.put(prodId, quantityInUom);
					}
					cursor.close();
				}

				if (mainStorageQuantity != null || mainAvailableQuantity != null) {
					// The warehouse id comes from the registry and is 0 when it is not set.
					int main_warehouse = SysRegistryUtils.getInstance().getRegistryValue("warehouse_headquarter_user_id", 0);
					String additionalSQLWhere = "";
					// If only one of the two maps is wanted, rows are filtered to its storage
					// type. If both are wanted, no filter is applied and each row is routed by its
					// type below.
					if (mainStorageQuantity != null && mainAvailableQuantity == null) {
						additionalSQLWhere = " and mag_enum_typ = 101 ";
					} else if (mainStorageQuantity == null && mainAvailableQuantity != null) {
						additionalSQLWhere = " and mag_enum_typ = 102 ";
					}
					String storageQuery = "";
					if (useBatch && SysRegistryUtils.getInstance().getStringRegistryValue("stock_queue_type", "").equals("choice")) {
						storageQuery = "select mag_id_tow3, sum(mag_ilosc), mag_id_partia, mag_enum_typ from MAGAZYN where mag_ilosc > 0 and mag_id_rep = "
								+ main_warehouse + additionalSQLWhere + " group by mag_id_tow3, mag_id_partia, mag_enum_typ";
					} else {
						storageQuery = "select mag_id_tow3, sum(mag_ilosc), '0', mag_enum_typ from MAGAZYN where mag_id_rep = " + main_warehouse
								+ additionalSQLWhere + " group by mag_id_tow3, mag_enum_typ";
					}

					Bpower2Logs.Companion.i(TAG, "mainStorageQuery:" + storageQuery);
					Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(storageQuery, null);
					while (cursor.moveToNext()) {
						String prodId = cursor.getString(0);
						String quantityValue = cursor.getString(1);
						String batchValue = cursor.getString(2);
						String storageType = cursor.getString(3);

						if (!batchValue.equals("") && !batchValue.equals("0")) {
							prodId += "-" + batchValue;
						}

						// A quantity is converted to units only if the product has a row with
						// field 215. Otherwise the raw sum is stored as read.
						Hashtable<Integer, String> prodData = getProductData(prodId);

						if (prodData != null) {
							String currentProductUOMId = prodData.get(UOM_FIELD_NUM);

							if (currentProductUOMId != null) {
								float uomFactor = ProductsList.getInstance().getUOMsFactor(prodId, currentProductUOMId);
								quantityValue = String.valueOf((int) (Float.parseFloat(quantityValue) / uomFactor));
							}
						}

						if (storageType.equals("101")) {
							mainStorageQuantity.put(prodId, quantityValue);
						} else if (storageType.equals("102")) {
							mainAvailableQuantity.put(prodId, quantityValue);
						}
					}
					cursor.close();
				}

				if (showLastVisitData) {
					String lastVisitActivityTypeIds = SysRegistryUtils.getInstance().getStringRegistryValue("klient_ostatnia_wizyta_bez_stanowisk", "");
					StringBuilder lastVisitSource = new StringBuilder();

					// This selects the newest other visit of the same customer, by a rep whose
					// type is not listed in the registry, that has a first prodinfo chunk for this
					// form.
					List<String> lastVisitArgs = new ArrayList<String>();
					lastVisitArgs.add(String.valueOf(customerId));
					String excludedKinds = LastVisitTextColumnHelper.addExcludedRepKinds(lastVisitArgs);
					lastVisitArgs.add(String.valueOf(visitId));
					lastVisitArgs.add(String.valueOf(formId));
					String lastVisitDataQuery = "SELECT PIM_TXT, PIM_ID_WIZYTA FROM WIZYTA JOIN REP ON REP_ID = WIZ_ID_REP JOIN PRODINFO_MERCH ON PIM_ID_WIZYTA = WIZ_ID WHERE WIZ_ID_KLIENT = ? AND REP_SLO_RODZAJ NOT IN (" + excludedKinds + ") AND WIZ_ID <> ? AND PIM_ID_UIN = ? AND PIM_NR = 1 ORDER BY WIZ_DZIEN DESC limit 1";
					String[] lastVisitDataQueryData = lastVisitArgs.toArray(new String[0]);

					Cursor sqlCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(lastVisitDataQuery, lastVisitDataQueryData);
					Bpower2Logs.Companion.i(TAG, "lastVisitDataQuery:" + lastVisitDataQuery);
					Bpower2Logs.Companion
							.i(TAG,
									"query data:" + String.valueOf(customerId) + " - " + lastVisitActivityTypeIds + " - "
											+ String.valueOf(visitId));
					if (sqlCursor.moveToFirst()) {
						Bpower2Logs.Companion.i(TAG, "lastVisitId:" + sqlCursor.getString(1));
						String lastVisitId = sqlCursor.getString(1);
						Cursor lvCursor = SFARuntime
								.getInstance()
								.getSfaDb()
								.getReadableDatabase()
								.rawQuery(
										"select * from PRODINFO_MERCH where PIM_ID_WIZYTA = ? and PIM_ID_UIN = ? order by PIM_NR",
										new String[] { lastVisitId, String.valueOf(formId) });
						// The chunks are concatenated in PIM_NR order to rebuild the full prodinfo
						// text.
						while (lvCursor.moveToNext()) {
							lastVisitSource.append(lvCursor.getString(lvCursor.getColumnIndex("PIM_TXT")));
						}

						lvCursor.close();

					}
					sqlCursor.close();

					if (lastVisitSource.length() > 0) {
						productsAvailableDuringLastVisit = new ArrayList<>();
						Map<String, Vector<Hashtable<Integer, String>>> lastVisitData = ProdInfoParser.changeProdInfoDataToReadableForm(lastVisitSource,
								rowIdLen, formItemsInUse);

						for (String prodKey : lastVisitData.keySet()) {
							Vector<Hashtable<Integer, String>> values = lastVisitData.get(prodKey);
							for (int i = 0; i < values.size(); i++) {
								Hashtable<Integer, String> row = values.get(i);
								// A product counts as available last visit if any of its rows has
								// "1" in the last visit field. The break adds each product at most
								// once.
								if (row.get(lastVisitFieldNum) != null && row.get(lastVisitFieldNum).equals("1")) {
									// In screen mode 5, only products present in the current
									// product index are kept.
									if (screenMode == 5) {
										if (ProductsList.getInstance().getProductIdToIndex().get(prodKey) != null) {
											productsAvailableDuringLastVisit.add(prodKey);
										}
									} else {
										productsAvailableDuringLastVisit.add(prodKey);
									}
									break;
								}
							}
						}

					} else {
						Bpower2Logs.Companion.i(TAG, "there is no data for last visit");
					}

				}

				addDataToVisitFormPriceDataList();

				/*
				 * prepare last visit columns data
				 * */
				if (lastVisitTextColumnHelper.showLastVisitValues(showField01Column, showField02Column, showField03Column)) {
					lastVisitRowDataList = lastVisitTextColumnHelper.getLastVisitRowDataList();
				}

				// The registry key ends with the form id. A value of 0 or less turns off the
				// mandatory shelf handling.
				int verifyUinum = SysRegistryUtils.getInstance().getRegistryValue("szablon_polki_pole_nr_uinum" + formId, 0);
				if ((screenMode == 5 || screenMode == 0)
						&& verifyUinum > 0) {
					Vector<String> currentShelvesIDs = ProductsList.getInstance().getCurrentlySetShelves();
					Date currentDate = Calendar.getInstance().getTime();
					final SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
					try {
						// Formatting and reparsing drops the time of day, so the comparison with
						// the shelf's begin and end dates works on whole days.
						currentDate = sd.parse(sd.format(currentDate));
					} catch (ParseException e) {
						Bpower2Logs.Companion.e(TAG, e.getMessage());
					}

					for (int afd = 0; afd < ProductsList.getInstance().getAllShelves().size(); afd++) {
						ProductsShelf tmpShelf = ProductsList.getInstance().getAllShelves().get(afd);

						// check date range
						if (currentDate.before(tmpShelf.getBeginDate()) || currentDate.after(tmpShelf.getEndDate())) {
							continue;
						}
						// A shelf is used only if it is among the currently set shelves. A null
						// list skips every shelf.
						if (currentShelvesIDs == null || !currentShelvesIDs.contains(tmpShelf.getId())) {
							continue;
						}

						if (tmpShelf.isInverseMandatory()) {
							inverseShelfPresent = true;
						}

						if (tmpShelf.isMandatory() && showMandatoryDataAsSet) {
							// mandatory shelf products missing on the screen get a row with the verify field set
							for (int afd2 = 0; afd2 < tmpShelf.getShelfProductsList().size(); afd2++) {
								String prodKey = tmpShelf.getShelfProductsList().get(afd2);
								if (visibleScreenFormValues.get(prodKey) == null) {
									Hashtable<Integer, String> formItemValues = new Hashtable<Integer, String>();
									for (int i = 0; i < formItemsInUse.size(); i++) {
										String sValTmp = "";
										if (formItemsInUse.get(i).getFieldNum() == verifyUinum) {
											sValTmp = "1";
											dataHasChanged = true;
										} else {
											if (formItemsInUse.get(i).getType() == 12) {
												String productIndex = ProductsList.getInstance().getProductIdToIndex().get(prodKey);
												if (productIndex != null) {
													sValTmp = products.get(Integer.parseInt(productIndex))[3];
												}

											}
											// Field 3 receives the product key only if the product
											// is in the current index. Every other field stays
											// empty.
											if (formItemsInUse.get(i).getFieldNum() == 3) {
												String productIndex = ProductsList.getInstance().getProductIdToIndex().get(prodKey);
												if (productIndex != null) {
													sValTmp = prodKey;
												}
											} else {
												sValTmp = "";
											}
										}

										formItemValues.put(formItemsInUse.get(i).getFieldNum(), sValTmp);
									}
									Vector<Hashtable<Integer, String>> vValTmp = visibleScreenFormValues.get(prodKey);
									if (vValTmp == null) {
										vValTmp = new Vector<Hashtable<Integer, String>>();
									}
									if (vValTmp.size() == 0) {
										vValTmp.add(formItemValues);
									} else {
										vValTmp.set(0, formItemValues);
									}
									visibleScreenFormValues.put(prodKey, vValTmp);
								}
							}
							// Availability is marked only when no stored values were loaded and
							// listings are in use. Every shelf product must have a list in
							// shelfAvailabilityMap.
							if (!cutFlag && useListings) {
								for (String key : tmpShelf.getShelfProductsList()) {
									List<ShelfAvailabilityItem> items = shelfAvailabilityMap.get(key);
									for (ShelfAvailabilityItem item : items) {
										if (item.shelfId.equals(tmpShelf.getId())) {
											item.available = true;
											break;
										}
									}
								}
							}
						}
					}
				}

				break;

			case 1:

				// A visit is created only when none exists yet. A result of -2 leaves visitId at
				// 0.
				if (visitId == 0) {
					CustomerVisit cv = new CustomerVisit(customerId, merchantId);
					int arc = cv.addVisit(startDate);
					if (arc != -2) {
						visitId = cv.getVisitId();
					}
				}

				if (subForms != null && !subForms.isEmpty()) {
					for (NewFormData nfd : subForms) {
						nfd.formReferenceId = visitId;
						NewFormDataTask nfdTask = new NewFormDataTask(RecyclerMonitoringFragment.this);
						nfdTask.execute(nfd);
						int prodInfoId = nfdTask.getProdInfo();
						// A result of -1 means nothing was stored for the subform, and its form is
						// left unchanged.
						if (prodInfoId != -1) {
							int uiDataFormId = 0;
							if (nfdTask.getUiFormWynikId() != null) {
								uiDataFormId = nfdTask.getUiFormWynikId().intValue();
							}

							SubformManager.SubformListener sfl = SubformManager.getInstance().getRegisteredListener(nfd.subformListenerId);
							if (sfl instanceof SimpleFormItem) {
								SimpleFormItem sfi = (SimpleFormItem) sfl;
								int fieldNum = sfi.getFieldNum();

								View sfiView = sfi.buildView(mActivity);
								String currentProdId = (String) sfiView.getTag(R.string.tag_product_id);

								// The UI form result id is preferred when it is positive. The id
								// is written into the first row of the product taken from the
								// view's tag, so that product needs at least one row.
								if (uiDataFormId > 0) {
									visibleScreenFormValues.get(currentProdId).get(0).put(fieldNum, Integer.toString(uiDataFormId));
								} else {
									visibleScreenFormValues.get(currentProdId).get(0).put(fieldNum, Integer.toString(prodInfoId));
								}

							}

							nfd.currentFormValuesId = prodInfoId;
							nfd.uiFormWynikId = uiDataFormId;
						}
					}
				}

				// Rows are cleared before serialization so the cleanup reaches the saved data.
				if (screenMode == 0 || screenMode == 5) {
					clearRowsWithJustUom();
				}

				SysRegistryUtils sru = SysRegistryUtils.getInstance();
				// A registry value of 0 saves only the text form, 2 saves only ContentValues, and
				// 1 saves both. Any other value prepares neither.
				int save_ui_form_result = sru.getRegistryValue("system_save_ui_form_result", 0);
				if (save_ui_form_result == 0) {
					dataString = ProductsList.getScreenFormValue(visibleScreenFormValues, formItemsInUse, rowIdLen, visitId, formId);
				} else if (save_ui_form_result == 2) {
					cvList = prepareUiData(visibleScreenFormValues, formItemsInUse, visitId, formId, true);
				} else if (save_ui_form_result == 1) {
					dataString = ProductsList.getScreenFormValue(visibleScreenFormValues, formItemsInUse, rowIdLen, visitId, formId);
					cvList = prepareUiData(visibleScreenFormValues, formItemsInUse, visitId, formId, false);
				}

				if ((screenMode == 5 || screenMode == 0) && useListings) {
					shelvesCvList = prepareShelvesUiData();
				}

				if (showLastVisitData) {
					SimpleFormItem krfi = null;

					// The check runs only when the registry enables it and the last visit field is
					// visible.
					if (SysRegistryUtils.getInstance().getRegistryValue("dostepnosc_brak_produktu_sprawdz", 0) > 0) {
						for (int i = 0; i < formItemsInUse.size(); i++) {
							if (formItemsInUse.get(i).isVisible() && formItemsInUse.get(i).getFieldNum() == lastVisitFieldNum) {
								krfi = formItemsInUse.get(i);
								break;
							}
						}

						if (krfi != null && productsAvailableDuringLastVisit != null) {
							// Products marked "1" now are removed, leaving those that were
							// available at the last visit but are not marked on this one.
							for (String prodKey : visibleScreenFormValues.keySet()) {

								if (getProductData(prodKey).get(lastVisitFieldNum) != null && getProductData(prodKey).get(lastVisitFieldNum).equals("1")) {
									productsAvailableDuringLastVisit.remove(prodKey);
								}
							}
						}
					}
				}

				break;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Mode 0 loads the customer's planograms and refreshes the screen. Any other mode
			// saves the collected form data.
			if (mode == 0) {
                new GetPlanogramTask(customerId){
					@Override
					protected void onPostExecute(ArrayList<Planogram> planograms) {
						RecyclerMonitoringFragment.this.planograms = planograms;
						Planogram showPlanogram = null;
						// Only the first planogram with showGraph == 1 is shown. The loop still
						// marks the fields of every planogram.
						for (Planogram p : planograms) {
							if (p.showGraph == 1) {
								if (showPlanogram == null) {
									showPlanogram = p;
								}
							}
							for (PlanogramField f : p.fields) {
								// A field is marked only when its row has values and the first
								// value set of that row holds valueOn under the field number. A
								// row with no values leaves the field unmarked.
								if (visibleScreenFormValues.get(String.valueOf(f.row)) == null) {
									f.marked = false;
								} else {
									if (f.valueOn.equals(visibleScreenFormValues.get(String.valueOf(f.row)).get(0).get(f.number))) {
										f.marked = true;
									} else {
										f.marked = false;
									}
								}
							}
						}

						boolean needToRefreshProductList = false;

                        // Voucher stock types in modes 1 and 7 skip filtering. Both adapters get
                        // the same list and are refreshed together so the fixed column and the
                        // rows stay aligned.
                        if ((screenMode == 1 || screenMode == 7)
                                && isBarcodeOrCardCodeStockType() && !isGlobalStoreDoc) {
							addProductDataForVouchers();
							mainRecyclerAdapter.setData(products);
							fixedColumnAdapter.setData(products);
							mainRecyclerAdapter.notifyDataSetChanged();
							fixedColumnAdapter.notifyDataSetChanged();
						} else {
							needToRefreshProductList = filterList();
						}

						// Modes 4 and 6 recompute the order totals after the list has been
						// filtered.
						if (screenMode == 4 || screenMode == 6) {
							countCurrentOrderValue();
							updateOrderValues(null);
						}

						if (needToRefreshProductList) {
							dataHasChanged = true;
							if(showInactiveProdMessage) {
								String message;
								// Mode 4 gets its own wording for the inactive-products message.
								if (screenMode == 4) {
									message = act.getString(R.string.inactive_products_were_deleted_info);
								} else {
									message = act.getString(R.string.inactive_products_deleted_from_form);
								}

								DialogFactory.getAlertDialog(act, message).show();
							}
						}

						if (showPlanogram != null) {
							showPlanogram();
						} else {
							// Without a planogram to show, the form items are reset here and the
							// progress indicator is dismissed.
							monitoringFormItems = new Hashtable<String, Vector<SimpleFormItem>>();
							dismissProgress();
						}

				           if(RecyclerMonitoringFragment.this.isUomChangeAvailable){
				        	   // countCurrentOrderValue is not involved here.
				        	   // countQuantityAndVolume returns the quantity at index 0 and the
				        	   // volume at index 1.
				        	   String[] QuantityCalc = countQuantityAndVolume();
				        	   String monitoringAmountSummaryTxt = getString(R.string.quantity_label) + ": " + QuantityCalc[0] + ", "
				        		   + getString(R.string.volume_label) + ": " + QuantityCalc[1] + " " + getString(R.string.volume_unit_label);
				        	   TextView amountSummaryTextView = (TextView) fragmentView.findViewById(R.id.amountSummaryTextView);
				        	   amountSummaryTextView.setText(monitoringAmountSummaryTxt);
				           }
					}
				}.execute(formId);
			} else {
                saveMonitoring(dataString, cvList, shelvesCvList, signaturePath);
			}

		}

		public void setSignaturePath(String signaturePath) {
			this.signaturePath = signaturePath;
		}

		private void addDataToVisitFormPriceDataList() {
			// The temp price table is read only when at least one price column is shown. Rows are
			// appended, and entries already in the list are kept.
			if (showPriceCNN || showPriceWPP || showPricePW) {
				Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("SELECT * FROM TEMP_VISIT_FORM_PRICE_DATA", null);
				while (cursor.moveToNext()) {
					visitFormPriceDataList.add(new VisitFormPriceData(
							cursor.getString(cursor.getColumnIndex("PRD_ID")),
							cursor.getString(cursor.getColumnIndex("PRICE_CNN")),
							cursor.getString(cursor.getColumnIndex("PRICE_WPP")),
							cursor.getString(cursor.getColumnIndex("PRICE_CNN_MIN")),
							cursor.getString(cursor.getColumnIndex("PRICE_PW")),
							cursor.getString(cursor.getColumnIndex("PRICE_PW_MIN"))
					));
				}
				cursor.close();
			}

		}
	}

	private class OnMonitoringRowClickedListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The position tag is set when a row is bound. Check it against the current list,
			// because the list may have been replaced with a shorter one since then.
			int itemPosition = (int) v.getTag(R.string.recycler_view_item_position_tag);
			// Index 0 of a product row is the product id. It is the same key used for discounts,
			// selection and the product id tag.
			if (products != null && products.size() > 0 && products.size() > itemPosition && products.get(itemPosition).length > 0) {
				setCurrentProductInfo(products.get(itemPosition)[0]);
			}
		}
	}

	/**
	 * Holds the whole inflated monitoring_row. Its child layouts are looked up again on every
	 * bind.
	 */
	public static class RowHolder extends RecyclerView.ViewHolder {
		public View rowView;

		public RowHolder(View itemView) {
			super(itemView);
			rowView = itemView;
		}
	}

	private class RecyclerHolder extends RecyclerView.ViewHolder {

		public RecyclerHolder(View itemView) {
			super(itemView);
		}

	}

	private class FixedColumnHolder extends RecyclerView.ViewHolder {
		public TextView nameTextView;
		public LinearLayout lineLayout;
		public View convertView;

		public FixedColumnHolder(View itemView) {
			super(itemView);
			convertView = itemView;
			// The first column width comes from columnsWidth[0] when that list is non-empty.
			// Otherwise it comes from getFixedColumnWidth(), so the name cell still gets a width
			// before the widths are known.
			lineLayout = (LinearLayout) itemView.findViewById(R.id.monitoringRowLineLayout);

			nameTextView = (TextView) itemView.findViewById(R.id.static_monitoring_row_textview);
			nameTextView.setVisibility(View.VISIBLE);
			nameTextView.setPadding(10, 0, 5, 0);
			nameTextView.setTypeface(null, Typeface.BOLD);

			int customerFieldWidth;
			if (columnsWidth != null && columnsWidth.size() > 0) {
				customerFieldWidth = columnsWidth.get(0);
			} else {
				customerFieldWidth = getFixedColumnWidth();
			}

			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
					customerFieldWidth, LinearLayout.LayoutParams.FILL_PARENT);
			nameTextView.setLayoutParams(lparams);
			nameTextView.setTextSize(14);
			nameTextView.setBackgroundResource(R.drawable.table_cell_bg);
			nameTextView.setMaxLines(2);
			nameTextView.setMinLines(2);
			nameTextView.setGravity(Gravity.CENTER_VERTICAL);
			// Each name cell is registered for the fragment's context menu as soon as it is
			// created.
			RecyclerMonitoringFragment.this.registerForContextMenu(nameTextView);

		}
	}

	private class MonitoringAdapter extends BaseAdapter {
		private Vector<String[]> products = new Vector<String[]>();

		public void setData(Vector<String[]> products) {
			this.products = products;
		}

		@Override
		public int getCount() {
			// setData keeps the given Vector itself rather than a copy. Changes made to it
			// elsewhere show up on the next getCount.
			return this.products.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int pos, View v, ViewGroup parent) {
			View view;
			if(v == null){
				view = mActivity.getLayoutInflater().inflate(R.layout.monitoring_row, null);
			} else {
				view = v;
			}

			// With an empty list the recycled view is returned unchanged.
			if (products.size() > 0) {

				LinearLayout mainLayout = (LinearLayout) view
						.findViewById(R.id.monitoringRowMainLayout);
				LinearLayout lineLayout = (LinearLayout) mainLayout.findViewById(R.id.monitoringRowLineLayout);
				if(separeteByLine(pos)){
					lineLayout.setVisibility(View.VISIBLE);
				} else {
					lineLayout.setVisibility(View.GONE);
				}

				LinearLayout formLayout = (LinearLayout) mainLayout.findViewById(R.id.monitoringRowFormLayout);
				formLayout.removeAllViews();

				// Modes 0 and 5 read only indices 0, 1, 3 and 4 of a product row. Every other mode
				// also reads 8 to 11, so those rows need at least 12 entries.
				if (screenMode == 0 || screenMode == 5) {

					setMonitoringProductRow(products.get(pos)[0],
							products.get(pos)[1], products.get(pos)[3],
							products.get(pos)[4], formLayout);

					// pos is final and captured by the listener, so a click always refers to the
					// row this view was last bound to.
					formLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {


							setCurrentProductInfo(products.get(pos)[0]);

						}
					});

				} else {
					if (productDiscounts != null) {
						setProductRow(products.get(pos)[0],
								products.get(pos)[1], products.get(pos)[3],
								products.get(pos)[4], products.get(pos)[8],
								products.get(pos)[9], products.get(pos)[10],
								productDiscounts.get(products.get(pos)[0]),
								products.get(pos)[11], formLayout);
					} else {
						setProductRow(products.get(pos)[0],
								products.get(pos)[1], products.get(pos)[3],
								products.get(pos)[4], products.get(pos)[8],
								products.get(pos)[9], products.get(pos)[10],
								null, products.get(pos)[11], formLayout);
					}
				}
				// Resource id 0 clears any background set on the form layout.
				formLayout.setBackgroundResource(0x00000000);
			}
			return view;
		}
	}

	private class FixedColumnAdapter extends
			RecyclerView.Adapter<FixedColumnHolder> {
		private Vector<String[]> products = new Vector<String[]>();
		private OnRowClickedListener onClickListener;

		public FixedColumnAdapter() {
			// One listener is shared by all name cells. The row is found through the position tag
			// that setDocProductName stores.
			onClickListener = new OnRowClickedListener();
		}

		public void setData(Vector<String[]> products) {
			this.products = products;
		}

		@Override
		public FixedColumnHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflated without a parent, so the layout params from the XML root are dropped.
			// FixedColumnHolder sets the width explicitly.
			View view = mActivity.getLayoutInflater().inflate(R.layout.fixed_cell_row, null);
			return new FixedColumnHolder(view);
		}

		@Override
		public int getItemCount() {
			return products.size();
		}

		@Override
		public void onBindViewHolder(FixedColumnHolder holder, int position) {

			if(separeteByLine(position)){
				holder.lineLayout.setVisibility(View.VISIBLE);
			} else {
				holder.lineLayout.setVisibility(View.GONE);
			}

			if (screenMode == 0 || screenMode == 5) {
				setMonitoringProductName(holder.nameTextView, products.get(position)[1], products.get(position)[0], position);
			} else {
				setDocProductName(holder.nameTextView, products.get(position)[1], products.get(position)[0], position);
			}
		}

		private void setMonitoringProductName(TextView productNameField, String productName, String productCode, final int position) {
			productNameField.setText(productName);
			try {
				float fontScale = Settings.System.getFloat(
						mActivity.getContentResolver(),
						Settings.System.FONT_SCALE);
				// Dividing by the system font scale cancels it out, so the cell keeps a fixed
				// size. With a scale of 1.3, 14 / 1.3 ≈ 10.8sp, which renders like 14sp at scale
				// 1.0.
				productNameField.setTextSize(14 / fontScale);

			} catch (Settings.SettingNotFoundException e) {

				productNameField.setTextSize(14);

			}

			String shelfColorTxt = ProductsList.getInstance().getShelfColorByProductId(productCode);
			if (shelfColorTxt != null && !shelfColorTxt.equals("")) {
				// The stored shelf color is hex digits without the leading '#'.
				productNameField.setTextColor(Color.parseColor("#" + shelfColorTxt));
			} else {
				productNameField.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
			}

			// Tags mark the view as a product name cell and carry its product id.
			productNameField.setTag(R.string.tag_product_name_field, "1");
			productNameField.setTag(R.string.tag_product_id, productCode);

			if (columnsWidth != null) {
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
						columnsWidth.get(0), LinearLayout.LayoutParams.FILL_PARENT);
				productNameField.setLayoutParams(lparams);
			}
			productNameField.setOnClickListener(v -> {

                setCurrentProductInfo(products.get(position)[0]);

			});
		}

		private void setDocProductName(TextView productNameField, String productName, String productCode, int position) {
			productNameField.setText(productName);
			try {
				float fontScale = Settings.System.getFloat(
						mActivity.getContentResolver(),
						Settings.System.FONT_SCALE);
				productNameField.setTextSize(14 / fontScale);

			} catch (Settings.SettingNotFoundException e) {

				productNameField.setTextSize(14);

			}

			productNameField.setTag(R.string.tag_product_name_field, "1");
			productNameField.setTag(R.string.tag_product_id, productCode);

			if (columnsWidth != null && !columnsWidth.isEmpty()) {
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
						columnsWidth.get(0), LinearLayout.LayoutParams.FILL_PARENT);
				productNameField.setLayoutParams(lparams);
			}

			if (orderShelves != null && orderShelves.size() > 0) {
				String colorTxt = null;
				for (ProductsShelf shelf : orderShelves) {
					// The first shelf that lists the product decides its color.
					if (shelf.getShelfProductsList().contains(productCode)) {
						colorTxt = shelf.getColor();
						break;
					}
				}
				// Falls back to black when the product is on no shelf or the color is invalid
				int shelfColor = Color.BLACK;
				try {
					shelfColor = Color.parseColor("#" + colorTxt);
				} catch (Exception e2) {
				}
				productNameField.setTextColor(shelfColor);
			}
			productNameField.setOnClickListener(onClickListener);
			productNameField.setTag(R.string.recycler_view_item_position_tag, position);
		}
	}

	private class MainRecyclerAdapter extends
			RecyclerView.Adapter<RowHolder> {
		private Vector<String[]> products = new Vector<String[]>();
		private View.OnClickListener onClickListener;

		public MainRecyclerAdapter() {
			// The click behaviour is fixed when the adapter is created. screenMode must already be
			// set by then, because a later change does not swap the listener.
			if (screenMode == 0 || screenMode == 5) {
				onClickListener = new OnMonitoringRowClickedListener();
			} else {
				onClickListener = new OnRowClickedListener();
			}
		}

		public void setData(Vector<String[]> products) {
			this.products = products;
		}

		@Override
		public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = mActivity.getLayoutInflater().inflate(R.layout.monitoring_row, null);
			view.setOnClickListener(onClickListener);
			return new RowHolder(view);
		}

		@Override
		public int getItemCount() {
			return products.size();
		}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Once isNotProcessBlueSharkData() returns false, this bind and all later ones leave the
		// row view as it was. Neither its content nor its position tag is updated.
		if (isNotProcessBlueSharkData) {
			createRowView(holder.rowView, position);
			holder.rowView.setTag(R.string.recycler_view_item_position_tag, position);
			isNotProcessBlueSharkData = isNotProcessBlueSharkData();
		}
	}

		private void createRowView(View rootView, int position) {
			LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.monitoringRowMainLayout);
			LinearLayout lineLayout = (LinearLayout) mainLayout.findViewById(R.id.monitoringRowLineLayout);
			if (separeteByLine(position)) {
				lineLayout.setVisibility(View.VISIBLE);
			} else {
				lineLayout.setVisibility(View.GONE);
			}

			LinearLayout formLayout = (LinearLayout) mainLayout.findViewById(R.id.monitoringRowFormLayout);
			formLayout.removeAllViews();

			if (screenMode == 0 || screenMode == 5) {

				setMonitoringProductRow(products.get(position)[0],
						products.get(position)[1], products.get(position)[3],
						products.get(position)[4], formLayout);

			} else {
				if (productDiscounts != null) {
					setProductRow(products.get(position)[0],
							products.get(position)[1], products.get(position)[3],
							products.get(position)[4], products.get(position)[8],
							products.get(position)[9], products.get(position)[10],
							productDiscounts.get(products.get(position)[0]),
							products.get(position)[11], formLayout);
				} else {
					setProductRow(products.get(position)[0],
							products.get(position)[1], products.get(position)[3],
							products.get(position)[4], products.get(position)[8],
							products.get(position)[9], products.get(position)[10],
							null, products.get(position)[11], formLayout);
				}
			}
			formLayout.setBackgroundResource(0x00000000);
			// This may rebuild the same view for the following rows, so it has to run after this
			// row's content is set.
			processBlueSharkData(rootView, position);
		}

		private void processBlueSharkData(View rootView, int position) {
			FormLauncher launcher = FormLauncher.getInstance();
			// While data can still be inserted through the launcher, the same root view is rebuilt
			// for the next position. The recursion can go as deep as the number of remaining
			// products.
			if (position < products.size() - 1) {
				boolean insertingData = insertDataFromBlueSharkByFormLauncher(launcher);
				if (insertingData) {
					createRowView(rootView, position + 1);
				}
			}
			// The last row finishes the pass. After a launcher insert it clears fields, fills
			// prices and clears the launcher. Otherwise it falls back to the direct insert and
			// alerts only if that succeeded.
			if (position == products.size() - 1) {
				if (insertDataFromBlueSharkByFormLauncher(launcher)) {
					clearFieldsData(getProductAvailabilityMap());
					insertPriceToRow();
					launcher.clear();
				} else {
					if (insertDataFromBlueShark()) {
						showInsertDataFromBlueSharkAlertDialog();
					}
				}
			}
		}
	}
}
