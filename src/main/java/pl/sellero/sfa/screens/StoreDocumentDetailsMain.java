/*
 * Shows one warehouse document in tabs: a header, a product list and, for an accepted document
 * with a signature path, a signature tab. onCreate loads data synchronously through
 * readDocDetails: either an existing document's status, forms and product text, or the list of
 * allowed document types. These land in fields that prepareHeaderFragmentArg and
 * prepareMonitoringFragment turn into fragment arguments, so loading has to run before the tabs
 * are added. A type picked in the dialog is copied into the same fields, and FormDataTask, the
 * background twin of readDocDetails, then runs. Back submits the header form via
 * StoreDocumentFormsCallback, and updateStatusReady closes the screen after a successful status
 * change.
 */
package pl.sellero.sfa.screens;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import java.util.Hashtable;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.StoreProductItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.fragments.RecyclerMonitoringFragment;
import pl.sellero.sfa.fragments.SignatureTabFragment;
import pl.sellero.sfa.fragments.StoreDocumentDetailsHeaderFragment;
import pl.sellero.sfa.presentation.base.BaseActivity;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.StoreDocTabHost;
import pl.sellero.sfa.system.StoreDocumentFormsCallback;
import pl.sellero.sfa.system.StoreDocumentStatusTask;
import pl.sellero.sfa.system.StoreDocumentStatusTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Ekran zarządzania dokumentami magazynowymi
 */
public class StoreDocumentDetailsMain extends BaseActivity implements StoreDocumentStatusTaskListener {

    /**
     * Intent extra keys read in onCreate; STORE_DOC_ID is also reused as a bundle key for the
     * header fragment, where it carries the parsed numeric id.
     */
    public final static String DOCUMENT_TYPE_ID = "document_type_id_tag";
    public final static String STORE_DOC_ID = "store_doc_id";
    /**
     * Persisted flag: onCreate resets it to false, and the tab listener sets it to true once the
     * product list tab is selected.
     */
    public final static String STORE_DETAILS_IS_PRODUCTS_SHOWN = "store_details_is_products_shown";
    public static final String STORE_DOC_ORDERING_CUSTOMER_ID = "store_doc_ordering_customer_id";

    /**
     * Intent extra copied unchanged into the monitoring fragment's arguments; it defaults to false
     * when absent.
     */
    public static final String STORE_DOC_GLOBAL = "store_document_from_main_module";

    /**
     * Document type id, taken from the intent with 0 meaning unknown, then replaced by the stored
     * type of an existing document or by the type picked in the dialog.
     */
    protected int docTypeID;

    /**
     * Same object as this; it is passed to StoreDocumentStatusTask as the listener that receives
     * updateStatusReady, including from inside the anonymous and inner classes.
     */
    private StoreDocumentDetailsMain parent;

    /**
     * Document direction values stored in direction; a stored dictionary value of 1 becomes
     * DECREMENT (2), and any other value becomes INCREMENT (1).
     */
    public static final int INCREMENT = 1;
    public static final int DECREMENT = 2;
    private static final String TAG = StoreDocumentDetailsMain.class.getSimpleName();

    /**
     * Intent extra keys: the path of a confirmed signature image, and a flag that forces both the
     * header and the product list into read-only mode.
     */
    public static final String CONFIRMED_DOC_SIGNATURE = "confirmed_doc_signature";
    public static final String NO_EDITABLE = "no_editable";

    // tryb ekranu
    private final int READONLY = 1;
    /**
     * screenMode stays READONLY when an existing document is opened, and becomes NEW when no
     * document id arrives in the intent.
     */
    private final int NEW = 2;
    private int screenMode = READONLY;

    /**
     * Ownership of the document: NEW (2) marks the rep's own document, and the literal 1 marks a
     * document whose DMG_ID_REP is another employee; it starts at NEW, so new documents count as
     * own.
     */
    private int doc_io_type = NEW;

    /**
     * Document id as text; null when the intent has none, which selects the new-document path in
     * onCreate.
     */
    private String doc_id = "";

    StoreDocTabHost mTabHost;

    private String repId = null;
    private StoreDocumentDetailsHeaderFragment headerFragment;
    private RecyclerMonitoringFragment monitoringFragment;
    /**
     * Form ids kept as numeric strings; prepareHeaderFragmentArg and prepareMonitoringFragment
     * convert them with Integer.valueOf, so they must hold numbers before the tabs are built.
     */
    private String header_form_id = "";
    private String prod_form_id_print = "";
    private String prod_form_id_db = "";

    private String employee_target_id = "";
    /**
     * For another employee's document: the product-batch keys parsed from the product text. For a
     * new document: the distinct product ids with positive stock.
     */
    private Vector<String> prod_list;
    private Vector<Hashtable<String, String>> doc_types, out_employees;
    /**
     * pig_txt accumulates the fixed-width product records and is consumed while they are parsed;
     * prodinfo_txt keeps the unparsed copy that is handed to the product list.
     */
    private String pig_txt = "";
    private String prodinfo_txt = "";
    /**
     * Status read from DMG_FLAGA1; -1 until an existing document is loaded, so new documents match
     * none of the status checks.
     */
    private int currentStatus = -1;

    /**
     * Długośc identyfikatora produktu (zgodnie z definicja formatki)
     */
    public int rowIdLen = 0;

    /**
     * Kierunek dokumentu: INCREMENT, DECREMENT, -1 - nieustalony
     */
    private int direction = -1;

    /**
     * STOCK_TYPE dla edycji
     */
    private int storage_type = -1;

    
    /**
     * Mode keys for readDocDetails and FormDataTask; because they are compared with equals and
     * used in a switch, each selects exactly one loading branch.
     */
    private final String MODE_GET_DOC_TYPES = "mode_get_doc_types";
    private final String MODE_GET_DOC_VALUES = "mode_get_doc_values";
    private final String MODE_PREPARE_NEW_DOC_VALUES = "mode_prepare_new_doc_values";
    private final String MODE_BUTTON_ACCEPT_HANDLING = "mode_button_accept_handling";
    private final String MODE_DOCUMENT_ACCEPT_HANDLING = "mode_document_accept_handling";

    /**
     * Index preselected in the document type dialog; it is updated on every pick, so the dialog
     * reopens on the last choice.
     */
    private int currentDocTypeIndex = 0;
    /**
     * True on every new instance, so the load in onCreate runs each time the activity is created,
     * including re-creation.
     */
    private boolean firstRun = true;

    private ProgressDialog progressDialog;
    /**
     * Ordering customer from the intent, -1 when absent; it is forwarded to the header fragment.
     */
    private int document_ordering_customer_id = 0;
    /**
     * Set by prepareHeaderFragmentArg for an accepted document and consumed by onCreate, so the
     * header arguments must be prepared before the signature check.
     */
    private boolean addSignatureTab = false;
    private String confirmedDocSignature = "";
    private SignatureTabFragment signatureTab;

    /**
     * True only after re-creation from a saved state; it decides whether the shared ProductsList
     * form values are kept.
     */
    private boolean retainProducts;
    private boolean isGlobalStoreDoc = false;

    /**
     * Passed to the monitoring fragment when it registers; reloadProductForNewBatchName turns it
     * off.
     */
    private boolean showInactiveProdMessage = true;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.store_document_details_main);

	ActionBar actionBar = getSupportActionBar();
	actionBar.setDisplayUseLogoEnabled(true);
	actionBar.setDisplayShowHomeEnabled(true);
	actionBar.setIcon(R.drawable.ic_launcher);
	actionBar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.store_document_details_title));

	if (savedInstanceState != null) {
	    retainProducts = savedInstanceState.getBoolean("RETAIN");
	}

	// A fresh start clears the shared product values; after re-creation the saved RETAIN flag
	// keeps what was entered before.
	if (!retainProducts) {
	    ProductsList.getInstance().clearScreenFormValues();
	}

	parent = this;

	SFARuntime sfa = SFARuntime.getInstance();
	repId = sfa.getSfaPersistence().getRepId(true);
	doc_id = getIntent().getStringExtra(STORE_DOC_ID);
	// 0 means no type was chosen by the caller, which later makes the type dialog appear for a new
	// document.
	docTypeID = getIntent().getIntExtra(DOCUMENT_TYPE_ID, 0);
	confirmedDocSignature = getIntent().getStringExtra(CONFIRMED_DOC_SIGNATURE);
	document_ordering_customer_id = getIntent().getIntExtra(STORE_DOC_ORDERING_CUSTOMER_ID, -1);
	isGlobalStoreDoc = getIntent().getBooleanExtra(STORE_DOC_GLOBAL, false);
	// Loading is synchronous on this thread, because the tab arguments below read the fields it
	// fills.
	if (firstRun) {
	    if (doc_id != null) {
		readDocDetails(MODE_GET_DOC_VALUES);
	    } else {
		screenMode = NEW;
		readDocDetails(MODE_GET_DOC_TYPES);
	    }
	    Bpower2Logs.Companion.i(TAG, "onStart: doc_id=" + doc_id + ", docTypeID=" + docTypeID
		    + ", document_ordering_customer_id = " + document_ordering_customer_id);
	    firstRun = false;
	}
	mTabHost = (StoreDocTabHost) findViewById(R.id.storedoc_tabhost);
	// The tab host gets the type before setup and before any tab is added.
	mTabHost.setDocType(docTypeID);

	mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);

	// Tab 0 is the header and tab 1 is the product list; onBackPressed and
	// checkItemsMandatoryFields rely on these indexes.
	mTabHost.addTab(
		mTabHost.newTabSpec(getString(R.string.store_document_details_header_tab_title))
			.setIndicator(getString(R.string.store_document_details_header_tab_title)),
		StoreDocumentDetailsHeaderFragment.class, prepareHeaderFragmentArg());

	mTabHost.addTab(
		mTabHost.newTabSpec(getString(R.string.store_document_details_list_tab_title))
			.setIndicator(getString(R.string.store_document_details_list_tab_title)),
		RecyclerMonitoringFragment.class, prepareMonitoringFragment());

	// Only the product list tab title sets the flag; leaving that tab does not clear it.
	mTabHost.setOnTabChangedListener(tabTitle -> {
	    if (tabTitle.equals(getString(R.string.store_document_details_list_tab_title))) {
		SFARuntime.getInstance().getSfaPersistence().setBoolean(STORE_DETAILS_IS_PRODUCTS_SHOWN, true);
	    }
	});

	// The signature tab is added only when the document is accepted and the intent carried a
	// non-empty signature path; the flag and path are then reset.
	if (addSignatureTab) {
	    Bpower2Logs.Companion.i(TAG, "confirmedDocSignature " + confirmedDocSignature);
	    if (confirmedDocSignature != null && confirmedDocSignature.length() > 0) {
		Bundle args = new Bundle();
		args.putString("doc_signature_path", confirmedDocSignature);
		mTabHost.addTab(
			mTabHost.newTabSpec(getString(R.string.signature_tab_header_name))
				.setIndicator(getString(R.string.signature_tab_header_name)),
			SignatureTabFragment.class, args);
		addSignatureTab = false;
		confirmedDocSignature = "";
	    }
	}

	// Clears StoreDocumentFormsCallback's flags before the fragments of this screen use it.
	StoreDocumentFormsCallback.getInstance().clearFlags();

	// Reset after the tabs are set up, so a true value means the user opened the product list in
	// this screen.
	SFARuntime.getInstance().getSfaPersistence().setBoolean(STORE_DETAILS_IS_PRODUCTS_SHOWN, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	// Marks the saved state so that onCreate keeps the ProductsList values after re-creation.
	outState.putBoolean("RETAIN", true);
	super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
	super.onStart();
	// The caller receives RESULT_OK with the original intent whenever the screen becomes visible,
	// whichever way it is later closed.
	setResult(RESULT_OK, getIntent());
    }

    /**
     * reakcja na przycisk back - dla dokumentu obecność nakazuje sprawdzić, czy
     * dokument jest kompletny (czy wypełniono zakładkę produktów, w przeciwnym
     * przypadku informacja o braku produktów na liście)
     */
    @Override
    public void onBackPressed() {
	// Only an editable screen, meaning a new document or one with status opened, goes through the
	// header; any other case simply finishes.
	if ((screenMode == NEW || currentStatus == StoreDocumentStatusTask.STATUS_OPENED) && headerFragment != null) {
	    int i = 0;

	    // A null or non-numeric doc_id leaves i at 0, which marks a document not yet saved.
	    try {
		i = Integer.parseInt(doc_id);
	    } catch (Exception e) {
	    }

	    // An unsaved document whose header was changed but whose product tab is still disabled
	    // gets the no-products notice instead of a submit.
	    if (headerFragment.isDataChanged() && !headerFragment.isProductsEnabled() && i == 0) {
		headerFragment.showNoProductsInfo();
	    } else {
		// The header tab is shown before submitting, because the submit works on the header form.
		mTabHost.setCurrentTab(0);
		StoreDocumentFormsCallback.getInstance().submitForm(false, false);
	    }

	} else {
	    finish();
	}
    }

    /**
     * Przygotowuje argumenty dla fragmentu nagłówka dokumentu
     * 
     * @return
     */
    private Bundle prepareHeaderFragmentArg() {
	// Builds the header tab's arguments from the loaded fields. The first matching branch picks
	// the mode. Example: another employee's document (doc_io_type 1) with status opened skips the
	// work-day branch and gets MODE_EDIT, unless the NO_EDITABLE extra is set.
	PresenceHandler cph = new PresenceHandler();
	// is_off stays true unless this is the rep's own document outside status 3 and 5. Only then is
	// the registered work day checked, and without one the header gets MODE_READONLY.
	boolean is_off = true;
	if (doc_io_type == NEW && currentStatus != StoreDocumentStatusTask.STATUS_ACCEPTED && currentStatus != StoreDocumentStatusTask.STATUS_CANCELED)
	    is_off = cph.isWorkDayRegistered(this);

	Bundle bundle = new Bundle();
	if (doc_io_type == NEW && !is_off) {
	    bundle.putInt("store_doc_mode_tag", StoreDocumentDetailsHeaderFragment.MODE_READONLY);
	} else if (currentStatus == StoreDocumentStatusTask.STATUS_OPENED || screenMode == NEW) {
	    if (getIntent().getBooleanExtra(NO_EDITABLE, false)) {
		bundle.putInt("store_doc_mode_tag", StoreDocumentDetailsHeaderFragment.MODE_READONLY);
	    } else {
		bundle.putInt("store_doc_mode_tag", StoreDocumentDetailsHeaderFragment.MODE_EDIT);
	    }
	} else if (currentStatus == StoreDocumentStatusTask.STATUS_WAITING_FOR_APPROVAL) {
	    bundle.putInt("store_doc_mode_tag", StoreDocumentDetailsHeaderFragment.MODE_UPDATE_STATUS);
	} else if (currentStatus == StoreDocumentStatusTask.STATUS_ACCEPTED) {
	    // An accepted document is read-only and also asks onCreate for the signature tab.
	    addSignatureTab = true;
	    bundle.putInt("store_doc_mode_tag", StoreDocumentDetailsHeaderFragment.MODE_READONLY);
	} else {
	    bundle.putInt("store_doc_mode_tag", StoreDocumentDetailsHeaderFragment.MODE_READONLY);
	}

	bundle.putInt("store_enum_synch", direction);

	// An existing document passes its numeric id; otherwise employee_target_id is tried, and while
	// it is empty the parse fails silently and the key is left out.
	if (doc_id != null && doc_id.length() > 0) {
	    bundle.putInt(STORE_DOC_ID, Integer.valueOf(doc_id));
	} else {
	    try {
		bundle.putInt("store_doc_employee_target_id", Integer.valueOf(employee_target_id));
	    } catch (Exception e) {
	    }
	}

	bundle.putInt("store_doc_type_id", docTypeID);
	bundle.putInt("store_prod_id_length", rowIdLen);
	// Integer.valueOf throws NumberFormatException here if either form id is empty or non-numeric.
	bundle.putInt("store_form_id", Integer.valueOf(header_form_id));
	bundle.putInt("store_formprod_id", Integer.valueOf(prod_form_id_db));
	bundle.putInt("store_doc_inout_tag", doc_io_type);
	bundle.putInt(STORE_DOC_ORDERING_CUSTOMER_ID, document_ordering_customer_id);
	bundle.putBoolean("store_doc_change_creation_date",
		getIntent().getBooleanExtra("store_doc_change_creation_date", false));
	// An empty product text tells the header that no product data is stored.
	if (prodinfo_txt == null || prodinfo_txt.length() == 0)
	    bundle.putBoolean("no_product_data", true);
	return bundle;
    }

    /**
     * Builds the product list tab's arguments. The storage type, the mode chosen from ownership
     * and direction, the row id length and the raw product text tell the fragment how to read and
     * edit the records.
     */
    private Bundle prepareMonitoringFragment() {
	Bundle bundle = new Bundle();
	bundle.putInt("data_form_id", Integer.valueOf(prod_form_id_db));
	bundle.putInt("form_id", Integer.valueOf(prod_form_id_print));
	bundle.putInt("monitoring_screen_document_type", docTypeID);
	bundle.putBoolean(STORE_DOC_GLOBAL, isGlobalStoreDoc);

	bundle.putInt("row_id_len", rowIdLen);

	Bpower2Logs.Companion.i(TAG, "doc_io_type: " + doc_io_type);

	// storage_type is still -1 for a new document, so it is read from the registry key for the
	// current type, with -1 as the default.
	if (storage_type == -1) {
	    storage_type = SysRegistryUtils.getInstance().getRegistryValue("stock_type_for_doc_type_" + docTypeID, -1);
	}
	// Another employee's document gets MODE_STORAGE_IN and products limited to the "product-batch" keys
	// gathered in prod_list. The rep's own documents pick the mode from direction, and direction
	// -1 sets no mode.
	if (doc_io_type == 1) {
	    bundle.putInt("mode", RecyclerMonitoringFragment.MODE_STORAGE_IN);
	    ProductsList.getInstance().setDelimitProductsToIds(prod_list);
	} else {
	    if (direction == INCREMENT) {
		bundle.putInt("mode", RecyclerMonitoringFragment.MODE_STORAGE_IN);
		Bpower2Logs.Companion.i(TAG, "MonitoringScreen.STOCK_TYPE INCREMENT, storage_type ->"+storage_type+", docTypeID->"+docTypeID);
	    } else if (direction == DECREMENT) {
		Bpower2Logs.Companion.i(TAG, "MonitoringScreen.STOCK_TYPE DECREMENT, storage_type ->"+storage_type+", docTypeID->"+docTypeID);
		bundle.putInt("mode", RecyclerMonitoringFragment.MODE_STORAGE_OUT);
		bundle.putBoolean("check_storehouse_quantity", true);
	    }
	}

	bundle.putString("monitoring_screen_store_doc_id", doc_id);
	bundle.putString("source_data", prodinfo_txt);
	bundle.putInt("stock_type", storage_type);
	// Four filter defaults, each 0.
	int fd[] = new int[4];
	for (int i = 0; i < 4; i++)
	    fd[i] = 0;

	bundle.putIntArray("filters_defaults", fd);
	// The same work-day rule as in the header: only the rep's own document outside accepted and
	// cancelled status checks it, and without a work day the list is not editable.
	PresenceHandler cph = new PresenceHandler();
	boolean is_off = true;
	if (doc_io_type == NEW && currentStatus != StoreDocumentStatusTask.STATUS_ACCEPTED && currentStatus != StoreDocumentStatusTask.STATUS_CANCELED)
	    is_off = cph.isWorkDayRegistered(this);
	if (doc_io_type == NEW && !is_off) {
	    bundle.putBoolean(NO_EDITABLE, true);
	} else if ((screenMode == NEW || (doc_io_type == NEW && currentStatus == StoreDocumentStatusTask.STATUS_OPENED))
		&& !(getIntent().getBooleanExtra(NO_EDITABLE, false))) {
	    // An outgoing document can still be edited but offers no add or delete menu.
	    if (direction == DECREMENT) {
		bundle.putBoolean("no_add_and_delete_menu", true);
	    }
	} else {
	    // Every other case is read-only and shows only rows with data.
	    bundle.putBoolean(NO_EDITABLE, true);
	    bundle.putBoolean("show_only_not_empty", true);
	    Bpower2Logs.Companion.i(TAG, "PRODUCTS NO_EDITABLE");
	    bundle.putBoolean("no_add_and_delete_menu", true);
	}

	return bundle;
    }

    private void printForms() {
	Bpower2Logs.Companion.i(TAG, "StoreDocumentDetailsMain printForms-> header_form_id=" + header_form_id + ", doc_id=" + doc_id + ", doc_io_type="
		+ doc_io_type + ", rowIdLen=" + rowIdLen + ", direction=" + direction);
    }

    /**
     * Background version of readDocDetails. The progress dialog is shown before the work, the
     * loading runs off the UI thread and writes the activity's fields, and onPostExecute continues
     * on the UI thread with the dialog or the log.
     */
    private class FormDataTask extends AsyncTask<String, Void, Integer> {
	String mode = "";
	private boolean error_occured = false;
	private final int NO_ERROR = -1;
	private final int DUPLICATED_PRODUCT_AND_BATCH_ERROR = 1;
	/**
	 * Set to DUPLICATED_PRODUCT_AND_BATCH_ERROR when a product-batch key repeats; it also stops
	 * the parsing loop.
	 */
	private int errorNo = NO_ERROR;

	@Override
	protected void onPreExecute() {
	    showProgress();
	}

	@Override
	protected Integer doInBackground(String... params) {
	    mode = params[0];
	    // mode get_doc_values lub get_doc_types lub
	    // mode_prepare_new_doc_values
	    SFARuntime sfa = SFARuntime.getInstance();
	    // Reads the document with its product text rows and the forms of its type; each row
	    // carries the same header data, so the last row's values remain.
	    if (mode.equals(MODE_GET_DOC_VALUES)) {
		// pobierz informacje o dokumencie
		String tmp = "";
		Cursor taskCursor;
		taskCursor = sfa
			.getSfaDb()
			.getReadableDatabase()
			.rawQuery(
				"select d.DMG_ID_REP, d.DMG_ID_REP1, d.DMG_FLAGA1, p.PIG_ID_UIN, " +
					"p.PIG_TXT, d.DMG_SLO_DOK_TYP, u.uin_id, u.uin_num2, d.DMG_ENUM_SYNCH, s.slo_num1 from DOKUMENT_MAG d left join " +
					"PRODINFO_DM p on d.DMG_ID=p.PIG_ID_DOK_MAG " +
					"left join ui_nazwa u on d.DMG_SLO_DOK_TYP=u.uin_rodzaj " +
					"left join slownik s on s.SLO_ID=u.UIN_RODZAJ where d.DMG_ID=? order by p.PIG_NR",
				new String[] { doc_id });
		int tmp_doc_type = -1;
		while (taskCursor.moveToNext()) {
		    // PIG_TXT pieces are concatenated in PIG_NR order; a null piece is appended as the
		    // text "null".
		    pig_txt += taskCursor.getString(4);

		    // Raw direction from the dictionary; only the rep's own document converts it to
		    // INCREMENT or DECREMENT, and another employee's document keeps the raw value.
		    direction = taskCursor.getInt(9);

		    // get direction
		    if (taskCursor.getString(0).equals(repId)) {
			doc_io_type = NEW;
			if (direction == 1)
			    direction = DECREMENT;
			else
			    direction = INCREMENT;
		    } else {
			// dokument innego pracownika
			doc_io_type = 1;
		    }
		    currentStatus = taskCursor.getInt(2);
		    header_form_id = taskCursor.getString(6);
		    prod_form_id_print = taskCursor.getString(7);
		    tmp_doc_type = taskCursor.getInt(5);
		    System.err.println("!!!!!!!!!DIRECTION for existed doc from db!!!!!! -> " + direction + ", DMG_SLO_DOK_TYP ->" + tmp_doc_type);
		}
		taskCursor.close();

		// Stays -1 if the query returned no rows.
		docTypeID = tmp_doc_type;

		// A document with no product row gives exactly "null" through the left join, which is
		// reset to empty text.
		if (pig_txt.equals("null"))
		    pig_txt = "";
		System.err.println("task prod_txt -> " + pig_txt);
		prodinfo_txt = pig_txt;

		storage_type = SysRegistryUtils.getInstance().getRegistryValue("stock_type_for_doc_type_" + tmp_doc_type, -1);

		// ustal formID
		tmp = "select * from ui_nazwa where uin_id = " + prod_form_id_print;
		System.err.println("formIdDbQuery -> " + tmp);
		Hashtable<String, String> frm_id = sfa.getSfaDb().selectRowQuery(tmp, null);
		System.err.println("formIdDbResult -> " + frm_id);

		// The print form's row names the data form (uin_rodzaj) and the product id length
		// (uin_num2).
		prod_form_id_db = frm_id.get("uin_rodzaj");
		try {
		    rowIdLen = Integer.valueOf(frm_id.get("uin_num2"));
		} catch (Exception e) {
		    // Without a readable length, 4 is used and the error flag makes onPostExecute show the
		    // configuration toast, which finishes the activity.
		    rowIdLen = 4;
		    error_occured = true;
		}

		// Another employee's product text is split into records so that their product-batch keys
		// limit the product list.
		if (doc_io_type == 1) {
		    prod_list = new Vector<String>();
		    // pobierz definicje pol
		    taskCursor = sfa.getSfaDb().getReadableDatabase()
			    .rawQuery("select uio_field_num, uio_len1 from ui_opis where uio_id_uin = " + prod_form_id_db + " order by uio_sort", (String[]) null);
		    Vector<Integer> v;
		    Hashtable<String, Vector<Integer>> fields = new Hashtable<String, Vector<Integer>>();
		    int cnt = 0;
		    // Each field takes the next slice of a record: field 3 uses rowIdLen and the others
		    // use uio_len1. Example: field 3 with rowIdLen 4, field 102 with length 6 and field
		    // 104 with length 5 give prod_id [0,4), amount [4,10), batch_num [10,15), and cnt ends
		    // at the record length 15.
		    while (taskCursor.moveToNext()) {
			v = new Vector<Integer>();
			v.add(cnt);
			cnt += taskCursor.getInt(0) == 3 ? rowIdLen : taskCursor.getInt(1);
			v.add(cnt);
			if (taskCursor.getInt(0) == 3) {
			    fields.put("prod_id", v);
			} else if (taskCursor.getInt(0) == 102) {
			    fields.put("amount", v);
			} else if (taskCursor.getInt(0) == 104) {
			    fields.put("batch_num", v);
			}
		    }
		    taskCursor.close();
		    String tempProdKey;
		    StoreProductItem spi;
		    try {
			// Cuts one record of cnt characters per pass; 30 characters with cnt 15 give two
			// records. A trailing piece shorter than cnt makes substring throw, and the catch ends
			// the loop.
			while (pig_txt.length() > 0 && errorNo == NO_ERROR) {
			    tmp = pig_txt.substring(0, cnt);
			    pig_txt = pig_txt.substring(cnt);
			    spi = getStoreProductItem(tmp, fields);

			    tempProdKey = spi.getProductId() + "-" + spi.getBatchNumber();
			    // Only storage type 5 treats a repeated product-batch key as an error; the
			    // repeated key is still added before the loop stops.
			    if (storage_type == 5 && prod_list.contains(tempProdKey)) {
				errorNo = DUPLICATED_PRODUCT_AND_BATCH_ERROR;
			    }
			    prod_list.add(spi.getProductId() + "-" + spi.getBatchNumber());
			}
		    } catch (Exception e) {
		    }

		}
	    } else if (mode.equals(MODE_GET_DOC_TYPES)) {
		// pobierz listę dostępnych typów dokumentów i przypisanych do
		// nich formatek danych oraz listę dostępnych pracowników
		doc_types = new Vector<Hashtable<String, String>>();
		// Active types of dictionary category 23 that have a header form, joined to the print form
		// and to the data form it points to.
		Cursor dataCursor = sfa
			.getSfaDb()
			.getReadableDatabase()
			.rawQuery(
				"select s.SLO_ID, s.SLO_NAZWA, un.UIN_ID, un.UIN_NUM2, un2.uin_rodzaj, s.slo_num1, un2.uin_num2 from slownik s left join ui_nazwa un on s.SLO_ID=un.UIN_RODZAJ " +
					"left join ui_nazwa un2 on un.uin_num2=un2.UIN_ID where s.slo_id_kateg=23 and s.SLO_AKTYW=1 and un.uin_id is not null order by s.SLO_SORT",
				(String[]) null);
		while (dataCursor.moveToNext()) {
		    // read doc_usage
		    int usage = SysRegistryUtils.getInstance().getRegistryValue("stock_movement_usage_" + dataCursor.getString(0), 0);
		    if (docTypeID > 0)
		    {
			usage = 1;
		    }
		    
		    // read doc_access
		    int access = SysRegistryUtils.getInstance().getRegistryValue("stock_movement_access_" + dataCursor.getString(0), 0);
		    // Usage must be 1 or 2 and access 1 or 3, and the print form id, data form id and id
		    // length must all be present.
		    if ((usage != 1 && usage != 2) || (access != 1 && access != 3)
			    || dataCursor.isNull(3) || dataCursor.isNull(4) || dataCursor.isNull(6)) {
			continue;
		    }
		    Hashtable<String, String> tmp = new Hashtable<String, String>();
		    tmp.put("SLO_ID", dataCursor.getString(0));
		    tmp.put("SLO_NAZWA", dataCursor.getString(1));
		    tmp.put("HEADER_FORM_ID", dataCursor.getString(2));
		    tmp.put("PROD_PRINT_FORM_ID", dataCursor.getString(3));
		    tmp.put("PROD_DB_FORM_ID", dataCursor.getString(4));
		    int tmp2 = dataCursor.getInt(5);
		    System.err.println("getDireciton doc_io_type " + doc_io_type);
		    // With doc_io_type at 1 the raw dictionary value is stored; otherwise it is mapped, so
		    // a value of 1 is stored as "2" (DECREMENT).
		    if (doc_io_type == 1)
			tmp.put("DOC_DIRECTION", "" + tmp2);
		    else {
			System.err.println("tmp -> " + tmp2);
			if (tmp2 == 1)
			    tmp.put("DOC_DIRECTION", "" + DECREMENT);
			else
			    tmp.put("DOC_DIRECTION", "" + INCREMENT);
		    }
		    tmp.put("PROD_ID_LENGTH", dataCursor.getString(6));

		    doc_types.add(tmp);
		}
		dataCursor.close();

		System.err.println("doc_types -> " + doc_types);

		// pobierz pracowników
		out_employees = new Vector<Hashtable<String, String>>();
		String szef = "";
		// Finds the rep's supervisor.
		dataCursor = sfa.getSfaDb().getReadableDatabase().rawQuery("select REP_ID_SZEF from REP where REP_ID = " + repId + " limit 1", (String[]) null);
		if (dataCursor.getCount() > 0) {
		    dataCursor.moveToFirst();
		    szef = dataCursor.getString(0);
		}
		dataCursor.close();
		// Lists the reps who share that supervisor, excluding the current rep, plus the
		// supervisor.
		String query = "select rep_id, rep_imie || \" \" ||rep_nazwisko from rep where (rep_id_szef=" + szef + " and rep_id<>" + repId + ")  or rep_id="
			+ szef;
		dataCursor = sfa.getSfaDb().getReadableDatabase().rawQuery(query, (String[]) null);
		while (dataCursor.moveToNext()) {
		    Hashtable<String, String> tmp = new Hashtable<String, String>();
		    tmp.put("REP_ID", dataCursor.getString(0));
		    tmp.put("REP_NAZWA", dataCursor.getString(1));
		    out_employees.add(tmp);
		}
		dataCursor.close();

	    } else if (mode.equals(MODE_PREPARE_NEW_DOC_VALUES)) {
		// ustal informacje o produktach na podstawie informacji o
		// użytkowniku
		prod_list = new Vector<String>();
		// Products with positive stock, each listed once.
		Cursor dataCursor = sfa.getSfaDb().getReadableDatabase()
			.rawQuery("select distinct mag_id_tow3 from magazyn where mag_ilosc>0", (String[]) null);
		while (dataCursor.moveToNext()) {
		    prod_list.add(dataCursor.getString(0));
		}
		dataCursor.close();
	    } else if (mode.equals(MODE_DOCUMENT_ACCEPT_HANDLING)) {
		// Starts the status change to accepted; its result arrives in updateStatusReady through
		// parent.
		new StoreDocumentStatusTask(doc_id, StoreDocumentStatusTask.STATUS_ACCEPTED, parent).execute();
	    }
	    return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
	    // The configuration toast also finishes the activity.
	    if (error_occured)
		showDBConfErrorToast();
	    if (mode.equals(MODE_GET_DOC_TYPES)) {
		dismissProgress();
		// jeśli znana jest wartość docTypeID, to wyszukaj ją w liście
		// dostępnych dokumentów
		if (docTypeID > 0) {
		    int i = 0;
		    Hashtable<String, String> h;
		    boolean found = false;
		    while (i < doc_types.size()) {
			h = doc_types.get(i);
			if (docTypeID == Integer.parseInt(h.get("SLO_ID"))) {
			    System.err.println("docTypeID -> " + docTypeID + " found");
			    header_form_id = h.get("HEADER_FORM_ID");
			    prod_form_id_print = h.get("PROD_PRINT_FORM_ID");
			    prod_form_id_db = h.get("PROD_DB_FORM_ID");
			    direction = Integer.parseInt(h.get("DOC_DIRECTION"));

			    rowIdLen = Integer.parseInt(h.get("PROD_ID_LENGTH"));
			    docTypeID = Integer.parseInt(h.get("SLO_ID"));
			    found = true;
			    break;
			}
			i++;
		    }

		    if (found)
			printForms();
		    else
			showDocTypeDialog();
		} else {
		    showDocTypeDialog();
		}
	    } else if (mode.equals(MODE_PREPARE_NEW_DOC_VALUES)) {
		dismissProgress();
		printForms();
	    }
	    else {
		// Every other mode ends here; a duplicate shows a dialog that closes the screen.
		if (errorNo == NO_ERROR) {
		    dismissProgress();
		    printForms();

		} else if (errorNo == DUPLICATED_PRODUCT_AND_BATCH_ERROR) {
		    dismissProgress();
		    showDuplicatedProductError();
		}
	    }
	}

    }

    /**
     * Slices one record by the field ranges and parses the three numbers in order. Example:
     * "001200000500007" with the ranges above gives product 12, amount 5 and batch 7. A missing
     * field key throws NullPointerException, which the callers' catch absorbs.
     */
    private StoreProductItem getStoreProductItem(String tmp, Hashtable<String, Vector<Integer>> fields) {
	Vector<Integer> v;
	v = fields.get("prod_id");
	String prod1 = tmp.substring(v.get(0), v.get(1));
	v = fields.get("amount");
	String amount = tmp.substring(v.get(0), v.get(1));
	v = fields.get("batch_num");
	String batch_num = tmp.substring(v.get(0), v.get(1));
	// If a parse fails, that value and every later one stay 0; a bad amount, for example, also
	// leaves the batch at 0.
	int k = 0, l = 0, b = 0;
	try {
	    k = Integer.parseInt(prod1);
	    l = Integer.parseInt(amount);
	    b = Integer.parseInt(batch_num);
	} catch (Exception e) {
	}

	// Arguments are passed in the order product, batch, amount.
	StoreProductItem spi = new StoreProductItem(k, b, l, 3);
	return spi;
    }

    /**
     * Informuje o zdublowanym produkcie i zamyka ekran
     */
    private void showDuplicatedProductError() {
	// Any button closes the screen.
	DialogFactory.getAlertDialog(this, getString(R.string.store_in_doc_duplicated_product), 123, new DialogFactoryListener() {
	    @Override
	    public void dialogButtonPressed(int dialogId, int result) {
		killThisActivity();
	    }

	}).show();
    }

    private void showProgress() {
	dismissProgress();
	// Any earlier dialog is dismissed first, so at most one progress dialog is held in
	// progressDialog.
	progressDialog = ProgressDialog.show(this, "", getString(R.string.message_please_wait), true);
    }

    public void showAcceptingErrorToast() {
	Toast.makeText(this, R.string.store_document_accepting_fail, Toast.LENGTH_LONG).show();
    }

    public void showCancellingErrorToast() {
	Toast.makeText(this, R.string.store_document_cancelling_fail, Toast.LENGTH_LONG).show();
    }

    /**
     * Shown when the form configuration cannot be read; the activity finishes right after.
     */
    public void showDBConfErrorToast() {
	Toast.makeText(this, R.string.message_db_conf_error, Toast.LENGTH_LONG).show();
	killThisActivity();
    }

    public void killThisActivity() {
	finish();
    }

    private void dismissProgress() {
	if (progressDialog != null) {
	    progressDialog.dismiss();
	    progressDialog = null;
	}
    }

    /**
     * Synchronous variant of FormDataTask with the same queries and parsing, run on the calling
     * thread. onCreate relies on it having filled the form ids, direction and status before the
     * tab arguments are built. It uses no progress dialog and signals a duplicate through
     * task_store_ok instead of errorNo.
     */
    private void readDocDetails(String mode) {
	StoreProductItem spi;
	Hashtable<String, String> formIdDbResult;
	boolean error_occured = false;
	// Becomes false when a repeated product-batch key is found under storage type 5; it stops the
	// parsing and leads to the duplicate dialog.
	boolean task_store_ok = true;
	SFARuntime sfa = SFARuntime.getInstance();
	if (mode.equals(MODE_GET_DOC_VALUES)) {
	    // pobierz informacje o dokumencie
	    String tmp = "";
	    Cursor taskCursor;
	    taskCursor = sfa
		    .getSfaDb()
		    .getReadableDatabase()
		    .rawQuery(
			    "select d.DMG_ID_REP, d.DMG_ID_REP1, d.DMG_FLAGA1, p.PIG_ID_UIN, " +
				    "p.PIG_TXT, d.DMG_SLO_DOK_TYP, u.uin_id, u.uin_num2, d.DMG_ENUM_SYNCH, s.slo_num1 from DOKUMENT_MAG d left join " +
				    "PRODINFO_DM p on d.DMG_ID=p.PIG_ID_DOK_MAG " +
				    "left join ui_nazwa u on d.DMG_SLO_DOK_TYP=u.uin_rodzaj " +
				    "left join slownik s on s.SLO_ID=u.UIN_RODZAJ where d.DMG_ID=? order by p.PIG_NR",
			    new String[] { doc_id });
	    int tmp_doc_type = -1;
	    while (taskCursor.moveToNext()) {
		pig_txt += taskCursor.getString(4);

		direction = taskCursor.getInt(9);

		// get direction
		if (taskCursor.getString(0).equals(repId)) {
		    doc_io_type = NEW;
		    if (direction == 1)
			direction = DECREMENT;
		    else
			direction = INCREMENT;
		} else {
		    // dokument innego pracownika
		    doc_io_type = 1;
		}
		currentStatus = taskCursor.getInt(2);
		header_form_id = taskCursor.getString(6);
		prod_form_id_print = taskCursor.getString(7);
		tmp_doc_type = taskCursor.getInt(5);
		System.err.println("!!!!!!!!!DIRECTION for existed doc from db!!!!!! -> " + direction + ", DMG_SLO_DOK_TYP ->" + tmp_doc_type);

	    }
	    taskCursor.close();

	    docTypeID = tmp_doc_type;

	    // As in FormDataTask, a lone null product row arrives as the text "null" and is treated as
	    // empty.
	    if (pig_txt.equals("null")) {
		pig_txt = "";
	    }
	    prodinfo_txt = pig_txt;
	    System.err.println("task prod_txt -> " + pig_txt);
	    

	    storage_type = SysRegistryUtils.getInstance().getRegistryValue("stock_type_for_doc_type_" + tmp_doc_type, -1);

	    // ustal formID
	    tmp = "select * from ui_nazwa where uin_id = " + prod_form_id_print;
	    System.err.println("formIdDbQuery -> " + tmp);
	    formIdDbResult = sfa.getSfaDb().selectRowQuery(tmp, null);
	    System.err.println("formIdDbResult -> " + formIdDbResult);

	    prod_form_id_db = formIdDbResult.get("uin_rodzaj");
	    try {
		rowIdLen = Integer.valueOf(formIdDbResult.get("uin_num2"));
	    } catch (Exception e) {
		rowIdLen = 4;
		error_occured = true;
	    }

	    if (doc_io_type == 1) {
		prod_list = new Vector<String>();
		// pobierz definicje pol
		taskCursor = sfa
			.getSfaDb()
			.getReadableDatabase()
			.rawQuery("select uio_field_num, uio_len1 from ui_opis where uio_id_uin = " + prod_form_id_db + " order by uio_sort", (String[]) null);
		Vector<Integer> v;
		Hashtable<String, Vector<Integer>> fields = new Hashtable<String, Vector<Integer>>();
		int cnt = 0;
		while (taskCursor.moveToNext()) {
		    v = new Vector<Integer>();
		    v.add(cnt);
		    cnt += taskCursor.getInt(0) == 3 ? rowIdLen : taskCursor.getInt(1);
		    v.add(cnt);
		    if (taskCursor.getInt(0) == 3) {
			fields.put("prod_id", v);
		    } else if (taskCursor.getInt(0) == 102) {
			fields.put("amount", v);
		    } else if (taskCursor.getInt(0) == 104) {
			fields.put("batch_num", v);
		    }
		}
		taskCursor.close();

		String tempProdKey;
		try {
		    while (pig_txt.length() > 0 && task_store_ok) {
			tmp = pig_txt.substring(0, cnt);
			pig_txt = pig_txt.substring(cnt);
			spi = getStoreProductItem(tmp, fields);

			tempProdKey = spi.getProductId() + "-" + spi.getBatchNumber();
			if (storage_type == 5 && prod_list.contains(tempProdKey)) {
			    task_store_ok = false;

			}
			prod_list.add(spi.getProductId() + "-" + spi.getBatchNumber());
		    }
		} catch (Exception e) {
		}

	    }
	} else if (mode.equals(MODE_GET_DOC_TYPES)) {
	    // pobierz listę dostępnych typów dokumentów i przypisanych do nich
	    // formatek danych oraz listę dostępnych pracowników
	    doc_types = new Vector<Hashtable<String, String>>();
	    Cursor dataCursor = sfa
		    .getSfaDb()
		    .getReadableDatabase()
		    .rawQuery(
			    "select s.SLO_ID, s.SLO_NAZWA, un.UIN_ID, un.UIN_NUM2, un2.uin_rodzaj, s.slo_num1, un2.uin_num2 from slownik s left join ui_nazwa un on s.SLO_ID=un.UIN_RODZAJ "
				    +
				    "left join ui_nazwa un2 on un.uin_num2=un2.UIN_ID where s.slo_id_kateg=23 and s.SLO_AKTYW=1 and un.uin_id is not null order by s.SLO_SORT",
			    (String[]) null);
	    while (dataCursor.moveToNext()) {
		// read doc_usage
		int usage = SysRegistryUtils.getInstance().getRegistryValue("stock_movement_usage_" + dataCursor.getString(0), 0);
		if (docTypeID > 0)
		{
		    usage = 1;
		}
		
		// read doc_access
		int access = SysRegistryUtils.getInstance().getRegistryValue("stock_movement_access_" + dataCursor.getString(0), 0);
		if ((usage != 1 && usage != 2) || (access != 1 && access != 3)
			|| dataCursor.isNull(3) || dataCursor.isNull(4) || dataCursor.isNull(6)) {
		    continue;
		}
		Hashtable<String, String> tmp = new Hashtable<String, String>();
		tmp.put("SLO_ID", dataCursor.getString(0));
		tmp.put("SLO_NAZWA", dataCursor.getString(1));
		tmp.put("HEADER_FORM_ID", dataCursor.getString(2));
		tmp.put("PROD_PRINT_FORM_ID", dataCursor.getString(3));
		tmp.put("PROD_DB_FORM_ID", dataCursor.getString(4));
		int tmp2 = dataCursor.getInt(5);
		System.err.println("getDireciton doc_io_type " + doc_io_type);
		if (doc_io_type == 1)
		    tmp.put("DOC_DIRECTION", "" + tmp2);
		else {
		    System.err.println("tmp -> " + tmp2);
		    if (tmp2 == 1)
			tmp.put("DOC_DIRECTION", "" + DECREMENT);
		    else
			tmp.put("DOC_DIRECTION", "" + INCREMENT);
		}
		tmp.put("PROD_ID_LENGTH", dataCursor.getString(6));

		doc_types.add(tmp);
	    }
	    dataCursor.close();

	    System.err.println("doc_types -> " + doc_types);

	    // pobierz pracowników
	    out_employees = new Vector<Hashtable<String, String>>();
	    String szef = "";
	    dataCursor = sfa.getSfaDb().getReadableDatabase().rawQuery("select REP_ID_SZEF from REP where REP_ID = " + repId + " limit 1", (String[]) null);
	    if (dataCursor.getCount() > 0) {
		dataCursor.moveToFirst();
		szef = dataCursor.getString(0);
	    }
	    dataCursor.close();
	    String query = "select rep_id, rep_imie || \" \" ||rep_nazwisko from rep where (rep_id_szef=" + szef + " and rep_id<>" + repId + ")  or rep_id="
		    + szef;
	    dataCursor = sfa.getSfaDb().getReadableDatabase().rawQuery(query, (String[]) null);
	    while (dataCursor.moveToNext()) {
		Hashtable<String, String> tmp = new Hashtable<String, String>();
		tmp.put("REP_ID", dataCursor.getString(0));
		tmp.put("REP_NAZWA", dataCursor.getString(1));
		out_employees.add(tmp);
	    }
	    dataCursor.close();

	} else if (mode.equals(MODE_PREPARE_NEW_DOC_VALUES)) {
	    // ustal informacje o produktach na podstawie informacji o
	    // użytkowniku
	    prod_list = new Vector<String>();
	    Cursor dataCursor = sfa.getSfaDb().getReadableDatabase().rawQuery("select distinct mag_id_tow3 from magazyn where mag_ilosc>0", (String[]) null);
	    while (dataCursor.moveToNext()) {
		prod_list.add(dataCursor.getString(0));
	    }
	    dataCursor.close();
	} else if (mode.equals(MODE_DOCUMENT_ACCEPT_HANDLING)) {
	    new StoreDocumentStatusTask(doc_id, StoreDocumentStatusTask.STATUS_ACCEPTED, parent).execute();
	}

	// The configuration error finishes the activity before the mode-specific follow-up runs.
	if (error_occured)
	    showDBConfErrorToast();

	// MODE_GET_DOC_VALUES and MODE_DOCUMENT_ACCEPT_HANDLING fall into default, where task_store_ok
	// is true unless a duplicate was found.
	switch (mode) {
	    case MODE_GET_DOC_TYPES:
		// jeśli znana jest wartość docTypeID, to wyszukaj ją w liście
		// dostępnych dokumentów
		if (docTypeID > 0) {
		    int i = 0;
		    Hashtable<String, String> h;
		    boolean found = false;
		    while (i < doc_types.size()) {
			h = doc_types.get(i);
			if (docTypeID == Integer.parseInt(h.get("SLO_ID"))) {
			    header_form_id = h.get("HEADER_FORM_ID");
			    prod_form_id_print = h.get("PROD_PRINT_FORM_ID");
			    prod_form_id_db = h.get("PROD_DB_FORM_ID");
			    direction = Integer.parseInt(h.get("DOC_DIRECTION"));

			    rowIdLen = Integer.parseInt(h.get("PROD_ID_LENGTH"));
			    docTypeID = Integer.parseInt(h.get("SLO_ID"));
			    found = true;
			    break;
			}
			i++;
		    }

		    if (found)
			printForms();
		    else
			showDocTypeDialog();
		} else {
		    showDocTypeDialog();
		}
		break;
	    case MODE_PREPARE_NEW_DOC_VALUES:
		printForms();
		break;
	    default:
		if (task_store_ok)
		    printForms();
		else
		    showDuplicatedProductError();
		break;
	}

    }

    /**
     * Lists the allowed type names in doc_types order, so a pick's index points to the same entry.
     */
    private void showDocTypeDialog() {
	// pokaż listę dostępnych kategorii dokumentów
	String[] items = new String[doc_types.size()];
	for (int i = 0; i < doc_types.size(); i++)
	    items[i] = doc_types.get(i).get("SLO_NAZWA");

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(R.string.store_document_type_title);
	builder.setSingleChoiceItems(items, currentDocTypeIndex, new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int item) {
		// A pick copies the type's forms, direction, id length and id into the fields, then loads
		// stock products in the background.
		currentDocTypeIndex = item;
		Hashtable<String, String> h = doc_types.get(currentDocTypeIndex);
		header_form_id = h.get("HEADER_FORM_ID");
		prod_form_id_print = h.get("PROD_PRINT_FORM_ID");
		prod_form_id_db = h.get("PROD_DB_FORM_ID");
		direction = Integer.parseInt(h.get("DOC_DIRECTION"));

		rowIdLen = Integer.parseInt(h.get("PROD_ID_LENGTH"));
		docTypeID = Integer.parseInt(h.get("SLO_ID"));
		dialog.dismiss();
		new FormDataTask().execute(MODE_PREPARE_NEW_DOC_VALUES);
	    }
	});
	AlertDialog alert = builder.create();
	alert.show();
	// Cancelling without a pick finishes the activity, since no type means no document.
	alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
		killThisActivity();
	    }
	});
    }

    /**
     * Handles results from StoreDocumentStatusTask: for cancelled or accepted status it hides the
     * progress, shows a toast on failure and finishes on success. Other statuses are ignored.
     */
    @Override
    public void updateStatusReady(boolean successful, int status) {
	if (status == StoreDocumentStatusTask.STATUS_CANCELED) {
	    dismissProgress();
	    if (!successful) {
		showCancellingErrorToast();
	    } else {
		killThisActivity();
	    }
	}
	if (status == StoreDocumentStatusTask.STATUS_ACCEPTED) {
	    dismissProgress();
	    if (!successful) {
		showAcceptingErrorToast();
	    } else {
		killThisActivity();
	    }
	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	// The signature tab's request resumes loading the signature and the header's request resumes
	// the header confirmation. A denied permission does nothing.
	switch (requestCode) {
	    // Only the first grant result is checked, and a missing fragment makes a granted
	    // permission do nothing.
	    case SignatureTabFragment.REQUEST_EXTERNAL_STOREGE_PERMISSION_SIGNATURE_TAB:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    if (signatureTab != null) {
			signatureTab.loadSignature();
		    }
		}
		break;
	    case StoreDocumentDetailsHeaderFragment.REQUEST_EXTERNAL_STORAGE_DOC_HEADER:
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    if (headerFragment != null) {
			headerFragment.proceedConfirmation();
		    }
		}
		break;

	}
    }

    /**
     * Keeps the header fragment for back handling and permission results, shares it with the tab
     * host, and retains it across re-creation.
     */
    public void setHeaderFragment(StoreDocumentDetailsHeaderFragment f) {
	headerFragment = f;
	mTabHost.setHeaderFragment(headerFragment);
	f.setRetainInstance(true);
    }
    
    public void setSignatureTab(SignatureTabFragment signatureTab) {
	this.signatureTab = signatureTab;
    }

    /**
     * Returns false and switches to the product tab at the first mandatory field the list reports,
     * since a negative index means none is missing. Without a monitoring fragment it returns true.
     */
    public boolean checkItemsMandatoryFields() {
	boolean isValid = true;
	if (monitoringFragment != null) {
	    int mandatoryIndex = monitoringFragment.checkMandatoryFields();
	    if (mandatoryIndex >= 0) {
		isValid = false;
		mTabHost.setCurrentTab(1);
		monitoringFragment.showMandatoryField(mandatoryIndex);
	    }
	}
	return isValid;
    }


    /**
     * Returns the batch name last set by reloadProductForNewBatchName; null until then.
     */
    public String getBatchNumValue() {
	return batchNum;
    }

    private String batchNum;

    /**
     * Stores the batch name, stops the inactive-product message and clears the product list's
     * data, if the list is attached.
     */
    public void reloadProductForNewBatchName(String batchName) {
	this.batchNum = batchName;

	showInactiveProdMessage = false;
	if (monitoringFragment != null) {
	    monitoringFragment.clearAllData();
	    monitoringFragment.setShowInactiveProdMessage(showInactiveProdMessage);
	}
    }

    /**
     * Applies the current message flag on attach, so a fragment attached after a batch reload also
     * hides the message.
     */
    public void setMonitoringFragment(RecyclerMonitoringFragment monitoringFragment) {
	this.monitoringFragment = monitoringFragment;
	this.monitoringFragment.setShowInactiveProdMessage(showInactiveProdMessage);
    }

    /**
     * Reports false when no monitoring fragment is attached.
     */
    public boolean isMonitoringEmpty() {
	boolean isEmpty = false;
	if (monitoringFragment != null) {
	    isEmpty = monitoringFragment.isEmpty();
	}
	return isEmpty;
    }

    
}
