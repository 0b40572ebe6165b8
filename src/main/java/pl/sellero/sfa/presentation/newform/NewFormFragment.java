/*
 * Builds a configurable data-entry form from layout tables in the local SQLite database, fills it
 * with previously saved values, and writes the user's answers back when the form is closed. On
 * first start a BuildNewFormTask reads tabs, groups, tables and fields into the shared formContent
 * tree, wires field dependencies and loads saved values; TabBuilder then creates each tab's views
 * when the TabHost asks for them. Closing runs the before-close checks and the save question;
 * saving runs on-close dependency functions, the signature check and photo preparation, then picks
 * a store by mode. Normal forms are stored by NewFormDataTask, while WPP, FS and coaching forms
 * are written directly here. DataChangedVerifier walks the same tree to detect edits, check
 * mandatory fields and serialize the form to XML, and results reach the host activity through
 * setResult before it finishes.
 */
package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;
import pl.sellero.sfa.OnFinishCloseFormListener;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.api.APIResponseListener;
import pl.sellero.sfa.api.sql.ApiSql;
import pl.sellero.sfa.common.BusEvent;
import pl.sellero.sfa.common.RxBus;
import pl.sellero.sfa.common.SFAPersistence;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.CustomerAssetsFunctionData;
import pl.sellero.sfa.data.CustomerVisitItem;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.CustomersListUtils;
import pl.sellero.sfa.data.DaneTransBlob;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.PdfReportPojo;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SubformManager;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.TableDataContainer;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.data.newforms.TableColumnContainer;
import pl.sellero.sfa.data.newforms.TableRowContainer;
import pl.sellero.sfa.dialogs.TableDialog;
import pl.sellero.sfa.exceptions.PhotoSavingException;
import pl.sellero.sfa.fragments.NewFormGrid;
import pl.sellero.sfa.fragments.VisitFormFragment;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.functions.CheckCustomerHasAssetsNow;
import pl.sellero.sfa.functions.CompareAndHighlightDifference;
import pl.sellero.sfa.functions.QRCodeScanner;
import pl.sellero.sfa.functions.SetValueCompositeKey;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.functions.SqlzReader;
import pl.sellero.sfa.functions.UiFormColumnsReader;
import pl.sellero.sfa.functions.exception.AssetNotFoundException;
import pl.sellero.sfa.functions.exception.AssetNotIncludedException;
import pl.sellero.sfa.functions.exception.ClientSuspendedException;
import pl.sellero.sfa.functions.exception.CustomerAssetsException;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.DifferenceFieldsValueException;
import pl.sellero.sfa.functions.exception.FailedTerminationOfCooperationException;
import pl.sellero.sfa.functions.exception.InternetConnectionError;
import pl.sellero.sfa.functions.exception.NoAssetsFormExeption;
import pl.sellero.sfa.functions.exception.NoCustomerContractException;
import pl.sellero.sfa.functions.exception.NoSubstNoWealthException;
import pl.sellero.sfa.functions.exception.NoSubstituteException;
import pl.sellero.sfa.functions.exception.NoWealthFormException;
import pl.sellero.sfa.functions.exception.ReportNotGeneratedException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.functions.exception.SumTooHighException;
import pl.sellero.sfa.functions.exception.UpdateNewCustomerFieldException;
import pl.sellero.sfa.interfaces.FormDataAccess;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.customerlist.CustomersListFragment;
import pl.sellero.sfa.screens.AuditNewFormScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.MonitoringHeaderScreen;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.SignaturePreviewScreen;
import pl.sellero.sfa.screens.SimpleSignatureScreen;
import pl.sellero.sfa.screens.TrippleButtonDlg;
import pl.sellero.sfa.screens.WppElementScreen;
import pl.sellero.sfa.system.CompositeForm;
import pl.sellero.sfa.system.CustomerVisit;
import pl.sellero.sfa.system.DateNoTimeComparator;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormFieldFocusListener;
import pl.sellero.sfa.system.FormSignatureSaveTask;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.sql.VisperaDependenciesHelper;
import pl.sellero.sfa.utils.visit.VisitContainerTable;
import pl.sellero.sfa.utils.vispera.SharkBlueResponseHandler;
import pl.sellero.sfa.utils.vispera.VisperaLauncher;
import pl.sellero.sfa.webView.WebViewOpener;

import timber.log.Timber;

public class NewFormFragment extends BaseSupportFragment implements DialogFactoryListener, NewFormDataTask.FormDataTaskListener {
    private static final String TAG = "NewFormFragment";
    /**
     * Content factory shared by every tab spec added in setupTab; the TabHost calls it to build a
     * tab's views, so tab content depends on formContent being complete before setupTab runs.
     */
    private TabBuilder tabBuilder;
    /**
     * Keyed by the ids of tabs that were already created.
     */
    private Hashtable<String, Boolean> wasTabCreatedData;
    /**
     * The structured form content elements, once parsed.
     */
    private Vector<FormTab> formContent;
    /**
     * Saved values parsed from form XML, nested as tab id, group id, table id, row id, then field
     * or column id to value string. It is filled from the subform XML or from the PRODINFO_FORM
     * record when no UI_FORM_WYNIK rows exist, and setFieldValue reads it only while uiData is
     * null.
     */
    private Hashtable<String, Hashtable> formsData;
    /**
     * Day the visit belongs to, taken from the arguments or defaulting to now; it is handed to
     * CustomerVisit whenever a visit record must be created or its id looked up.
     */
    private Date visitDay;
    /**
     * Moment initData ran; saveCoachingHeader writes its time of day as the coaching start, paired
     * with the save time as the end.
     */
    private Date formEditionStart;
    private TabHost tabHost;
    protected ProgressDialog progressDialog;
    /**
     * Parcelable state of the form: ids, reference ids, the XML snapshot and the rows to store.
     * NewFormDataTask receives it, and a subform hands it back to its parent in the result intent.
     */
    private NewFormData data;
    /**
     * Grids built for TYPE_TABLE tables, created lazily in createGroupView. It stays null until a
     * tab holding a grid has been shown, so hideEmptyRowsInTable relies on that having happened.
     */
    private List<NewFormGrid> formGridsList;
    /**
     * Visit used by the audit copy and highlight queries, read from the previous_visit_id
     * argument; 0 when not given.
     */
    private int prevVisitId;
    /**
     * This flag and relatedFormEdited decide, together with stored product prices, which of the
     * two external report items the menu offers.
     */
    private boolean wasEdited;
    private boolean relatedFormEdited;
    private String coachedRepId;
    private String intentUfwId;
    /**
     * Id of an existing UI_FS_WYNIK row for a coaching form; 0 means nothing has been saved yet,
     * so the save inserts instead of updating and the delete-draft item stays hidden.
     */
    private int fsWynikId;
    /**
     * Read-only flag from the arguments. Building marks every field non-editable when it is set,
     * and checkFieldsEditable clears it again if any field ends up editable.
     */
    private boolean noEditAllowed;
    /**
     * When set, no UI_ZALEZNOSC rules are read and the before-close and on-close dependency passes
     * return true at once.
     */
    private boolean disableDepActions;
    private boolean isSubformFilledIn;
    private boolean isOpenedByCoach;
    /**
     * Coaching status from the arguments; it selects the coaching buttons and menu, and
     * saveFormConfirmed may move it to 11301 before a first save.
     */
    private int coachingStatus;
    private boolean showConfirmationBar = false;
    private boolean isOpenedByKos;
    private boolean isFromHistoryScreen;
    private boolean isFromReportScreen;
    // Data from previous visit
    private Hashtable<String, Hashtable> previousVisitData;
    /**
     * AUDYT_DZIEN id of an existing coaching; 0 means saveCoachingForm creates a new header and
     * the coaching date defaults to today.
     */
    private int coachingDataRefId;
    /**
     * Form-open trace, finished when BuildNewFormTask reaches onPostExecute.
     */
    private PerformanceTrace trace;
    /**
     * Form-close trace started in closeForm; if the fragment is destroyed while it is still set,
     * onDestroy finishes it.
     */
    private PerformanceTrace closeTrace;
    /**
     * Arrow indicators of grid tables with more than two columns, re-evaluated on every
     * configuration change.
     */
    private List<MoreColumnsIndicator> columnsIndicatorSet;
    /**
     * Keys of launch arguments and result extras; other screens must use these exact string
     * values.
     */
    public static final String DEACTIVATION_TYPE = "new_form_fragment_deactivation_type";
    public static final String OBLIGATORY_SIGNATURE = "new_form_fragment_is_signature_obligatory";
    public static final String SHOW_CONFIRMATION_BAR = "new_form_fragment_show_confirmation_bar";
    public static final String FORM_MODE = "new_form_fragment_form_mode";
    public static final String FORM_LOCATION_ENUM = "new_form_fragment_form_location_enum";
    /**
     * Mode values read from FORM_MODE; they select which saved data BuildNewFormTask reads and
     * where startNewFormDataTask stores the form.
     */
    public static final int MODE_NORMAL_FORM = 0;
    public static final int MODE_WPP_FORM = 1;
    public static final int MODE_FS_FORM = 2;
    public static final int MODE_COACHING_FORM = 3;
    public static final String UFW_ID = "ufw_id";
    // Arguments
    public static final String WAS_EDITED = "was_edited";
    public static final String RELATED_FORM_WAS_EDITED = "related_form_was_edited";
    public static final String FORM_REFERENCE_ID = "sfa_new_form_fragemnt_visit_id";
    public static final String UPDATE_CUSTOMER_FIELD = "update_customer_field";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String SUBFORM = "data";
    public static final String FAKE_VISIT_ID = "system_technical_customer_id";
    public static final String FILLED_IN = "filled_in";
    public static final String NO_EDIT_ALLOWED = "no_edit_allowed";
    public static final String FOCUSED_FIELD_IDS = "focused_fields_ids";
    public static final String DISABLE_DEPENDANT_ACTIONS = "disable_dependant_actions";
    public static final String FORM_ID = "sfa_new_form_fragemnt_form_id";
    public static final String IS_SUBFORM = "is_subform";
    public static final String VALUE = "prod_id";
    public static final String SUBFORM_LISTENER_ID = "sub_form_listener_id";
    public static final String RESULT_DATA_ID = "sfa_new_form_result_data_id";
    private static final String VALUE_KEY = "VALUE_KEY";
    public static final String OPENED_BY_KOS = "sfa_new_form_opened_by_kos";
    public static final String FSWYNIK_DATA_ID = "sfa_fswynik_data_id";
    public static final String IS_FROM_HISTORY_SCREEN = "is_from_history_screen";
    public static final String IS_FROM_REPORT_SCREEN = "is_from_report_screen";
    public static final String CLIENT_WITH_ASSETS = "sfa_new_form_fragment_load_asset_data";
    public static final String CONTRACT_CONFIRM_FIELD_ID_KEY_NAME = "customer_card_agreement_signed_field_no";
    public static final String ASSETS_FORM_ID_KEY_NAME = "customer_status_assets_assembly_form_id";
    public static final String AUDITED_VISIT_ID = "audited_visit_id";
    private static final String EMPTY_VALUE = "";
    /**
     * Results of isDataChanged. CRITICAL_ERROR is instead set as the activity result when the form
     * cannot be built.
     */
    public static final int CRITICAL_ERROR = -11;
    public static final int PREPARING_DATA_FOR_SAVING_ERROR = -2;
    public static final int MANDATORY_FIELDS_NOT_EDITED = -3;
    public static final int DATA_CHANGED_FALSE = -1;
    public static final int DATA_CHANGED_TRUE = 1;
    private int mode = MODE_NORMAL_FORM;
    /**
     * Makes onStart build the form only once; with the retained instance later starts reuse
     * formContent and only release a waiting menu.
     */
    private boolean firstStart = true;
    /**
     * Column width unit for grid headers: one third of the display's shorter side, set in onStart.
     * Example: 1080x1920 gives 360 in either orientation.
     */
    private int tableColumnWidth = 0;
    /**
     * Saved values keyed table id, row id, then field or column id. It is filled from
     * UI_FORM_WYNIK, WPP or FS rows; once non-null, setFieldValue reads it instead of formsData
     * and default values are no longer applied.
     */
    Hashtable<String, Hashtable> uiData = null;
    /**
     * Is a field with mandatory flag set, but not filled if saved.
     */
    private SimpleFormItem notEditedMandatoryField = null;
    /**
     * Id of the saved result row (UFW_ID or FSW_ID) once known, 0 otherwise. It is passed to
     * NewFormDataTask, to dependencies, to the exit dialogs and to pdf saving.
     */
    private int uiId = 0;
    /**
     * Set when a NewFormDataTask has started; saveFormConfirmed and the photo dialog check it so
     * one form is never handed over for saving twice.
     */
    private NewFormDataTask newFormDataTask = null;
    /**
     * True when the form was opened with a parcelled NewFormData; BuildNewFormTask then reads
     * values from its XML instead of the database.
     */
    private boolean alreadyHadSubform;

    /**
     * Manager of the exit dialogs, created in showSfaMessagesOnExit and exposed through
     * getSfaDialogManager.
     */
    private SfaDialogManager dialogManager;
    public static final String UI_FORM_WYNIK_TABLE_RANGE_ID = "151";
    private int pdfIdForUpdate;
    private boolean showAuditMenu = false;
    /**
     * Inflated once and returned again by later onCreateView calls, so the retained instance keeps
     * its tabs and buttons.
     */
    private View fragmentView = null;
    /**
     * Host activity stored in onAttach; every dialog, database write and finish in this class goes
     * through it.
     */
    private Activity parentActivity = null;
    /**
     * Path of the form's stored signature, found while the form is built; a non-null value shows
     * the signature menu item and is moved or linked when FS or WPP data is saved.
     */
    private String signaturePath = null;
    /** contains all tree indexes to restore focus to correct field */
    private int[] focusedFieldIds = null;
	// Last scanned field id
    private int[] scannedFieldIds = null;
    /**
     * Set while reading rules when any on-open action mentions previousValue; createGroupView then
     * wraps editable text fields in a TextInputLayout.
     */
    private boolean hasFloatingLabel = false;
    /**
     * Customer whose asset data should load, from the arguments; NewFormAccesss falls back to the
     * form's customer when it is 0.
     */
    private int clientWithAssetsId = 0;
    /** substitute customer Id returned by the customer selection screen */
    private String substituteClientToSaveId = null;
    /** Id of the dependent form data returned by the other form */
    private int dependentFormDataId = 0;
    /**
     * Guarded by this object's monitor: onCreateOptionsMenu blocks in waitForMenuData until
     * notifyMenu sets it.
     */
    private boolean menuDataReady = false;
    /**
     * When false, a successful save leaves the host activity open after the exit dialogs;
     * saveFormConfirmed(boolean) sets it for outside callers.
     */
    private boolean closeFormAfterSave = true;
    /**
     * Extras collected during on-close checks, copied into the result intent by
     * closeScreenWithSuccess.
     */
    private Map<String, Parcelable> resultArgs = new HashMap<>();
    /**
     * Form id.
     */
    private int formId = -1;

    /**
     * Request ids of this fragment's dialogs and started screens, matched in dialogButtonPressed
     * and onActivityResult.
     */
    public static final int COPY_VALUES_DIALOG_ID = 999;
    public static final int SAVE_DEPENDANT_FORM = 501;
    public static final int CLOSE_MAIN_FORM_ON_RETURN = 601;
    /**
     * Set when preparing a field's data for saving failed.
     */
    private boolean photoSavingException = false;
    public static final int SCAN_APP_FOR_FORM_REQUEST = 435;
    public static final int SHOW_PDF_REQUEST = 701;

    /**
     * Pairs a grid's column count plus one for the row header with its right-arrow image, so
     * onConfigurationChanged can hide the arrow when all columns fit.
     */
    private class MoreColumnsIndicator {
        private int numberOfColumns = 0;
        private ImageView indicator = null;

        public MoreColumnsIndicator(int numberOfColumns, ImageView indicator) {
            this.numberOfColumns = numberOfColumns;
            this.indicator = indicator;
        }

        public int getNumberOfColumns() {
            return numberOfColumns;
        }

        public ImageView getIndicator() {
            return indicator;
        }
    }

    /**
     * Stores the activity for all later dialogs, database calls and finish, and registers this
     * fragment with the two host screen types that call back into it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
        if (parentActivity instanceof AuditNewFormScreen) {
            ((AuditNewFormScreen) parentActivity).setMainFragment(this);
        } else if (parentActivity instanceof WppElementScreen) {
            ((WppElementScreen) parentActivity).registerFormFragment(this);
        }
    }

    /**
     * setRetainInstance keeps the built form and all flags across configuration changes, which is
     * why onStart builds the form only while firstStart is set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData(savedInstanceState);
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    /**
     * Copies the launch arguments into data and the fields. A parcelled NewFormData under SUBFORM
     * marks a reopened subform; otherwise a fresh NewFormData is filled. Missing numeric arguments
     * default to 0 and missing flags to false.
     */
    private void initData(Bundle savedInstanceState) {
        data = getArguments().getParcelable(SUBFORM);
        if (data == null) {
            data = new NewFormData();
        } else {
            alreadyHadSubform = true;
        }
        wasEdited = getArguments().getBoolean(WAS_EDITED, false);
        relatedFormEdited = getArguments().getBoolean(RELATED_FORM_WAS_EDITED, false);
        isSubformFilledIn = getArguments().getBoolean(FILLED_IN, false);
        data.customerId = getArguments().getInt(CUSTOMER_ID, 0);
        data.merchantId = getArguments().getInt("merchant_id", 0);
        noEditAllowed = getArguments().getBoolean(NO_EDIT_ALLOWED, false);
        disableDepActions = getArguments().getBoolean(DISABLE_DEPENDANT_ACTIONS, false);
        data.formReferenceId = getArguments().getInt(FORM_REFERENCE_ID, 0);
        data.formId = getArguments().getInt(FORM_ID, 0);
        formId = data.formId;
        data.isSubform = getArguments().getBoolean(IS_SUBFORM, false);
        // Both currentFormValuesId and uiFormWynikId come from the same VALUE key, so a subform
        // query by UFW_ID and the PRODINFO lookup share one id.
        data.currentFormValuesId = getArguments().getInt(VALUE, 0);
        data.uiFormWynikId = getArguments().getInt(VALUE, 0);
        data.subformListenerId = getArguments().getString(SUBFORM_LISTENER_ID);
        showAuditMenu = getArguments().getBoolean("show_audit_menu", false);
        prevVisitId = getArguments().getInt("previous_visit_id", 0);
        mode = getArguments().getInt(FORM_MODE, MODE_NORMAL_FORM);
        // Location enum defaults to 2; the dependency passes look up or refresh the visit id from
        // CustomerVisit only for location 2.
        data.locationEnum = getArguments().getInt(FORM_LOCATION_ENUM, 2);
        Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(),
                "showing form with ID:" + data.formId + " visitId: " + data.formReferenceId + " for customer " + data.customerId);
        coachedRepId = getArguments().getString("sfa_rep_id_for_coaching", "");
        fsWynikId = getArguments().getInt(FSWYNIK_DATA_ID);
        coachingDataRefId = getArguments().getInt("sfa_coaching_data_reference_object_id");
        isOpenedByCoach = getArguments().getBoolean("sfa_coaching_is_opened_by_coach", false);
        coachingStatus = getArguments().getInt("sfa_coaching_status", 0);
        showConfirmationBar = getArguments().getBoolean(SHOW_CONFIRMATION_BAR, false);
        clientWithAssetsId = getArguments().getInt(CLIENT_WITH_ASSETS, 0);
        isOpenedByKos = getArguments().getBoolean(OPENED_BY_KOS, false);
        isFromHistoryScreen = getArguments().getBoolean(IS_FROM_HISTORY_SCREEN, false);
        isFromReportScreen = getArguments().getBoolean(IS_FROM_REPORT_SCREEN, false);
        intentUfwId = getArguments().getString(UFW_ID, "");

        Serializable s = getArguments().getSerializable("sfa_form_list_fragment_visit_day");
        if (s instanceof Date)
            visitDay = (Date) s;
        else
            visitDay = new Date();

        wasTabCreatedData = new Hashtable<String, Boolean>();
        tabBuilder = new TabBuilder();

        // show the in-form event dialog unless editing is disabled
        if (!noEditAllowed) {
            // Monitoring screens skip the in-form event dialog; read-only forms never show it.
            if (!(parentActivity instanceof MonitoringHeaderScreen))
                new SfaDialogManager(parentActivity).showEventDialog(SfaDialogItem.DialogEvent.INSIDE_FORM_EVENT, data.customerId + "", SfaDialogItem.NEW_FORM_TYPE, data.formId, data.formReferenceId);
        }

        // Restores the focused-field path saved by onSaveInstanceState, so the scan item and
        // getFocusedField work after recreation.
        if (savedInstanceState != null)
            focusedFieldIds = savedInstanceState.getIntArray(FOCUSED_FIELD_IDS);

        // The open trace is finished in BuildNewFormTask.onPostExecute.
        trace = getTrace(Traces.VISIT_FORM_OPEN_UIF);
        formEditionStart = new Date();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_new_form, container, false);
            // coaching - accept button
            if (isCoachingAcceptBtnVisible()) {
                // The trainee gets the accept button (status 11301, not opened by the coach) and
                // the coach gets the confirm button (status 11303); both go through
                // changeCoachingStatus, which may ask to save first.
                Button acceptCoachReportBtn = (Button) fragmentView.findViewById(R.id.coaching_accept_button);
                acceptCoachReportBtn.setVisibility(View.VISIBLE);
                acceptCoachReportBtn.setOnClickListener((View v) -> changeCoachingStatus(11301));
            } else if (isCoachingConfirmBtnVisible()) {
                Button acceptCoachReportBtn = (Button) fragmentView.findViewById(R.id.coaching_confirm_btn);
                acceptCoachReportBtn.setVisibility(View.VISIBLE);
                acceptCoachReportBtn.setOnClickListener((View v) -> changeCoachingStatus(11303));
            }

            // The contract confirmation bar appears only with the SHOW_CONFIRMATION_BAR argument;
            // one listener handles both of its buttons by view id.
            if (showConfirmationBar) {
                View confirmationBar = fragmentView.findViewById(R.id.confirmation_bar);
                confirmationBar.setVisibility(View.VISIBLE);
                ConfirmationBtnListener listener = new ConfirmationBtnListener();
                ((Button) confirmationBar.findViewById(R.id.new_form_accept_button)).setOnClickListener(listener);
                ((Button) confirmationBar.findViewById(R.id.new_form_cancel_button)).setOnClickListener(listener);
            }

            // setup is required because the TabHost does not live in a TabActivity; addTab would
            // fail without it.
            tabHost = (TabHost) fragmentView.findViewById(android.R.id.tabhost);
            tabHost.setup();
            // WPP forms hide the tab strip, leaving only the current tab's content visible.
            if (mode == MODE_WPP_FORM) {
                tabHost.getTabWidget().setVisibility(View.GONE);
            }
        }
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Checks in order: a missing mandatory field wins and is focused; unsaved edits open the save
     * question with an ActionAfterCoachingFormSave that shows the status dialog after saving; with
     * no edits the dialog for the requested status opens at once. The (false, true) call builds
     * the XML without preparing data and with the mandatory check on. Statuses other than 11301
     * and 11303 do nothing when nothing changed.
     */
    private void changeCoachingStatus(int coachingStatusToBeChangedTo) {
        BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - changeCoachingStatus");
        int dataChanged = isDataChanged(false, true);
        if (dataChanged == MANDATORY_FIELDS_NOT_EDITED) {
            setFocusOnMandatoryField();
            showInfoMandatoryDialog(false);
        } else if (dataChanged == DATA_CHANGED_TRUE) {
            showSaveQuestionDialog(null, false, getString(R.string.message_data_changed),
                    new ActionAfterCoachingFormSave(coachingStatusToBeChangedTo));
        } else if (coachingStatusToBeChangedTo == 11301) {
            showAcceptCoachingDialog();
        } else if (coachingStatusToBeChangedTo == 11303)
            showConfirmCoachingDlg();
    }

    /**
     * On yes it journals status 11304 against fsWynikId and closes as saved, which first runs the
     * after-save dependency actions.
     */
    private void showConfirmCoachingDlg() {
        DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.coaching_confirm_question), 1, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                saveDeactivationJournal(fsWynikId, 11304);
                closeScreen(true);
            }
        }).show();
    }

    /**
     * The two button predicates need opposite isOpenedByCoach values, so at most one coaching
     * button is shown.
     */
    private boolean isCoachingAcceptBtnVisible() {
        return mode == MODE_COACHING_FORM && coachingStatus == 11301 && !isOpenedByCoach;
    }

    private boolean isCoachingConfirmBtnVisible() {
        return mode == MODE_COACHING_FORM && isOpenedByCoach && coachingStatus == 11303;
    }

    /**
     * Builds the form only on the first start; later starts only release a waiting menu. Example:
     * a 1080x1920 display gives tableColumnWidth 1080 / 3 = 360 in portrait, and in landscape the
     * height 1080 is used, giving 360 as well.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (firstStart) {
            firstStart = false;
            data.startDate = new Date();
            Display display = parentActivity.getWindowManager().getDefaultDisplay();
            if (display.getWidth() < display.getHeight()) {
                tableColumnWidth = display.getWidth() / 3;
            } else {
                tableColumnWidth = display.getHeight() / 3;
            }
            columnsIndicatorSet = new ArrayList<>();

            // The form is read off the UI thread; setupTab runs in onPostExecute once formContent
            // is complete.
            BuildNewFormTask buildNewFormTask = new BuildNewFormTask(parentActivity);
            // executing task for building form
            buildNewFormTask.execute();
        } else {
            notifyMenu();
        }
    }

    /**
     * Dismissing here keeps the progress dialog from outliving the fragment's view.
     */
    @Override
    public void onDestroyView() {
        dismissProgress();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The focused-field path is the only state written here; the rest survives through the
     * retained instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putIntArray(FOCUSED_FIELD_IDS, focusedFieldIds);
        super.onSaveInstanceState(outState);
    }

    /**
     * Blocks the calling thread, the UI thread when called from onCreateOptionsMenu, until
     * notifyMenu runs at the end of the build or on a later onStart. Interruptions are ignored and
     * the loop keeps waiting.
     */
    private synchronized void waitForMenuData() {
        while (!menuDataReady) {
            try {
                this.wait();
            } catch (InterruptedException e) {
            }
        }
    }


    /**
     * Coaching forms show a menu only in status 11306, where deleting the draft is offered only
     * when a result row exists. Other modes wait for the build so that signaturePath is known
     * before the signature item is decided.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        if (mode != MODE_COACHING_FORM) {
            inflater.inflate(R.menu.visit_form_menu, menu);
            waitForMenuData();

            if (signaturePath != null)
                menu.findItem(R.id.show_form_signature).setVisible(true);
        } else if (coachingStatus == 11306) {
            inflater.inflate(R.menu.coachin_form_menu, menu);
            boolean isEnabled = fsWynikId != 0;
            menu.findItem(R.id.delete_draft_item).setVisible(isEnabled);
        }
    }

    /**
     * Coaching forms keep their menu as created. In KOS mode the audit items are always visible
     * but enabled only with the show_audit_menu argument; otherwise an editable form shows the
     * copy item when isCopyModeOn allows it.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        if (mode == MODE_COACHING_FORM)
            return;

        boolean isKosMode = SFARuntime.getInstance().getSfaPersistence().isKosMode();

        if (isKosMode) {
            menu.findItem(R.id.copy_previous_values).setVisible(true);
            menu.findItem(R.id.mark_different_values).setVisible(true);
            if (showAuditMenu) {
                menu.findItem(R.id.copy_previous_values).setEnabled(true);
                menu.findItem(R.id.mark_different_values).setEnabled(true);
            } else {
                menu.findItem(R.id.copy_previous_values).setEnabled(false);
                menu.findItem(R.id.mark_different_values).setEnabled(false);
            }
        } else if (!noEditAllowed) {
            if (isCopyModeOn())
                menu.findItem(R.id.copy_form_values_item).setVisible(true);
        }

        //SharkBlue API
        int vispera_report_id = SysRegistryUtils.getInstance().getRegistryValue("form_report_uif" + formId + "_uirid", -1);
        // A report id of -1 under form_report_uif<formId>_uirid keeps the summary item hidden.
        if (vispera_report_id != -1)
            menu.findItem(R.id.show_summary_vispera).setVisible(true);

        // The external app items need both the global flag and the per-form flag equal to 1.
        // Exactly one of them shows: launching when the visit has no stored product prices or
        // neither this nor a related form was edited, otherwise fetching the last report.
        boolean isVisperaAppEnabled = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_enabled", 0) == 1;
        boolean isVisperaAppEnabledForForm = isVisperaAppEnabled
                && SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_available_uif" + formId, 0) == 1;
        if (isVisperaAppEnabled && isVisperaAppEnabledForForm) {
            List<VisitContainerTable.VisperaSharkBlueProductPrice> productPrices = new VisitContainerTable.VisperaSharkBlueProductPrice().loadAllByVisitId(SFARuntime.getInstance().getSfaDb(), data.formReferenceId);
            Timber.i("Edited: %s, rel: %s, total: %s", wasEdited, relatedFormEdited, productPrices.size() > 0 && (wasEdited || relatedFormEdited));
            boolean canLaunchApp = productPrices.size() <= 0 || (!wasEdited && !relatedFormEdited);
            menu.findItem(R.id.launch_vispera_app).setVisible(canLaunchApp);
            menu.findItem(R.id.fetch_last_vispera_app_report).setVisible(productPrices.size() > 0 && (wasEdited || relatedFormEdited));
        }

        // hide scan action button if there is no focused field
        if (!noEditAllowed)
            menu.findItem(R.id.scan_value_for_field).setVisible((focusedFieldIds != null));

    }

    /**
     * A per-form registry value overrides the global one unless it is -1; levels 1 and 2 pick the
     * two previous-visit lookups in copyAllFormValues. Example: per-form -1 and global 2 gives
     * true; per-form 0 gives false whatever the global value is.
     */
    boolean isCopyModeOn() {
        int hpvLevel = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uif" + data.formId, -1);
        if (hpvLevel == -1)
            hpvLevel = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
        return hpvLevel == 1 || hpvLevel == 2;
    }

    /**
     * Opens ReportScreen in show-on-start mode for this customer and visit; it is started through
     * the activity, so the result returns to the activity rather than this fragment.
     */
    private void showSharkBlueSummary(int reportId) {
        Intent i = new Intent(getActivity(), ReportScreen.class);
        i.putExtra("report_id", Integer.valueOf(reportId));
        i.putExtra("report_screen_report_mode", ReportScreen.SHOW_REPORT_ON_START_MODE);
        i.putExtra("customer_id", data.customerId);
        try {
            i.putExtra("report_screen_visit_id", data.formReferenceId);
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "parsing intent data ex " + e.getMessage());
        }
        getActivity().startActivityForResult(i, SfaDialogManager.REPORT_REQUEST);
    }

	/**
	 * Each handled item returns true; unknown ids return false so the activity or other fragments
	 * can handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case R.id.delete_draft_item:
				showDeleteDraftItemQuestion();
				return true;
			case R.id.save_draft_item:
				saveDraftItem();
				return true;

			case R.id.show_form_signature:
				startSignaturePreview();
				return true;
			case R.id.scan_value_for_field:
				startScanAppForField();
				return true;
			case R.id.copy_form_values_item:
				// This constant equals COPY_VALUES_DIALOG_ID, which dialogButtonPressed checks
				// before running copyAllFormValues.
				final int REQUEST_COPY_FORM_VALUES_QUESTION = 999;
				DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.copy_previous_data_question),
					REQUEST_COPY_FORM_VALUES_QUESTION, this).show();
				return true;

			case R.id.copy_previous_values:
				copyOrHighlighAudit(true);
				return true;
				
			case R.id.mark_different_values:
				copyOrHighlighAudit(false);
				return true;

			// Logs every field number, then builds a handler whose after-save action re-registers
			// on-change rules for each field and runs its user-vary functions for the visit. If
			// the form has unsaved edits, the user must confirm, and the visit's stored product
			// prices are deleted before the app starts.
			case R.id.launch_vispera_app:
				Timber.tag(TAG).i("VisitID: %s", String.valueOf(data.formReferenceId));
				for (FormTab formTab : formContent) {
					for (TabGroup tabGroup : formTab.getGroups()) {
						for (GroupTable groupTable : tabGroup.getGroupTables()) {
							for (TableRowContainer tableRowContainer : groupTable.getTableRows()) {
								for (SimpleFormItem formItem : tableRowContainer.getRowFields()) {
									Timber.tag(TAG).i("formitem: %s", formItem.getFieldNum());
								}
							}
						}
					}
				}

				SharkBlueResponseHandler billingSettingsSharkBlueResponseHandler = new SharkBlueResponseHandler(new SharkBlueResponseHandler.AfterDataSavedAction() {
					@Override
					public void execute() throws SfiFunctionParsingException, DependancyException {

						for (FormTab formTab : formContent) {
							for (TabGroup tabGroup : formTab.getGroups()) {
								for (GroupTable groupTable : tabGroup.getGroupTables()) {
									for (TableRowContainer tableRowContainer : groupTable.getTableRows()) {
										for (SimpleFormItem formItem : tableRowContainer.getRowFields()) {

											VisperaDependenciesHelper.addOnChangeDependency(SFARuntime.getInstance()
													.getSfaDb(), formItem, NewFormFragment.this.getContext(), (long) data.formReferenceId);


											List<SfiDependency> userVaryDependencies = formItem.getUserVaryDependencies();

											if (userVaryDependencies != null) {
												for (SfiDependency userVaryDependency : userVaryDependencies) {
													SfiFunction function = SfiFunctionFactory.getFunction(formItem,
															userVaryDependency,
															userVaryDependency.userVaryAction,
															NewFormFragment.this.getContext());
													if (function != null) {
														// Functions made for user-vary actions are cast to
														// SetValueCompositeKey so they can receive the
														// context and visit id before running.
														SetValueCompositeKey setValueCompositeKey = (SetValueCompositeKey) function;
														setValueCompositeKey.setContext(NewFormFragment.this.getContext());
														setValueCompositeKey.setVisitId((long) NewFormFragment.this.data.formReferenceId);
														// The argument is the text between the first '(' and
														// the last two characters. Example:
														// "setValue(12,3);" has length 15, '(' at index 8,
														// so substring(9, 13) yields "12,3".
														String functionParams = userVaryDependency.userVaryAction
																.substring(userVaryDependency.userVaryAction.indexOf("(") + 1,
																		userVaryDependency.userVaryAction.length() - 2);
														function.executeFunction(functionParams);
													}

												}
											}
										}
									}
								}
							}
						}
					}

					@Override
					public void refreshView() {

					}
				}, String.valueOf(data.customerId), String.valueOf(data.formReferenceId), String.valueOf(formId));

				BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - onOptionsItemSelected - launch_vispera_app");
				// With unsaved edits the launch waits for a yes; a no leaves everything as it is.
				if (isDataChanged()) {
					DialogFactory.getYesNoAlertDialog(
							getContext(),
							getContext().getString(R.string.launch_vispera_app_when_data_changed_dialog_text),
							130,
							(dialog, which) -> {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									VisitContainerTable.VisperaSharkBlueProductPrice.deleteAll(SFARuntime.getInstance()
											.getSfaDb(), (long) data.formReferenceId);
									VisperaLauncher.launchSharkBlue(getActivity(), billingSettingsSharkBlueResponseHandler);
								}

							}
					);
				}
				else {
					VisperaLauncher.launchSharkBlue(getActivity(), billingSettingsSharkBlueResponseHandler);
				}
				return true;

			// Same flow as launching, but the handler receives the fetched response: it re-runs
			// the rules for every field, opens the summary report configured for this form and
			// returns 100.
			case R.id.fetch_last_vispera_app_report:
				for (FormTab formTab : formContent) {
					for (TabGroup tabGroup : formTab.getGroups()) {
						for (GroupTable groupTable : tabGroup.getGroupTables()) {
							for (TableRowContainer tableRowContainer : groupTable.getTableRows()) {
								for (SimpleFormItem formItem : tableRowContainer.getRowFields()) {
									Timber.tag(TAG).i("formitem: %s", formItem.getFieldNum());
								}
							}
						}
					}
				}

				VisperaLauncher.SharkBlueResponseHandler billingSettingsSharkBlueResponseHandler2 = new VisperaLauncher.SharkBlueResponseHandler() {
					@Override
					public int saveResponse(String response, Context context) throws Exception {

						for (FormTab formTab : formContent) {
							for (TabGroup tabGroup : formTab.getGroups()) {
								for (GroupTable groupTable : tabGroup.getGroupTables()) {
									for (TableRowContainer tableRowContainer : groupTable.getTableRows()) {
										for (SimpleFormItem formItem : tableRowContainer.getRowFields()) {

											VisperaDependenciesHelper.addOnChangeDependency(SFARuntime.getInstance()
													.getSfaDb(), formItem, NewFormFragment.this.getContext(), (long) data.formReferenceId);


											List<SfiDependency> userVaryDependencies = formItem.getUserVaryDependencies();

											if (userVaryDependencies != null) {
												for (SfiDependency userVaryDependency : userVaryDependencies) {
													SfiFunction function = SfiFunctionFactory.getFunction(formItem,
															userVaryDependency,
															userVaryDependency.userVaryAction,
															NewFormFragment.this.getContext());
													if (function != null) {
														SetValueCompositeKey setValueCompositeKey = (SetValueCompositeKey) function;
														setValueCompositeKey.setContext(NewFormFragment.this.getContext());
														setValueCompositeKey.setVisitId((long) NewFormFragment.this.data.formReferenceId);
														String functionParams = userVaryDependency.userVaryAction
																.substring(userVaryDependency.userVaryAction.indexOf("(") + 1,
																		userVaryDependency.userVaryAction.length() - 2);
														function.executeFunction(functionParams);
													}

												}
											}
										}
									}
								}
							}
						}

						// The summary shows the report id stored for this form, or -1 when none is
						// configured.
						int registryValue = SysRegistryUtils.getInstance().getRegistryValue("form_report_uif" + formId + "_uirid", -1);
						showSharkBlueSummary(registryValue);
						return 100;
					}

					@Override
					public Long getVisitId() {
						return (long) data.formReferenceId;
					}

					@Override
					public String getFormId() {
						return String.valueOf(formId);
					}

					@Override
					public String getCustomerId() {
						return null;
					}

					@Override
					public void refreshView() {

					}
				};

				BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - onOptionsItemSelected - fetch_last_vispera_app_report");
				if (isDataChanged()) {
					DialogFactory.getYesNoAlertDialog(
							getContext(),
							getContext().getString(R.string.launch_vispera_app_when_data_changed_dialog_text),
							130,
							(dialog, which) -> {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									VisitContainerTable.VisperaSharkBlueProductPrice.deleteAll(SFARuntime.getInstance()
											.getSfaDb(), (long) data.formReferenceId);
									VisperaLauncher.blueSharkFetch(getActivity(),
											billingSettingsSharkBlueResponseHandler2);
								}

							}
					);
				}
				else {
					VisperaLauncher.blueSharkFetch(getActivity(), billingSettingsSharkBlueResponseHandler2);
				}
				return true;

			// Shows the report configured for this form; the item is visible only when that id is
			// not -1.
			case R.id.show_summary_vispera:
					int registryValue = SysRegistryUtils.getInstance().getRegistryValue("form_report_uif" + formId + "_uirid", -1);
				showSharkBlueSummary(registryValue);
				return true;
			default:
				return false;
		}
	}


	/**
	 * Reuses the save question with closeFormAfterSave false; for a coaching draft (status 11306)
	 * this is the three-button coaching dialog.
	 */
	private void saveDraftItem()
	{
		showSaveQuestionDialog(null, false);
	}

	/**
	 * Deleting a draft needs a yes; any other button leaves it untouched.
	 */
	private void showDeleteDraftItemQuestion()
	{
		DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.delete_draft_question),
			1, (dialog, which) -> {
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					deleteDraftItem();
				}
			}).show();
	}

	/**
	 * Deletes child rows before headers: journal and position rows keyed by fsWynikId, then the
	 * UI_FS_WYNIK row, then the AUDYT_DZIEN header. It then finishes the activity and asks the
	 * customer list to refresh.
	 */
	private void deleteDraftItem()
	{
		DatabaseUtils.getInstance().deleteAllRowsFromKey("UI_FS_DZIENNIK", new String[]{"FSZ_ID_WYNIK"}, new String[]{fsWynikId + ""},
			false);
		DatabaseUtils.getInstance().deleteAllRowsFromKey("UI_FS_WYNIK_POZ", new String[]{"FSP_ID_WYNIK"}, new String[]{fsWynikId + ""},
			false);
		DatabaseUtils.getInstance().deleteFormTable(fsWynikId + "", "UI_FS_WYNIK", "FSW_ID");
		DatabaseUtils.getInstance().deleteFormTable(coachingDataRefId + "", "AUDYT_DZIEN", "ADZ_ID");
		finishParent(true);
	}
	
	/**
	 * The refresh event is published before finish so listeners see it even though this activity
	 * goes away.
	 */
	private void finishParent(boolean refreshCustomers)
	{
		if (refreshCustomers) {
			RxBus.INSTANCE.publish(BusEvent.RefreshCustomers.INSTANCE);
		}
		parentActivity.finish();
	}

	/**
	 * Collects an optional comment; OK dismisses, journals status 11303 with the comment through
	 * acceptCoaching, then closes as saved; cancel only dismisses.
	 */
	private void showAcceptCoachingDialog()
	{
		final Dialog dialog = new Dialog(parentActivity);

		dialog.setContentView(R.layout.visit_note_dialog_form);
		dialog.setTitle(getString(R.string.cofirm_coaching_dialog_title));
		dialog.findViewById(R.id.note_dialog_comment_label).setVisibility(View.VISIBLE);

		dialog.findViewById(R.id.visitNoteDialogOkButton).setOnClickListener(v -> {
			dialog.dismiss();
			String comment = ((TextView) dialog.findViewById(R.id.visitNoteDialogText)).getText().toString();
			acceptCoaching(comment);
			closeScreen(true);

		});
		dialog.findViewById(R.id.visitNoteDialogCancelButton).setOnClickListener(v -> {
			dialog.dismiss();
		});
		dialog.show();
	}

	private void acceptCoaching(String comment)
	{
		saveDeactivationJournal(fsWynikId, 11303, comment);
	}

	/**
	 * The scanner's result comes back to onActivityResult under SCAN_APP_FOR_FORM_REQUEST.
	 */
	private void startScanAppForField()
	{
		QRCodeScanner.openInFragment(this, getContext(), SCAN_APP_FOR_FORM_REQUEST);
	}

	private void startSignaturePreview()
	{
		startActivity(SignaturePreviewScreen.newInstance(parentActivity, signaturePath));
	}

	/**
	 * True only when the previous visit has both a PRODINFO_FORM record and a UI_FORM_WYNIK row
	 * for the given form; the second query runs only if the first found a row.
	 */
	private boolean checkUiDataExists(String formId)
	{
		Cursor cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
			.rawQuery("select PIF_WARTOSC from PRODINFO_FORM  where PIF_ID_REF = ? and PIF_ID_FORM = ?",
				new String[]{prevVisitId + "", formId});
		boolean res = cc.moveToFirst();
		cc.close();
		if (res)
		{
			cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
				"select UFW_ID from UI_FORM_WYNIK where UFW_ID_REF = ? and UFW_ID_FORM = ?", new String[]{prevVisitId + "", formId});
			res = cc.moveToFirst();
			cc.close();
		}
		return res;
	}

	/**
	 * For every field whose rule has on-request action copyAndHighlightDifferencesNow(), looks up
	 * the previous visit's value at the rule's form, field, column and row. With copy true the
	 * value is written in, or the field is reset when nothing was saved. With copy false fields
	 * are coloured with the registry colour (default FF8F4F) when the value differs, or when
	 * changed and nothing was saved; others get a transparent background.
	 */
	private void copyOrHighlighAudit(boolean copy)
	{
		// When no field has such a rule the existence check is skipped and the loop below finds
		// nothing to do.
		String formId = getFormIdFromHighlightFunction();
		if (formId != null)
		{
			if (!checkUiDataExists(formId))
			{
				DialogFactory.getAlertDialog(parentActivity, getString(R.string.no_ui_data_msg)).show();
				return;
			}
		}
		for (FormTab ft : formContent)
		{
			for (TabGroup tg : ft.getGroups())
			{
				for (GroupTable gt : tg.getGroupTables())
				{
					for (TableRowContainer tr : gt.getTableRows())
					{
						for (SimpleFormItem tfi : tr.getRowFields())
						{
							System.err.println("item " + tfi.getFieldNum());
							SfiDependency d = null;
							if (tfi.getDependantFieldsList() != null)
							{
								for (SfiDependency dep : tfi.getDependantFieldsList())
								{
									System.err.println("dep " + dep.dependentFieldId + " " + dep.actionOnOpen);
									// The first matching rule of a field is used; the break skips
									// the rest of that field's rules.
									if (dep.actionOnRequest.compareToIgnoreCase("copyAndHighlightDifferencesNow()") == 0)
									{
										d = dep;
										break;
									}
								}
							}
							if (d != null)
							{
								Cursor cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
									"select up.* from UI_FORM_WYNIK_POZ up JOIN UI_FORM_WYNIK on UFP_ID_WYNIK = UFW_ID and UFW_ID_FORM = ? and UFW_ID_REF = ? and UFP_ID_POLE = ? and UFP_KOLUMNA = ? and UFP_WIERSZ = ?",
									new String[]{d.dependentFormId, prevVisitId + "", d.dependentFieldId + "", d.columnId + "", d.rowId + ""});
								System.err.println(
									"dep params " + d.dependentFormId + " " + prevVisitId + " " + d.dependentFieldId + " " + d.columnId + " " + d.rowId + "");
								if (cc.moveToFirst())
								{
									if (copy)
									{
										tfi.setNewValue(FormUtils.getValue("UFP", cc));
										FormUtils.updateFormView(tfi);
									}
									else if (!FormUtils.getValue("UFP", cc).equals(tfi.getValue()))
									{
										String highlightColor = SysRegistryUtils.getInstance().getStringRegistryValue(
											"visit_form_color_different_value_background",
											"FF8F4F");
										// The registry stores the colour without '#', which
										// parseColor needs as a prefix.
										tfi.getFormView().setBackgroundColor(Color.parseColor("#" + highlightColor));
									}
									else
									{
										tfi.getFormView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
									}
								}
								else
								{
									if (copy)
									{
										tfi.resetValue();
										FormUtils.updateFormView(tfi);
									}
									else if (tfi.isValueChanged())
									{
										String highlightColor = SysRegistryUtils.getInstance().getStringRegistryValue(
											"visit_form_color_different_value_background",
											"FF8F4F");
										tfi.getFormView().setBackgroundColor(Color.parseColor("#" + highlightColor));
									}
									else
									{
										tfi.getFormView().setBackgroundColor(getResources().getColor(android.R.color.transparent));
									}
								}
								cc.close();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The break leaves only the rule loop, so later fields keep overwriting the result: the id
	 * returned is that of the last field carrying such a rule, or null when none does.
	 */
	private String getFormIdFromHighlightFunction()
	{
		String dependentFormId = null;
		for (FormTab ft : formContent)
		{
			for (TabGroup tg : ft.getGroups())
			{
				for (GroupTable gt : tg.getGroupTables())
				{
					for (TableRowContainer tr : gt.getTableRows())
					{
						for (SimpleFormItem tfi : tr.getRowFields())
						{
							if (tfi.getDependantFieldsList() != null)
							{
								for (SfiDependency dep : tfi.getDependantFieldsList())
								{
									if (dep.actionOnRequest.compareToIgnoreCase("copyAndHighlightDifferencesNow()") == 0)
									{
										dependentFormId = dep.dependentFormId;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		return dependentFormId;
	}

	/**
	 * Points data.formReferenceId at an earlier visit, rebuilds the form from it, and marks every
	 * field changed so the next save stores the copied values under the current visit. Mode 1
	 * takes the customer's and rep's latest visit before today and uses it only if that visit has
	 * this form's result; mode 2 takes the latest earlier visit that has one. Any other mode
	 * leaves the id unchanged and only shows a toast.
	 */
	private void copyAllFormValues()
	{
		String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
		// Dates are compared as yyyy-MM-dd strings, which sort like the dates, so visits from
		// today are excluded.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = sdf.format(new Date());
		final int curVisitId = data.formReferenceId;
		int dataSource = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uif" + data.formId, -1);
		if (dataSource == -1)
		{
			dataSource = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
		}
		if (dataSource == 1)
		{

			// find first visit before current date where current form was
			Cursor cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
				"select WIZ_ID from WIZYTA WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? order by WIZ_DZIEN desc limit 1",
				new String[]{data.customerId + "", repId, date});
			if (cc.moveToFirst())
			{
				Cursor cc2 = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
					"select UFW_ID from UI_FORM_WYNIK WHERE UFW_ID_REF = ? and UFW_ID_FORM = ? ",
					new String[]{cc.getString(0), data.formId + ""});
				// The second query only tests existence; the first cursor still holds the visit
				// row, whose id is copied.
				if (cc2.getCount() > 0)
				{
					data.formReferenceId = cc.getInt(0);
				}
				cc2.close();
			}
			cc.close();
		}
		else if (dataSource == 2)
		{
			// find first visit before current date where current form was
			Cursor cc = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
				"select WIZ_ID from UI_FORM_WYNIK JOIN WIZYTA on UFW_ID_REF = WIZ_ID WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? and UFW_ID_FORM = ? order by WIZ_DZIEN desc limit 1",
				new String[]{data.customerId + "", repId, date, data.formId + ""});
			if (cc.moveToFirst())
			{
				data.formReferenceId = cc.getInt(0);
			}
			cc.close();
		}
		final int curFormValuesId = data.currentFormValuesId;
		// An unchanged reference id means no earlier visit qualified.
		if (curVisitId != data.formReferenceId)
		{
			// Tabs are cleared before the rebuild because the rebuilt formContent is re-added
			// through setupTab.
			tabHost.clearAllTabs();

			new BuildNewFormTask(parentActivity)
			{
				// This override replaces the base onPostExecute, so it does not dismiss progress
				// or finish the activity; a build error only shows a toast.
				@Override
				protected void onPostExecute(Void result)
				{
					if (error)
					{
						Toast.makeText(act, R.string.copy_previous_form_data_error, Toast.LENGTH_SHORT).show();
					}
					else
					{
						for (int i = 0; i < formContent.size(); i++)
						{
							Bpower2Logs.Companion.i(TAG,"setup tab:" + formContent.get(i).getName());
							setupTab(formContent.get(i).getTabId() + "", formContent.get(i).getName());
						}
						for (FormTab ft : formContent)
						{
							for (TabGroup tg : ft.getGroups())
							{
								for (GroupTable gt : tg.getGroupTables())
								{
									for (TableRowContainer tr : gt.getTableRows())
									{
										for (SimpleFormItem tfi : tr.getRowFields())
										{
											// Resetting the original value and marking the field
											// changed makes prepareUiFormData include every field
											// in the next save.
											tfi.resetOriginalValue();
											tfi.setIsValueChanged(true);
										}
									}
								}
							}
						}
					}
					// The current visit and value ids are restored whether the rebuild succeeded
					// or not, so the copied values are saved under the current visit.
					data.formReferenceId = curVisitId;
					data.currentFormValuesId = curFormValuesId;
				}
			}.execute();
		}
		else
		{
			Toast.makeText(parentActivity, R.string.no_previous_form_data, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Any earlier dialog is dismissed first so only one progress dialog is tracked in
     * progressDialog.
     */
    @Override
    public void showProgress() {
        dismissProgress();

        progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
    }

    @Override
    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Hides a grid's arrow when all its columns fit the new width. Example: 4 columns are stored
     * as 5; with a 360 unit they need 1800, so the arrow hides on a display 1920 wide and shows on
     * one 1080 wide.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Bpower2Logs.Companion.i(TAG, "onConfigurationChanged");

        Display display = parentActivity.getWindowManager().getDefaultDisplay();

        for (int i=0;i<columnsIndicatorSet.size();i++) {
            if ((columnsIndicatorSet.get(i).numberOfColumns * tableColumnWidth) <= display.getWidth())
                columnsIndicatorSet.get(i).getIndicator().setVisibility(View.INVISIBLE);
            else
                columnsIndicatorSet.get(i).getIndicator().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes without a completion listener.
     */
    public void closeForm() {
        closeForm(null);
    }

    /**
     * Runs the before-close rules first; if one fails it has shown its own dialog, so only the
     * trace and listener are finished. Otherwise the focused field is told it lost focus so its
     * last input reaches its value, and the save question or a direct close follows.
     */
    public void closeForm(OnFinishCloseFormListener listener) {
        Map traceProperties = new HashMap<>();
        traceProperties.put("PMT_NUM1", formId);
        closeTrace = SfaPerformanceMonitor.getInstance().getTrace(Traces.VISIT_FORM_CLOSE_UIF, traceProperties, true);
        closeTrace.start();

        if (executeBeforeCloseDependencyAction()) {
            // try to notify field with focus that it lost focus - it will update values
            try {
                // Errors while resolving or notifying the focused field are ignored; the close
                // continues with the values already stored.
                SimpleFormItem focusedField = getFocusedField();
                if( focusedField != null ){
                    focusedField.doOnFocusLostAction();
                }
            }
            catch (Exception e) {
            }

            int anamnezaFormId;    // id uslugi - identyfikatora formularza anamnezy

            // Two registry keys are tried in turn; the first non-zero id is used, and a failed
            // lookup counts as 0.
            try {
                anamnezaFormId = SysRegistryUtils.getInstance().getRegistryValue("visit_block_work_emergency_uif_id", 0);
            } catch (Exception e) {
                anamnezaFormId = 0;
            }

            if (anamnezaFormId == 0) {
                try {
                    anamnezaFormId = SysRegistryUtils.getInstance().getRegistryValue("visit_block_work_emergency_uin_id", 0);
                } catch (Exception e) {
                    anamnezaFormId = 0;
                }
            }

            BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - closeForm");

            // Order: the emergency form always gets the save question with closeFormAfterSave
            // true; otherwise edits, then fields still holding default values, lead to the
            // question; with none of these, or in read-only mode, the screen closes unsaved, which
            // deletes the temporary data.
            if (data.formId == anamnezaFormId && !noEditAllowed) {
                showSaveQuestionDialog(listener, true);
            } else if (!noEditAllowed && isDataChanged(false, false) == DATA_CHANGED_TRUE){
                showSaveQuestionDialog(listener, false);
            } else if (!noEditAllowed && checkIsDefaultValueSet()){
                showSaveQuestionDialog(listener, false, getString(R.string.save_form_with_default_values));
            } else{
                closeScreen(false);
                markActionAsFinish(listener);
            }
        } else {
            closeTrace.finish(false);
            markActionAsFinish(listener);
        }
    }

    /**
     * A null listener is allowed; every close path calls this once so the caller is told the close
     * action ended.
     */
    private void markActionAsFinish(OnFinishCloseFormListener listener){
        if (listener == null){
            return;
        }

        listener.finish();
    }

    /**
     * A close trace still open, for example when the form stayed open after a failed check, is
     * finished before destruction.
     */
    @Override
    public void onDestroy() {
        Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "Destroying " + this.getClass().getSimpleName() + ", closeTrace: " + (closeTrace != null));

        if (closeTrace != null) {
            Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "Finishing trace " + closeTrace.getName());
            closeTrace.finish(false);
        }

        super.onDestroy();
    }

    /**
     * True if any field was filled from its default value; the walk does not stop early.
     */
    private boolean checkIsDefaultValueSet(){
        boolean isDefaultValueSet = false;
        for (FormTab currentTab : formContent) {
            for (TabGroup currentGroup : currentTab.getGroups()){
                for (GroupTable currentGroupTable : currentGroup.getGroupTables()){
                    for (TableRowContainer currentTableRow : currentGroupTable.getTableRows()){
                        for (SimpleFormItem rowField : currentTableRow.getRowFields()){
                            if (rowField.isDefaultValueSet()){
                                isDefaultValueSet = true;
                            }
                        }
                    }
                }
            }
        }
        return isDefaultValueSet;
    }

    /**
     * Saved: the screen closes with RESULT_OK only if every after-save action succeeded; a failed
     * report keeps the form open. Not saved: RESULT_CANCELED, the temporary id-0 rows and any
     * dependent form saved through SAVE_DEPENDANT_FORM are deleted.
     */
    @Override
    public void closeScreen(boolean saved) {
        if (saved) {
            if (executeActionsAfterDataSaved()) {
                closeScreenWithSuccess(uiId);
            }
        } else {
            parentActivity.setResult(Activity.RESULT_CANCELED);
            deleteTempFormData();
            deleteDependantFormData(dependentFormDataId);
            finishScreen(false);
        }
    }

    /**
     * Editable forms go through the exit dialogs, whose completion listener finishes the activity;
     * read-only forms finish directly when closeFormAfterSave is set.
     */
    private void finishScreen(boolean saved) {
        if (!noEditAllowed) {
            showSfaMessagesOnExit(saved);
        } else {
            if (closeFormAfterSave) {
                finishParent(saved);
            }

        }
    }

    /**
     * For FS forms, moves the rows saved under placeholder id 0 to their real FSW_ID, then adds
     * the pdf path and result id to the activity's intent and sets RESULT_OK. A failed move shows
     * a toast and leaves the screen open.
     */
    private void closeScreenWithSuccess(int newDataId, String pdfReport, int savedPdfBlobId) {
        Intent intent = parentActivity.getIntent();
        if (mode == MODE_FS_FORM){

            // An existing UI_FS_WYNIK row for this reference and form is reused; 0 means a fresh
            // id from range 165 is taken and the saved pdf blob is pointed at it.
            int specialFormDataId = getSpecialFormDataId();
            boolean isPointingToExistingRecord = (specialFormDataId != 0);
            if (!isPointingToExistingRecord) {
                // new special form result
                specialFormDataId = DatabaseUtils.getInstance().increaseRange("165", "UI_FS_WYNIK");
                updatePdfReference(specialFormDataId, savedPdfBlobId);
            }

            boolean isSpecialFormSaved = updateSpecialFormDataReference(specialFormDataId, isPointingToExistingRecord);
            deleteTempFormData();

            uiId = specialFormDataId;

            // The temporary rows are already deleted here, so a failure leaves nothing under id 0.
            if (!isSpecialFormSaved){
                Toast.makeText(parentActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
                return;
            }

            if (pdfReport != null) {
                intent.putExtra("sfa_form_list_fragment_show_visit_report_pdf", pdfReport);
            }
        }

        if (newDataId != 0) {
            intent.putExtra("sfa_new_form_result_data_id", newDataId);
        }

        // Extras collected by on-close rules, such as the customer field update, reach the caller
        // this way.
        for (Map.Entry<String, Parcelable> entry : resultArgs.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        parentActivity.setResult(Activity.RESULT_OK, intent);
        finishScreen(true);
    }

    /**
     * Either id being 0 means there is nothing to link.
     */
    private void updatePdfReference(int newDataId, int savedPdfBlobId) {
        if (newDataId == 0 || savedPdfBlobId == 0) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("DTB_ID_OBIEKT1", newDataId);
        DatabaseUtils.getInstance().updateRow("DANE_TRANS_BLOB", values,"DTB_ID", savedPdfBlobId);
    }

    private void closeScreenWithSuccess(int newDataId) {
        closeScreenWithSuccess(newDataId, null, 0);
    }

    /**
     * Works on rows saved under id 0. A new record has its header and positions moved to the new
     * id; an existing one gets a new timestamp, loses its old positions, and receives the id-0
     * positions. A journal row with FSZ_ID_WYNIK 0 is re-pointed and the signature linked. One
     * transaction covers it all and is committed only when the position and signature steps
     * succeed; otherwise endTransaction rolls everything back.
     */
    private boolean updateSpecialFormDataReference(int specialFormDataId, boolean isPointingToExistingRecord){
        SQLiteDatabase writableDatabase = SFARuntime.getInstance().getSfaDb().getWritableDatabase();
        writableDatabase.beginTransaction(); // transaction for user interface form

        boolean uiFsWynikSuccess = true;
        ContentValues values = new ContentValues();
        if (!isPointingToExistingRecord){
            values.put("FSW_ID", specialFormDataId);
            uiFsWynikSuccess = DatabaseUtils.getInstance().updateLocallyInsertForSync("UI_FS_WYNIK", values, "FSW_ID", "0", false);
        } else {
            values.put("FSW_DATA_CZAS", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            uiFsWynikSuccess = DatabaseUtils.getInstance().updateRow("UI_FS_WYNIK", values,"FSW_ID", specialFormDataId);
        }

        boolean uiFsWynikPozSuccess;
        if (uiFsWynikSuccess) {
            if (isPointingToExistingRecord){
                DatabaseUtils.getInstance().deleteAllRowsFromKey("UI_FS_WYNIK_POZ", new String[]{"FSP_ID_WYNIK"}, new String[]{specialFormDataId + ""}, true);
            }
            values.clear();
            values.put("FSP_ID_WYNIK", specialFormDataId);
            uiFsWynikPozSuccess = DatabaseUtils.getInstance().updateLocallyInsertForSync("UI_FS_WYNIK_POZ", values, "FSP_ID_WYNIK", "0", false);
        }
        else {
            uiFsWynikPozSuccess = false;
        }

        if (uiFsWynikPozSuccess) {
            int referencingEmergencyUifDziennikId = 0;
            values.clear();
            // Only the first journal row waiting with FSZ_ID_WYNIK 0 is re-pointed; its update
            // result does not affect success.
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query(
                    "UI_FS_DZIENNIK",
                    new String[]{"FSZ_ID"},
                    "FSZ_ID_WYNIK=?",
                    new String[]{"0"},
                    null,
                    null,
                    null
            );
            if (cursor.moveToFirst()) {
                referencingEmergencyUifDziennikId = cursor.getInt(0);
                values.put("FSZ_ID_WYNIK", specialFormDataId);
                DatabaseUtils.getInstance().updateRow("UI_FS_DZIENNIK", values, "FSZ_ID", referencingEmergencyUifDziennikId);
            }
            cursor.close();
        }

        // For an existing record the signature blob is rewritten and its file moved; for a new one
        // the blob saved with placeholder references is linked to the new id.
        if (uiFsWynikPozSuccess && signaturePath != null){
            if (isPointingToExistingRecord){
                uiFsWynikPozSuccess = updateSignatureReference(specialFormDataId);
            }
            else {
                int signatureBlobId = FormSignatureSaveTask.getSignatureId(0, 0, FormSignatureSaveTask.FS_FORM_ENUM);
                values.clear();
                values.put("DTB_ID_OBIEKT1", specialFormDataId);
                uiFsWynikPozSuccess = DatabaseUtils.getInstance().updateRow("DANE_TRANS_BLOB", values, "DTB_ID", signatureBlobId);
            }
        }

        // Without setTransactionSuccessful, endTransaction rolls back every change since
        // beginTransaction.
        if (uiFsWynikPozSuccess){
            writableDatabase.setTransactionSuccessful();
        }

        writableDatabase.endTransaction();
        return uiFsWynikPozSuccess;
    }

    /**
     * Re-creates the signature blob row under the same id, with today's directory in its file name
     * and the FS result as owner, then moves the signature file there. Returns false when no
     * signature blob exists or either step fails.
     */
    private boolean updateSignatureReference(int specialFormDataId){
        boolean success = false;
        int signatureBlobId = FormSignatureSaveTask.getSignatureId(specialFormDataId, 0, FormSignatureSaveTask.FS_FORM_ENUM);
        if (signatureBlobId != 0) {
            DatabaseUtils.getInstance().localDelete("DANE_TRANS_BLOB", new String[]{"DTB_ID"}, new String[]{signatureBlobId + ""});
            ContentValues values = new ContentValues();
            values.put("DTB_ID", signatureBlobId);
            values.put("DTB_PLIK_NAZWA", getCurrentDayDirectory() + signatureBlobId);
            values.put("DTB_NAZWA", signatureBlobId + ".jpg");
            values.put("DTB_ID_OBIEKT1", specialFormDataId);

            success = DatabaseUtils.getInstance().updateLocallyInsertForSync("DANE_TRANS_BLOB", values, "DTB_ID", "0", true);
            if (success) {
                success = transferSfaDataFile(signaturePath, signatureBlobId + "");
            }
        }
        return success;
    }

    /**
     * Today's directory name: the full year, two-digit month and day, then a slash;
     * SimpleDateFormat prints the whole year for any count of 'y' except two.
     */
    private String getCurrentDayDirectory () {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyMMdd");

        return dateFormat.format(new Date()) + "/";
    }

    /**
     * Moves the file into external storage under SFA/pdata/<today>/ with the given name, replacing
     * an existing file. renameTo moves rather than copies, so the source path is gone afterwards.
     * Returns false when the source is missing, the directory cannot be created or the move fails.
     */
    private boolean transferSfaDataFile(String sourcePath, String destFileName) {
        File srcFile = new File(sourcePath);

        boolean transferSuccess = false;
        if (srcFile.exists()) {
            String storagePath = Environment.getExternalStorageDirectory() + "/SFA/pdata/" + getCurrentDayDirectory();
            File tmpDir = new File(storagePath);
            if (!tmpDir.isDirectory()) {  //utworzenie odpowiednich katalogow do skopiowania
                if ( tmpDir.mkdirs() == false) {
                    Bpower2Logs.Companion.i(TAG, "transferSfaDataFile directory creation error");
                    return transferSuccess;
                }
            }
            File dstFile = new File(storagePath + destFileName);
            if (dstFile.exists()) {
                dstFile.delete();
            }
            transferSuccess = srcFile.renameTo(dstFile);
        }
        else {
            Bpower2Logs.Companion.i(TAG, "transferSfaDataFile current file not found " + srcFile.getPath());
        }

        return transferSuccess;
    }

    /**
     * Deletes the journal, blobs, positions and header of an FS result; with id 0 this clears the
     * placeholder rows of an unsaved result.
     */
    private void deleteDependantFormData(int formDataId) {
        DatabaseUtils.getInstance().deleteAllRowsFromKey("UI_FS_DZIENNIK",
                new String[]{"FSZ_ID_WYNIK"},
                new String[]{formDataId + ""},
                false
        );
        DatabaseUtils.getInstance().deleteFormTable(formDataId + "", "DANE_TRANS_BLOB", "DTB_ID_OBIEKT1");
        DatabaseUtils.getInstance().deleteAllRowsFromKey("UI_FS_WYNIK_POZ",
                new String[]{"FSP_ID_WYNIK"},
                new String[]{formDataId + ""},
                false
        );
        DatabaseUtils.getInstance().deleteFormTable(formDataId + "", "UI_FS_WYNIK", "FSW_ID");
    }

    /**
     * Rules: a field without a view, hidden or not editable passes, unless it is a visible scan
     * field still empty. A non-empty value passes, except a binary or image field without a file,
     * and a dictionary value "0" when more than one entry exists. Binary and image fields are
     * judged by their file path even when the value is empty.
     */
    private boolean isMandatoryFieldCorrect( SimpleFormItem field ){

        Bpower2Logs.Companion.i(TAG, "isMandatoryFieldCorrect: " + field.getFieldName() + " :: " + field.getValue() + " :: "+ field.getCurrentPhoto() + " :: " + field.getType());

        View uiField = field.buildView( parentActivity );
        if( uiField == null || uiField.getVisibility() != View.VISIBLE || !field.isEditable() ){
            if( isQrCodeField( uiField, field )) {
                return false;
            }
            else {
                return true;
            }
        }
        else if( !field.getValue().equals("") || field.getType() == SimpleFormItem.TYPE_BINARY || field.getType() == SimpleFormItem.TYPE_IMAGE) {
            if (field.getCurrentFilePath().length() == 0 && (field.getType() == SimpleFormItem.TYPE_BINARY || field.getType() == SimpleFormItem.TYPE_IMAGE)) {
                return false;
            }
            if ( field.getValue().equals("0") && field.getSloValues() != null && field.getSloValues().size() > 1){
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * A visible, non-editable field with a scan button and no value counts as unfilled.
     */
    private boolean isQrCodeField( View uiField, SimpleFormItem field ){
        return uiField != null && uiField.getVisibility() == View.VISIBLE && !field.isEditable() && field.isShowScanBtn() && field.getValue().equals("");
    }

    /**
     * True only for DATA_CHANGED_TRUE; a missing mandatory field or an error counts as unchanged
     * here.
     */
    public boolean isDataChanged() {
        return isDataChanged(false, false) == DATA_CHANGED_TRUE;
    }

    /**
     * Swallows PhotoSavingException and then returns -1. The first argument becomes the verifier's
     * prepareData flag and the second its checkMandatoryFields flag; photos are never saved
     * through this path.
     */
    private int isDataChanged(boolean skipMandatoryCheck, boolean skipPresetValues) {
        int result = -1;
        try{
            result = isDataChanged(skipMandatoryCheck, false, skipPresetValues);
        } catch (PhotoSavingException e){
            //nie ma potrzeby obslugi
        }

        return result;
    }

    /**
     * Blocks the calling thread with get() until the background check ends. If any field failed
     * data preparation, the verifier has set photoSavingException and the exception carries the
     * verifier's result.
     */
    private int isDataChanged(boolean skipMandatoryCheck, boolean skipMandatoryMessage, boolean skipPresetValues) throws PhotoSavingException{
        int result = -1;
        DataChangedVerifier dataChangedVerifier = new DataChangedVerifier(skipMandatoryCheck, skipMandatoryMessage, skipPresetValues);
        try {
            result = dataChangedVerifier.execute().get();
            if (photoSavingException){
                throw new PhotoSavingException(result);
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            Bpower2Logs.Companion.e(TAG, e.getMessage());
        }
        return result;
    }


    /**
     * Parses the five-level form XML into nested maps keyed by each element's id attribute: tab,
     * group, table, row, then field. Only the first text child of a field is kept, so an empty
     * field gets no entry. Example: UIZakladka 1 / UIGrupa 2 / UITabela 3 / Item 1 / UIPole 10
     * with text abc yields map["1"]["2"]["3"]["1"]["10"] = "abc". Any error stops parsing and
     * returns what was read so far.
     */
    private static Hashtable<String, Hashtable> readInputData(String xmlInputData) {
        Bpower2Logs.Companion.i(TAG, "readInputData:" + xmlInputData);

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // reject DOCTYPE declarations so that no external entities are resolved
        try {
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception e) {
        }
        // Parsers that do not know the feature above throw; that failure is ignored and
        // entity-reference expansion is still turned off here.
        documentBuilderFactory.setExpandEntityReferences(false);
        Hashtable<String, Hashtable> inputData = new Hashtable<String, Hashtable>();
        try {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(xmlInputData.getBytes()));
            Element rootElement = doc.getDocumentElement();
            NodeList rootElementNodes = rootElement.getChildNodes();
            // Whitespace text nodes between elements are skipped by the ELEMENT_NODE checks at
            // every level.
            for (int i = 0; i < rootElementNodes.getLength(); i++) {
                Node item = rootElementNodes.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    //tabs
                    Hashtable<String, Hashtable> tabs = new Hashtable<String, Hashtable>();
                    inputData.put(item.getAttributes().getNamedItem("id").getNodeValue(), tabs);
                    NodeList itemNodes = item.getChildNodes();
                    for (int j = 0; j < itemNodes.getLength(); j++) {
                        Node subitem = itemNodes.item(j);
                        if (subitem.getNodeType() == Node.ELEMENT_NODE) {
                            //group
                            Hashtable<String, Hashtable> groups = new Hashtable<String, Hashtable>();
                            tabs.put(subitem.getAttributes().getNamedItem("id").getNodeValue(), groups);
                            NodeList sublevels = subitem.getChildNodes();
                            for (int k = 0; k < sublevels.getLength(); k++) {
                                Node subsubitem = sublevels.item(k);
                                if (subsubitem.getNodeType() == Node.ELEMENT_NODE) {
                                    //table
                                    Hashtable<String, Hashtable> tables = new Hashtable<String, Hashtable>();
                                    groups.put(subsubitem.getAttributes().getNamedItem("id").getNodeValue(), tables);
                                    NodeList sublevels2 = subsubitem.getChildNodes();
                                    for (int k2 = 0; k2 < sublevels2.getLength(); k2++) {
                                        Node subsubitem2 = sublevels2.item(k2);
                                        if (subsubitem2.getNodeType() == Node.ELEMENT_NODE) {
                                            //row
                                            Hashtable<String, String> rows = new Hashtable<String, String>();
                                            // Row maps hold strings, while the upper levels hold
                                            // further Hashtables.
                                            tables.put(subsubitem2.getAttributes().getNamedItem("id").getNodeValue(), rows);
                                            NodeList sublevels3 = subsubitem2.getChildNodes();
                                            for (int k3 = 0; k3 < sublevels3.getLength(); k3++) {
                                                Node subsubitem3 = sublevels3.item(k3);
                                                if (subsubitem3.getNodeType() == Node.ELEMENT_NODE) {
                                                    //field
                                                    NodeList sublevels4 = subsubitem3.getChildNodes();
                                                    for (int k4 = 0; k4 < sublevels4.getLength(); k4++) {
                                                        Node subsubitem4 = sublevels4.item(k4);
                                                        // The break keeps only the first text child of the
                                                        // field.
                                                        if (subsubitem4.getNodeType() == Node.TEXT_NODE) {
                                                            //value
                                                            rows.put(subsubitem3.getAttributes().getNamedItem("id").getNodeValue(), subsubitem4.getNodeValue());
                                                            Bpower2Logs.Companion.i(TAG, "set value:"+subsubitem3.getAttributes().getNamedItem("id").getNodeValue()+" -- "+subsubitem4.getNodeValue());
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Bpower2Logs.Companion.i(TAG, "readInputData error:" + e.getMessage());
        }
        return inputData;
    }


    /**
     * Loads one field's value: from uiData when saved rows were read, otherwise from the nested
     * formsData. The default value is used only for a new form, meaning no value record id and no
     * uiData. The previous visit's value is stored alongside.
     */
    private void setFieldValue(SimpleFormItem field, String currentTab, String currentTableUinId,
                               String currentTableId, String currentRowUinId, int currentFieldId) {
        String value = field.getValue();

        Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), new StringBuilder().append("check value for tab:")
                .append(currentTab)
                .append(" group:")
                .append(currentTableUinId)
                .append(" table:")
                .append(currentTableId)
                .append(" row:")
                .append(currentRowUinId)
                .append(" field:")
                .append(field.getFieldNum())
                .append(" defaultValue ")
                .append(field.getDefaultValue())
                .append(" uiData==null ")
                .append((uiData == null))
                .toString());

        String originalValue = field.getDefaultValue();
        try{
            if (uiData != null){
                // uiData is keyed table id, row id, then field or column id; an id of 0 takes the
                // first entry of the row, whichever the Hashtable yields first.
                Hashtable currentRowData = (Hashtable) ((uiData.get(currentTableId)).get(currentRowUinId));
                if (currentFieldId == 0){
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) currentRowData.entrySet().iterator().next();
                    value = entry.getValue();
                } else {
                    value = (String) currentRowData.get(String.valueOf(currentFieldId));
                }
            } else {
                // Any missing level throws NullPointerException, which the catch below turns into
                // the default-value rule.
                value = (String)(((Hashtable)(((Hashtable)(((Hashtable)(formsData.get(currentTab)).get(currentTableUinId))).get(currentTableId))).get(currentRowUinId))).get(String.valueOf(currentFieldId));
            }

            // A missing value on a new form falls back to the default and marks it, which later
            // makes the save include the field; in any other case the field becomes empty.
            if (value == null) {
                if (data.currentFormValuesId == 0 && uiData == null && originalValue != null && originalValue.length() > 0){
                    value = originalValue;
                    field.setIsDefaultValueSet(true);
                } else {
                    value = "";
                }
            }
        }catch(Exception e){
            if (data.currentFormValuesId == 0 && uiData == null && originalValue != null && originalValue.length() > 0){
                value = originalValue;
                field.setIsDefaultValueSet(true);
            }
        }
        // On an exception without a default, the value remains what the field already held.
        field.setValue(value);

        // Previous visit data is keyed by field number even for grid cells; a missing entry is
        // ignored.
        try{
            value = (String)(((Hashtable)(((Hashtable)(((Hashtable)(previousVisitData.get(currentTab)).get(currentTableUinId))).get(currentTableId))).get(currentRowUinId))).get(String.valueOf(field.getFieldNum()));
            field.setPrevVisitValue(value);
        }catch(Exception e){}
    }

    /**
     * True when currentCheckVal is already true or the field reports a change, letting a loop
     * carry the flag across fields.
     */
    private boolean checkIfDataChanged(SimpleFormItem field, boolean currentCheckVal){
        boolean result = false;
        if (currentCheckVal){
            result = true;
        } else if (field.isValueChanged()){
            result = true;
        }
        return result;
    }

    // moves the focus to the parent layout of the mandatory field that was not filled in
    private void setFocusOnMandatoryField() {
        // Non-focusable views cannot take focus themselves, so their parent, cast to LinearLayout,
        // is focused instead.
        if (notEditedMandatoryField != null) {
            View mandatoryTextView = notEditedMandatoryField.buildView(parentActivity);
            if (mandatoryTextView != null) {
                if (mandatoryTextView.getVisibility() == View.VISIBLE && !mandatoryTextView.isFocusable()) {
                    ((LinearLayout) mandatoryTextView.getParent()).requestFocus();
                }
            }
        }
    }

    /**
     * The emergency wording is used without naming a field; otherwise the label of the first
     * unfilled mandatory field, stripped of " (*)", replaces [FIELD]. With no such field recorded
     * nothing is shown.
     */
    private void showInfoMandatoryDialog(boolean isEmergancy) {

        String messageToShow = null;
        if (isEmergancy) {
            messageToShow = getString(R.string.message_emergency_form_filled_incorrectly);
        } else {
            if (notEditedMandatoryField == null) {
                return;
            }

            String message;
            String mandatoryField = notEditedMandatoryField.getLabel().replace(" (*)", "");
            Timber.d("Mandatory: %s", mandatoryField);
            message = getString(R.string.message_mandatory_field_empty).replace("[FIELD]", mandatoryField);
            messageToShow = message;
        }

        final Map<String, Integer> attributes = new HashMap<>();
        attributes.put("PMT_NUM1", formId);
        PerformanceTrace trace = SfaPerformanceMonitor.getInstance().getTrace(
                Traces.QUESTION_DIALOG, attributes, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(messageToShow).setCancelable(false).setPositiveButton(getString(R.string.button_ok_label), (di, i) -> {
            trace.finish(false);
            di.cancel();
                });
        AlertDialog alert = builder.create();
        alert.show();
        trace.start();

    }

    /**
     * Uses the standard data-changed message.
     */
    private void showSaveQuestionDialog(OnFinishCloseFormListener listener, final boolean closeFormAfterSave) {
        showSaveQuestionDialog(listener, closeFormAfterSave, getString(R.string.message_data_changed));
    }

    private void showSaveQuestionDialog(OnFinishCloseFormListener listener,
                                        final boolean closeFormAfterSave, String message) {
        showSaveQuestionDialog(listener, closeFormAfterSave, message, null);
    }

    /**
     * Shows the dialog with question for saving new form's data before
     * closing it.
     *
     * @param afterSave          action after form save
     */
    private void showSaveQuestionDialog(OnFinishCloseFormListener listener,
                                        final boolean closeFormAfterSave, String message,
                                        final ActionAfterFormSave afterSave) {
        // Coaching drafts (status 11306) get three choices: 0 saves with the mandatory check, 1
        // saves as a draft without it, 2 closes unsaved. The listener is finished right after the
        // dialog appears, not when a choice is made.
        final Map<String, Integer> attributes = new HashMap<>();
        attributes.put("PMT_NUM1", formId);
        final PerformanceTrace trace = SfaPerformanceMonitor.getInstance()
                .getTrace(Traces.QUESTION_DIALOG, attributes, true);
        if (mode == MODE_COACHING_FORM && coachingStatus == 11306) {
            TrippleButtonDlg dlg = new TrippleButtonDlg(parentActivity, new String[]{
                    getString(R.string.coaching_btn_label),
                    getString(R.string.draft_btn_label),
                    getString(R.string.no_btn_label)
            }, parentActivity.getString(R.string.coaching_save_dialog_title), which -> {
                if (which == 0) {
                    trace.finish(false);
                    saveFormConfirmed(closeFormAfterSave, true, afterSave);
                } else if (which == 1) {
                    trace.finish(false);
                    saveFormConfirmed(closeFormAfterSave, false, afterSave);
                } else if (which == 2) {
                    trace.finish(false);
                    closeScreen(false);
                }
            });
            dlg.show();
            trace.start();
            markActionAsFinish(listener);
        } else {
            showStandardSaveQuestion(listener, closeFormAfterSave, message, afterSave);
        }
    }

    /**
     * Yes saves with the mandatory check. No cancels: in coaching mode with an after-save action
     * it calls onCancel, which reverts the fields; otherwise the screen closes unsaved.
     */
    private void showStandardSaveQuestion(OnFinishCloseFormListener listener,
                                          final boolean closeFormAfterSave, String message,
                                          final ActionAfterFormSave afterSave) {
        final Map<String, Integer> attributes = new HashMap<>();
        attributes.put("PMT_NUM1", formId);
        final PerformanceTrace trace = SfaPerformanceMonitor.getInstance().getTrace(
                Traces.QUESTION_DIALOG, attributes, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(message).setCancelable(false).setPositiveButton(this.getString(R.string.button_yes_label), (di, i) -> {
            trace.finish(false);
            di.cancel();
            saveFormConfirmed(listener, closeFormAfterSave, true, afterSave);
                }).setNegativeButton(this.getString(R.string.button_no_label), (di, i) -> {
            trace.finish(false);
            di.cancel();
            markActionAsFinish(listener);
            if (mode == MODE_COACHING_FORM && afterSave != null) {
                afterSave.onCancel();
            } else {
                closeScreen(false);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        trace.start();
    }

    /**
     * Entry point for outside callers: stores the close flag and saves with the mandatory check
     * and no after-save action.
     */
    public boolean saveFormConfirmed(boolean closeFormAfterSave) {
        this.closeFormAfterSave = closeFormAfterSave;
        return saveFormConfirmed(false, true, null);
    }


    private boolean saveFormConfirmed(final boolean closeFormAfterSave, boolean checkMandatory, final ActionAfterFormSave afterSave) {
        return saveFormConfirmed(null, closeFormAfterSave, checkMandatory, afterSave);
    }

    /**
     * Saves new form, if all required fields are edited
     *
     * @param afterSave          action after form save
     * @param checkMandatory     if checking of mandatory fields is to be done
     */
    private boolean saveFormConfirmed(OnFinishCloseFormListener onFinishCloseFormListener,
                                      final boolean closeFormAfterSave, boolean checkMandatory,
                                      final ActionAfterFormSave afterSave) {
        // zadanie zostało już przekazane jako async task
        if (newFormDataTask != null) {
            // A save task is already running, so this request is refused and only the listener is
            // finished.
            markActionAsFinish(onFinishCloseFormListener);
            return false;
        }
        BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - saveFormConfirmed");
        // The closeFormAfterSave argument only selects the emergency wording of the mandatory
        // dialog here.
        if (checkMandatory && isDataChanged(false, true) == MANDATORY_FIELDS_NOT_EDITED) {
            setFocusOnMandatoryField();
            showInfoMandatoryDialog(closeFormAfterSave);
            markActionAsFinish(onFinishCloseFormListener);
            return false;
        }

        // A pending substitute-client choice stops the save; onActivityResult resumes it once a
        // customer is chosen.
        if (checkSubstituteClient()){
            markActionAsFinish(onFinishCloseFormListener);
            return false;
        }

        // Submitting a coaching draft with the mandatory check moves it to status 11301: an
        // existing result gets a journal row now, a new one keeps the status so saveCoachingForm
        // journals it after inserting.
        if (mode == MODE_COACHING_FORM && coachingStatus == 11306 && checkMandatory) {

            if (fsWynikId != 0) {
                saveDeactivationJournal(fsWynikId, 11301);
            } else
                coachingStatus = 11301;
        }

        boolean saved = executeDependencyAndSaveForm(afterSave);
        markActionAsFinish(onFinishCloseFormListener);
        return saved;
    }

    /**
     * Prepares every field's data with photo saving on and no mandatory check. Error code 101
     * shows the binary-file alert; any other failure shows the photo dialog. A -2 result without
     * exception, the exhausted id range, also shows the photo dialog, with number 100.
     */
    private boolean savePhotos(ActionAfterFormSave afterSave) {
        boolean phoneSavedSuccessfully = false;
        int result;
        int errorCode = 100;
        try {
            BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - savePhotos");
            result = isDataChanged(true, true, false);
        } catch(PhotoSavingException pe){
            errorCode = pe.getErrorCode();
            result = PREPARING_DATA_FOR_SAVING_ERROR;
        }
        // errorCode stays 100 unless a PhotoSavingException supplied one.
        if(errorCode==101){
            showFailedSaveBinaryFileAlertDialog();
        } else {
            if (result == PREPARING_DATA_FOR_SAVING_ERROR) {
                Timber.tag(TAG).e("PREPARING_DATA_FOR_SAVING_ERROR error code: " + errorCode);
                showPhotoSavingFailedDialog(errorCode, afterSave);
            } else {
                phoneSavedSuccessfully = true;
            }
        }
        return phoneSavedSuccessfully;
    }

    /**
     * Information only; the save has already stopped.
     */
    private void showFailedSaveBinaryFileAlertDialog() {
        new AlertDialog.Builder(parentActivity)
                .setMessage(getString(R.string.failed_save_binary_file_alert_dialog_text))
                .setPositiveButton(getString(R.string.button_ok_label),(dialog, id) -> dialog.cancel()
                ).show();
    }

    /**
     * The dialog's button starts the signature screen with request 200; onActivityResult then
     * continues the save with the returned path. The trace starts after the dialog is shown and
     * ends when it is answered.
     */
    private void startSignatureScreen() {
        Timber.tag("DEBUG_TAG").d("Starting trace: %s Form id %s", Traces.SIGNATURE_SCREEN, formId);

        final Map<String, Integer> attributes = new HashMap<>();
        attributes.put("PMT_NUM1", formId);
        final PerformanceTrace trace = SfaPerformanceMonitor.getInstance().getTrace(
                "SIGNATURE_QUESTION_DIALOG", attributes, false);

        if (parentActivity != null && !parentActivity.isFinishing()) {
            DialogFactory.getAlertDialog(
                    parentActivity,
                    getString(R.string.signature_obligatory_for_form_message),
                    1,
                    (dialog, which) -> {
                        trace.finish(false);
                        Intent intent = SimpleSignatureScreen.newInstance(parentActivity, true);
                        intent.putExtra("FORM_ID", formId);
                        if (isAdded())
                            startActivityForResult(intent, 200);
                    }
            ).show();
        }
        trace.start();
    }

    /////////// substitute client stuff - begin

    private boolean checkSubstituteClient() {
        // Applies only when customer exchange is enabled, the customer's exchange field (registry
        // number, default 902) is empty or "0", and this form is in the comma-separated
        // customer_exchange_ui_form list. Example: list "12,15" and form 15 asks for a substitute;
        // form 1 does not, because whole entries are compared.
        if (SysRegistryUtils.getInstance().getRegistryValue("customer_exchange_enabled", 0) == 1){
            String sfaId = SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_exchange_sfaid_field_no","902");
            String val = CustomersList.getInstance().getCustomerFieldValue(String.valueOf(data.customerId),sfaId);
            // Returning true stops the save; the customer list result under request 2 continues
            // it.
            if ((val == null || val.length()==0 || val.equals("0"))
                    && Arrays.asList(SysRegistryUtils.getInstance().getStringRegistryValue("customer_exchange_ui_form","").split(",")).contains(String.valueOf(data.formId))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                builder.setMessage(parentActivity.getString(R.string.choose_substitute_client)).setCancelable(false).setPositiveButton(parentActivity.getString(R.string.button_ok_label), (dialog, i) -> {
                    dialog.cancel();
                    Intent intent = new Intent(parentActivity, CustomerListActivity.class);
                    intent.putExtra("mode", CustomersListFragment.MODE_CHOOSE_SUBSTITUE);
                    intent.putExtra("forbiden_customer_id",String.valueOf(data.customerId));
                    startActivityForResult(intent,2);
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return true;
            }
        }
        return false;
    }

    /////////// substitute client stuff - end


    /**
     * setups newly created tab
     */
    private void setupTab(String tag, String label) {
        Timber.tag(TAG).d("setupTab:" + tag + " - " + label);
        // The tag is the tab id as text; TabBuilder.createTabContent matches it against
        // formContent to find the tab.
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);

        spec.setIndicator(label);
        spec.setContent(tabBuilder);
        tabHost.addTab(spec);
    }

    private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.customized_tabs_layout, null);
        TextView tv = (TextView) view.findViewById(android.R.id.title);
        tv.setText(text);
        return view;
    }

    /*******************************************************************************************************
     *
     * 			DATABASE OPERATIONS
     *
     *******************************************************************************************************/

    private static Hashtable<String, Hashtable> readProdinfoData(int idProdInfo) {
        // Loads the XML stored in PRODINFO_FORM for the id and parses it; an unknown id, including
        // 0, yields an empty map.
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                "select PIF_WARTOSC from PRODINFO_FORM where PIF_ID = ?",
                new String[]{String.valueOf(idProdInfo)}
        );
        Hashtable<String, Hashtable> res = new Hashtable<String, Hashtable>();
        if (cursor.moveToFirst()) {
            res = readInputData(cursor.getString(0));
        }
        cursor.close();
        return res;
    }

    /**
     * Finds the customer's latest visit by the current rep that lies before the given visit's day,
     * or before today when no visit is given; 0 when none exists.
     */
    public static int getPreviousVisitId(String clientId, int currentVisitId) {
        int wizId = 0;
        SFAPersistence sfaPers = SFARuntime.getInstance().getSfaPersistence();
        String[] params = {clientId, sfaPers.getRepId(false), ""};
        String sQuery = "select WIZ_ID from WIZYTA where WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? ";
        // Comparing against the day of the current visit also excludes other visits on the same
        // day.
        if (currentVisitId != 0) {
            sQuery += " and WIZ_DZIEN < (select WIZ_DZIEN from WIZYTA where WIZ_ID = ?)";
            params[2] = "" + currentVisitId;
        } else {
            sQuery += " and WIZ_DZIEN < ?";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            params[2] = sdf.format(new Date());
        }
        sQuery += " order by WIZ_DZIEN desc";
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(sQuery, params);
        if (cursor.moveToFirst()) {
            wizId = cursor.getInt(0);
        }
        cursor.close();
        return wizId;
    }

    /**
     * A new coaching uses today. An existing one uses its stored date, but a draft (11306) dated
     * in the past moves to today; a date that cannot be parsed also becomes today.
     */
    private String getCoachingDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String coachingDate = "";
        if (coachingDataRefId == 0) {
            coachingDate = sdf.format(new Date());
        } else {
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "select ADZ_DATA from AUDYT_DZIEN where ADZ_ID = ?",
                    new String[]{"" + coachingDataRefId}
            );
            if (cursor.moveToFirst()) {
                coachingDate = cursor.getString(0);
            }
            cursor.close();
            try {
                // Compares dates without time, so a draft from earlier the same day keeps its
                // date.
                if (coachingStatus == 11306
                        && DateNoTimeComparator.compare(new Date(), sdf.parse(coachingDate)) > 0
                ) {
                    coachingDate = sdf.format(new Date());
                }
            } catch (Exception e) {
                Bpower2Logs.Companion.e(TAG, "getCoachingDate ex "+e.getMessage());
                coachingDate = sdf.format(new Date());
            }
        }
        return coachingDate;
    }

    /**
     * Returns "0" when the header row does not exist.
     */
    private String getCoachingType() {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "select ADZ_SLO_TYP from AUDYT_DZIEN where ADZ_ID = ?",
                new String[]{"" + coachingDataRefId}
        );
        String coachingType = "0";
        if (cursor.moveToFirst()) {
            coachingType = cursor.getString(0);
        }
        cursor.close();
        return coachingType;
    }

    /**
     * Registers the field under row id and target id for each of its rules, building
     * map[row][target] to the source fields, so setDependentFields can later find the target and
     * link it.
     */
    private void setDependancyMapForTableField(Map<Integer, Map<Integer, List<SimpleFormItem>>> dependantFieldsTableMap, SimpleFormItem tableFormItem){
        List<SfiDependency> dependencyFieldsList = tableFormItem.getDependantFieldsList();
        if (dependencyFieldsList != null) {
            for (SfiDependency dependencyData : dependencyFieldsList) {
                // stworzenie mapy pol ktore sa zaleznymi
                // mapa <wiersz,mapa<kolumna,lista_pol_zaleznych_od_pola_z_tabeli>>
                Map<Integer, List<SimpleFormItem>> columnTableLinkMap = dependantFieldsTableMap.get(dependencyData.rowId);
                if (columnTableLinkMap == null) {
                    columnTableLinkMap = new HashMap<>();
                    dependantFieldsTableMap.put(dependencyData.rowId, columnTableLinkMap);
                }
                List<SimpleFormItem> dependencyTableItemList = columnTableLinkMap.get(dependencyData.dependentFieldId);
                if (dependencyTableItemList == null) {
                    dependencyTableItemList = new ArrayList<>();
                    columnTableLinkMap.put(dependencyData.dependentFieldId,dependencyTableItemList);
                }
                dependencyTableItemList.add(tableFormItem);
            }
        }
    }

    /**
     * Reads the on-open actions of the field's business type (object enum 1, type 1); they target
     * no field, so dependentFieldId is 0. Empty when rule actions are disabled.
     */
    private List<SfiDependency> readBusinessDependancy(int formId) {
        List<SfiDependency> dependencyList = new ArrayList<>();
        if (!disableDepActions) {
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                    "select * from UI_ZALEZNOSC WHERE UZL_ID_OBIEKT1 = ? AND UZL_ENUM_TYP = 1 AND " +
                            "UZL_ENUM_OBIEKT1 = 1",
                    new String[]{String.valueOf(formId)}
            );
            while (cursor.moveToNext()) {
                SfiDependency actionData = new SfiDependency();
                actionData.actionOnOpen = cursor.getString(cursor.getColumnIndex("UZL_WARUNEK"));
                actionData.dependentFieldId = 0;
                dependencyList.add(actionData);
            }
            cursor.close();
        }
        return dependencyList;
    }

    /**
     * Reads active rules for one field at a row and column, sorted by UZL_SORT; the enum is 2 for
     * cells and simple fields and 4 for grid headers. Each rule registers the source field under
     * map[target row][target id] for setDependentFields.
     */
    private List<SfiDependency> readDependentFieldsData(Map<Integer, Map<Integer, List<SimpleFormItem>>> dependencyMap, final SimpleFormItem formField, Integer tableRowNumber, Integer tableColumnNumber, int enumDependencyType) {
        List<SfiDependency> dependencyList = new ArrayList<>();
        if (!disableDepActions) {
            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                    "select * from UI_ZALEZNOSC WHERE UZL_ID_OBIEKT1 = ? AND UZL_ID_POLE1 = ? AND UZL_WIERSZ1 = ? AND " +
                            " UZL_KOLUMNA1 = ?AND UZL_ENUM_TYP = ? AND UZL_ENUM_OBIEKT1 = 3 and UZL_AKTYW = 1 order by UZL_SORT",
                    new String[]{String.valueOf(data.formId),
                            String.valueOf(formField.getFieldNum()),
                            String.valueOf(tableRowNumber),
                            String.valueOf(tableColumnNumber),
                            String.valueOf(enumDependencyType)}
            );
            while (cursor.moveToNext()) {
                SfiDependency actionData = new SfiDependency();
                actionData.dependentFormId = cursor.getString(cursor.getColumnIndex("UZL_ID_OBIEKT2"));
                actionData.rowId = cursor.getInt(cursor.getColumnIndex("UZL_WIERSZ2"));
                actionData.columnId = cursor.getInt(cursor.getColumnIndex("UZL_KOLUMNA2"));
                // A non-zero target column identifies a cell; only when it is 0 is the target
                // field id used. Example: row 3, column 0, field 55 registers the source under
                // map[3][55].
                actionData.dependentFieldId = actionData.columnId;
                if (actionData.dependentFieldId == 0) {
                    actionData.dependentFieldId = cursor.getInt(cursor.getColumnIndex("UZL_ID_POLE2"));
                }
                actionData.actionOnOpen = cursor.getString(cursor.getColumnIndex("UZL_WARUNEK"));
                Bpower2Logs.Companion.i(TAG, "UI_ZALEZNOSC actionOnOpen "+actionData.actionOnOpen);
                // Any rule that reads the previous value switches all text fields of the form to
                // floating labels.
                if (actionData.actionOnOpen.toLowerCase().contains("previousvalue")) {
                    hasFloatingLabel = true;
                }
                // Same-form rules are resolved later against fields in this form; others run their
                // on-open action directly.
                actionData.isTheSameForm = cursor.getInt(cursor.getColumnIndex("UZL_ID_OBIEKT1")) == cursor.getInt(cursor.getColumnIndex("UZL_ID_OBIEKT2"));
                actionData.dependatFieldFormType = cursor.getInt(cursor.getColumnIndex("UZL_ENUM_OBIEKT2"));
                actionData.uiId = this.uiId;

                // stworzenie mapy pol ktore sa zaleznymi
                Map<Integer, List<SimpleFormItem>> map = dependencyMap.get(actionData.rowId);
                if (map == null) {
                    map = new HashMap<>();
                    dependencyMap.put(actionData.rowId, map);
                }
                List<SimpleFormItem> list = map.get(actionData.dependentFieldId);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(formField);
                map.put(actionData.dependentFieldId, list);

                dependencyList.add(actionData);
            }
            cursor.close();
        }
        return dependencyList;
    }

    /**
     * Builds one row per field that was changed or filled from a default, or every field when
     * opened from the report screen. Simple tables store column "0", grids the id of the column at
     * the field's index. A decimal starting with "." gets a leading 0, for example ".5" becomes
     * "0.5", and an empty value is stored as null in the column named for the field type.
     */
    private List<ContentValues> prepareUiFormData() {
        List<ContentValues> res = new ArrayList<ContentValues>();
        for (int iForm = 0; iForm < formContent.size(); iForm++) {
            FormTab tab = formContent.get(iForm);
            for (int iGroup = 0; iGroup < tab.getGroups().size(); iGroup++) {
                TabGroup group = tab.getGroups().get(iGroup);
                for (int iTable = 0; iTable < group.getGroupTables().size(); iTable++) {
                    GroupTable table = group.getGroupTables().get(iTable);
                    for (int iRow = 0; iRow < table.getTableRows().size(); iRow++) {
                        TableRowContainer row = table.getTableRows().get(iRow);
                        for (int iField = 0; iField < row.getRowFields().size(); iField++) {
                            SimpleFormItem field = row.getRowFields().get(iField);
                            if (field.isValueChanged() || field.isDefaultValueSet() || isFromReportScreen) {    //Dodać obsługę wartości DEF
                                ContentValues cv = new ContentValues();
                                cv.put("UFP_ID_TABELA", String.valueOf(table.getTableId()));
                                cv.put("UFP_ID_POLE", String.valueOf(field.getFieldNum()));
                                if (table.getType() == GroupTable.TYPE_SIMPLE) {
                                    cv.put("UFP_WIERSZ", row.getRowId());
                                    cv.put("UFP_KOLUMNA", "0");
                                } else {
                                    TableColumnContainer column = table.getTableColumns().get(iField);
                                    cv.put("UFP_WIERSZ", row.getRowId());
                                    cv.put("UFP_KOLUMNA", column.getColumnId());
                                }
                                if (field.getType() == SimpleFormItem.TYPE_DEC && field.getValue() != null && field.getValue().indexOf(".") == 0) {
                                    cv.put("UFP_DEC", "0" + field.getValue());
                                } else {
                                    String val = field.getValue();
                                    if (val != null && val.length() == 0) {
                                        val = null;
                                    }
                                    cv.put(FormUtils.getUiFormWynikTypeName(field.getType(), "UFP"), val);
                                }
                                res.add(cv);
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * The UI_FORM_WYNIK header comes first, only for subforms or forms tied to a reference; each
     * field row follows, keyed by table, field, column and row.
     */
    public List<TableDataContainer> prepareTableData() {
        List<TableDataContainer> res = new ArrayList<TableDataContainer>();
        // A normal form without a reference gets its visit in startNewFormDataTask before this
        // runs.
        if (data.isSubform || data.formReferenceId != 0) {
            ContentValues cvUiFormWynik = FormUtils.prepareTableContentValues(data);
            List<String> referenceFieldNames = null;
            res.add(new TableDataContainer("UI_FORM_WYNIK", "UFW_ID", referenceFieldNames, cvUiFormWynik, true));
        }
        List<String> referenceFieldNames = new ArrayList<String>();
        referenceFieldNames.add("UFP_ID_TABELA");
        referenceFieldNames.add("UFP_ID_POLE");
        referenceFieldNames.add("UFP_KOLUMNA");
        referenceFieldNames.add("UFP_WIERSZ");
        List<ContentValues> cvUiFormWynikPoz = prepareUiFormData();
        for (ContentValues val : cvUiFormWynikPoz) {
            res.add(new TableDataContainer("UI_FORM_WYNIK_POZ", "UFP_ID_WYNIK", referenceFieldNames, val, false));
        }
        return res;
    }

    /**
     * On-close rules run first because they can stop the save with their own dialogs; the
     * signature and photo steps follow.
     */
    private boolean executeDependencyAndSaveForm(final ActionAfterFormSave afterSave) {
        if (!executeOnCloseDependencyAction(afterSave)) {
            return false;
        }
        return checkSignatureAndSaveForm(afterSave);
    }

    /**
     * The message argument is the signature path from the signature screen, or null.
     */
    private boolean savePhotosAndSaveForm(String message, ActionAfterFormSave afterSave) {
        if(!savePhotos(afterSave)) {
            return false;
        }
        startNewFormDataTask(message, afterSave);
        return true;
    }

    /**
     * A required signature stops here; the signature screen's result resumes the save without
     * asking again.
     */
    final boolean checkSignatureAndSaveForm(ActionAfterFormSave action) {
        if(isSignatureObligatory()) {
            startSignatureScreen();
            return false;
        } else {
            return savePhotosAndSaveForm(null, action);
        }
    }

    /**
     * Coaching forms are saved synchronously. Others first get a visit if none exists, then WPP
     * and FS forms are written directly, and normal forms go to NewFormDataTask, except a changed
     * subform, which returns its data to the parent instead.
     */
    private void startNewFormDataTask(String signaturePath, ActionAfterFormSave actionAfterFormSave) {
        if(mode == MODE_COACHING_FORM) { //coaching
            if (saveCoachingForm(signaturePath) == 1) {
                if (actionAfterFormSave != null) actionAfterFormSave.doAction();
                else closeScreen(true);
            }
            else {
                Toast.makeText(parentActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // A visit record is created from the form's start time when the form has no reference yet.
        if (data.formReferenceId == 0) {
            CustomerVisit cv = new CustomerVisit(data.customerId, data.merchantId, visitDay);
            cv.addVisit(data.startDate);
            data.formReferenceId = cv.getVisitId();
        }

        // A WPP save ends with the exit dialogs, or for read-only forms with finish; a failed save
        // stays open.
        if (mode == MODE_WPP_FORM) {
            /* formularz wpp */
            if (saveWppFormData() == 1) {
                if (!noEditAllowed) showSfaMessagesOnExit(false);
                else if (closeFormAfterSave) finishParent(true);
            }
        } else if (mode == MODE_FS_FORM) {
            if (saveSpecialFormData(signaturePath)) {
                if (substituteClientToSaveId != null) {
                    VisitFormFragment.saveSubstituteClient(String.valueOf(data.customerId), substituteClientToSaveId);
                }
                closeScreen(true);
            }
        } else {
            // tabele
            data.tableData = prepareTableData();

            BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - startNewFormDataTask");

            // The check runs with prepareData set, which also rebuilds data.currentFormXml; the
            // parent reopens the subform from that XML.
            if (data.isSubform && !noEditAllowed && isDataChanged(data.isSubform, false) == DATA_CHANGED_TRUE) {
                if (data.subformListenerId != null)
                    SubformManager.getInstance().closedSubform(data.subformListenerId, data);
                Intent backToParentIntent = new Intent();
                backToParentIntent.putExtra("data", data);
                parentActivity.setResult(Activity.RESULT_OK, backToParentIntent);
                showSfaMessagesOnExit(true);
            } else {
                // NewFormDataTask reports back through the listener methods closeScreen,
                // showProgress and dismissProgress of this fragment.
                newFormDataTask = new NewFormDataTask(this, uiId, isFromReportScreen);
                newFormDataTask.setSignaturePath(signaturePath);
                newFormDataTask.execute(data);
            }
        }
    }

    /* NewFormDataTask.FormDataTaskListener */
    @Override
    public Context getFormDataTaskContext() {
        return getContext();
    }

    /**
     * Runs every before-save action; a FAIL result or any exception makes the result false, and a
     * sum-too-high exception also opens its dialog. All actions run even after one fails.
     */
    public boolean executeBeforeCloseDependencyAction() {
        if(disableDepActions) return true;

        boolean isOk = true;

        // A form without a reference in location 2 looks up today's visit so actions see a visit
        // id.
        if (data.formReferenceId == 0 && (data.locationEnum == 2)) {
            CustomerVisit cv = new CustomerVisit(data.customerId, data.merchantId, visitDay);
            cv.refreshVisitId();
            data.formReferenceId = cv.getVisitId();
        }

        for (FormTab tab : formContent) {
            for (TabGroup group : tab.getGroups()) {
                for (GroupTable table : group.getGroupTables()) {
                    for (TableRowContainer rowContainer : table.getTableRows()) {
                        for (SimpleFormItem i : rowContainer.getRowFields()) {

                            if (i.getDependantFieldsList() != null) {
                                for (SfiDependency dependency : i.getDependantFieldsList()) {
                                    if (dependency.actionBeforeSave != null && dependency.actionBeforeSave.length() > 0) {
                                        dependency.customerId = "" + data.customerId;
                                        i.setVisitId(data.formReferenceId);
                                        SfiFunction function = SfiFunctionFactory.getFunction(i, dependency, dependency.actionBeforeSave, getContext());
                                        try {
                                            if (function.executeFunction(SfiFunctionParser.getArgString(dependency.actionBeforeSave)).equals(SfiFunction.RESULT_FAIL)) {
                                                isOk = false;
                                            }
                                        }catch (SumTooHighException ex){
                                            // A failing sum check opens the dialog but still
                                            // counts as a failed check.
                                            handleSumTooHighEx(i,ex.getTotalFieldName(),ex.getColumnFieldNames(),ex.isBlockSave());
                                            isOk = false;
                                        }catch (Exception e){
                                            Bpower2Logs.Companion.e(NewFormFragment.class.getSimpleName(), e.getMessage());
                                            isOk = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return isOk;
    }

    /**
     * A blocking sum error lets the user only close unsaved; a warning lets them set the ignore
     * flag and repeat the close, so the check can then pass.
     */
    private void handleSumTooHighEx(final SimpleFormItem sfiItem, String totalFieldName,
                                    String columnFieldNames, final boolean blockSave) {

        String warningMsg = blockSave ?  getString(R.string.sum_too_high_on_close_error,columnFieldNames,totalFieldName):
                                      getString(R.string.sum_too_high_on_close_warning,columnFieldNames,totalFieldName);

        DialogFactory.getYesNoAlertDialog(parentActivity, warningMsg, 1,
                new DialogFactoryListener() {
                    @Override
                    public void dialogButtonPressed(int dialogId, int result) {
                        // Any button other than yes leaves the form open for editing.
                        if(result == AlertDialog.BUTTON_POSITIVE) {
                            if (blockSave) {
                                closeScreen(false);
                            } else {
                                sfiItem.getNewFormAccesss().setIgnoreSumTooHigh(true);
                                if (parentActivity instanceof CompositeForm) {
                                    ((CompositeForm)parentActivity).finishForm();
                                } else {
                                    closeForm();
                                }
                            }
                        }
                    }
                }).show();
    }

    /**
     * Runs every on-close action. Most failures stop the save and show their own dialog, which may
     * resume it. An asset check is deferred until all other actions pass. A customer field update
     * only adds a result extra.
     */
    private boolean executeOnCloseDependencyAction(final ActionAfterFormSave action) {
        if(disableDepActions) return true;

        boolean isOk = true;
        // Location 2 always refreshes the visit id here, even when one is already set.
        if(data.locationEnum == 2) {
            CustomerVisit cv = new CustomerVisit(data.customerId, data.merchantId, visitDay);
            cv.refreshVisitId();
            data.formReferenceId = cv.getVisitId();
        }

        // Holds the data of the last asset exception, used only if nothing else failed.
        boolean isAssetValidationRequired = false;
        CustomerAssetsFunctionData dataFromException = null;
        for (FormTab tab : formContent) {
            for (TabGroup group : tab.getGroups()) {
                for (GroupTable table : group.getGroupTables()) {
                    for (TableRowContainer rowContainer : table.getTableRows()) {
                        for (SimpleFormItem i : rowContainer.getRowFields()) {
                            if (i.getDependantFieldsList() != null) {
                                for (SfiDependency dependency : i.getDependantFieldsList()) {
                                    if (dependency.actionOnClose != null && dependency.actionOnClose.length() > 0) {
                                        dependency.customerId = "" + data.customerId;
                                        i.setVisitId(data.formReferenceId);
                                        SfiFunction function = SfiFunctionFactory.getFunction(i, dependency, dependency.actionOnClose, getContext());
                                        try {
                                            function.executeFunction(SfiFunctionParser.getArgString(dependency.actionOnClose));
                                        }catch(DifferenceFieldsValueException e){
                                            isOk = false;
                                            showDifferenceFieldAlertDialog(e.getFieldLabel(), e.getDependentFieldLabel());
                                        } catch(CustomerAssetsException e1){
                                            isAssetValidationRequired = true;
                                            dataFromException = e1.getCustomerAssetsFunctionData();
                                        } catch(NoWealthFormException e2){
                                            isOk = false;
                                            handleNoWealtForm();
                                        } catch(NoSubstNoWealthException e3){
                                            isOk = false;
                                            handleNoSubstitute(getString(R.string.no_substitute_no_wealth_msg));
                                        } catch(NoSubstituteException e4){
                                            isOk = false;
                                            handleNoSubstitute(getString(R.string.no_substitute_msg));
                                        } catch(ClientSuspendedException e5){
                                            isOk = false;
                                            String msg = e5.hasWealth() ?
                                                            getString(R.string.suspend_client_with_wealth_msg) :
                                                            getString(R.string.suspend_client_msg);

                                            // After the suspension notice the save resumes from
                                            // the signature step, skipping the remaining on-close
                                            // rules.
                                            DialogFactory.getAlertDialog(parentActivity, msg,
                                                                         1, new DialogFactoryListener(){
                                                @Override
                                                public void dialogButtonPressed(int dialogId, int result) {
                                                    checkSignatureAndSaveForm(action);
                                                }
                                            }).show();
                                        } catch(NoAssetsFormExeption e6) {
                                            isOk = false;
                                            handleNoAssetsForm();
                                        } catch(AssetNotIncludedException e7){
                                            isOk = false;
                                            handleAssetNotIncluded(e7.getAssetData());
                                        } catch(NoCustomerContractException e8){
                                            isOk = false;
                                            handleNoCustomerContract();
                                        } catch(UpdateNewCustomerFieldException e9){
                                            // Not a failure: the data travels back in the result
                                            // intent under update_customer_field.
                                            resultArgs.put("update_customer_field",e9.getCustomerCardUpdateData());
                                        } catch(InternetConnectionError e10){
                                            isOk = false;
                                            showDialog(getString(R.string.internet_connection_error_msg));
                                        } catch(FailedTerminationOfCooperationException e11){
                                            isOk = false;
                                            showDialog(getString(R.string.failed_termination_of_cooperation_msg));
                                        } catch(Exception e){
                                            Bpower2Logs.Companion.e(TAG, "executeOnCloseDependencyAction parsing function exception " + e.getMessage());
                                            e.printStackTrace();
                                            isOk = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The deferred asset check opens the web check and stops this save; checkData resumes it
        // on success.
        if(isOk && isAssetValidationRequired && dataFromException != null){
            checkData(dataFromException, action);
            isOk = false;
        }
        return isOk;
    }

    /**
     * Opens the asset web view, then asks whether the data was recorded. Yes runs the configured
     * SQL through the API and saves only if the response allows it; no opens the web view and asks
     * again.
     */
    private void checkData(final CustomerAssetsFunctionData assetsFunctionData,
                           final ActionAfterFormSave action) {

        startOpenWebView(assetsFunctionData);
        DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.has_data_recorded),
                1, (dialogId, result) -> {
                    if(result == AlertDialog.BUTTON_POSITIVE){
                        ApiSql.postApiSql(getContext(), SqlzReader.getSqlQuery(assetsFunctionData.getSqlId(),
                                assetsFunctionData.getCustomerId()), new APIResponseListener() {
                            @Override
                            public Context getApiResponseContext() {
                                return getContext();
                            }

                            @Override
                            public void onResponse(String response) {
                                if(canClientSavedForm(response)){
                                    checkSignatureAndSaveForm(action);
                                } else {
                                    showDialog(getString(R.string.asset_value_is_above_the_limit));
                                }
                            }
                        });

                    } else if(result == AlertDialog.BUTTON_NEGATIVE){
                        // Repeating checkData opens the web view once more before asking.
                        checkData(assetsFunctionData, action);
                    }
                }).show();
    }

    /**
     * Resolves the customer's web id, and for a client change also the substitute's, before
     * opening the page; both lookups are asynchronous callbacks.
     */
    private void startOpenWebView(CustomerAssetsFunctionData dataContainer) {
        String substituteSfaId = ((TextView) getSubstituteClientField().getFormView()).getText().toString();
        SqlzReader.getWebCustomerIdBySfaId(getContext(), dataContainer.getCustomerId(), (type, clientId) -> {
            if(!substituteSfaId.isEmpty() && dataContainer.getClientStatus().equals(CheckCustomerHasAssetsNow.ClientStatus.CLIENT_CHANGE)){
                SqlzReader.getWebCustomerIdBySfaId(getContext(), substituteSfaId, (type1, substituteWebId) ->
                        openWebView(dataContainer, clientId, substituteWebId));
            } else {
                openWebView(dataContainer, clientId, "");
            }
        });
    }

    /**
     * Appends "&<first tech name>&value=<client id>" to the configured address, and "&<second tech
     * name>&value2=<substitute id>" when a substitute id exists.
     */
    private void openWebView(CustomerAssetsFunctionData dataContainer, String clientWebId, String substituteWebId){
        String customer1TechName = WebViewOpener.CUSTOMER_1_TECH_NAME,
                customer2TechName = WebViewOpener.CUSTOMER_2_TECH_NAME;

        StringBuilder builder = new StringBuilder(dataContainer.getUrl());
        builder.append("&");
        builder.append(customer1TechName);
        builder.append("&value=");
        builder.append(clientWebId);

        if(!substituteWebId.isEmpty()) {
            builder.append("&");
            builder.append(customer2TechName);
            builder.append("&value2=");
            builder.append(substituteWebId);
        }

        WebViewOpener.openInApp(getContext(), WebViewOpener.WebViewType.CHECK_CUSTOMER_HAS_ASSETS, builder.toString(), dataContainer.getCustomerId());
    }

    /**
     * Expects {"sql":[{"result":"0"}]}; any other result or a malformed response counts as not
     * allowed.
     */
    final Boolean canClientSavedForm(String response){
        try {
            JSONObject json = new JSONObject(response);
            return json.getJSONArray("sql").getJSONObject(0).getString("result").equals("0");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Single OK button with no action.
     */
    final void showDialog(String message){
        new AlertDialog.Builder(getActivity())
            .setMessage(message)
            .setPositiveButton(getString(R.string.button_ok_label), (dialog, which) -> {})
            .show();
    }

    /**
     * From KOS the message only informs and then finishes with a customer refresh; otherwise yes
     * opens the contract form and no finishes without refresh.
     */
    private void handleNoCustomerContract(){
        String msg = getNoCustomerContractMsg();

        if(isOpenedByKos) {
            DialogFactory.getAlertDialog(parentActivity,msg, 1,
                    new DialogFactoryListener() {
                        @Override
                        public void dialogButtonPressed(int dialogId, int result) {
                            finishParent(true);
                        }
                    }).show();
        } else {
            DialogFactory.getYesNoAlertDialog(parentActivity, msg, 1,
                    new DialogFactoryListener() {
                        @Override
                        public void dialogButtonPressed(int dialogId, int result) {
                            if (result == AlertDialog.BUTTON_POSITIVE) {
                                startContractForm();
                            } else if (result == AlertDialog.BUTTON_NEGATIVE) {
                                finishParent(false);
                            }
                        }
                    }).show();
        }
    }

    /**
     * A found contract date selects the not-confirmed wording with that date inserted; no date
     * selects the no-contract wording. Each has a KOS variant.
     */
    private String getNoCustomerContractMsg(){
        String date = checkContractForm();

        return date != null ?
                String.format(isOpenedByKos ? getString(R.string.customer_contract_data_not_confirmed_kos_msg) :
                        getString(R.string.customer_contract_data_not_confirmed), date) :
                isOpenedByKos ? getString(R.string.no_customer_contract_data_kos_msg) :
                        getString(R.string.no_customer_contract_data);

    }

    /**
     * Returns the latest visit day with a saved agreement form result for this customer, or null.
     */
    private String checkContractForm(){
        int formId = SysRegistryUtils.getInstance().getRegistryValue("customer_status_assets_agreement_form_id", 0);

        String date = null;

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select WIZ_DZIEN from UI_FS_WYNIK join WIZYTA on FSW_ID_REF = WIZ_ID where FSW_ID_FORM = ? and WIZ_ID_KLIENT = ?" +
                                                              "order by WIZ_DZIEN desc",
                                                          new String[] { formId + "", data.customerId + "" });

        if(cursor.moveToFirst()){
            date = cursor.getString(0);
        }

        cursor.close();
        return date;
    }

    /**
     * Opens the agreement form in FS mode; when it returns, whatever its result, onActivityResult
     * finishes this form with a refresh flag.
     */
    private void startContractForm(){
        int formId = SysRegistryUtils.getInstance().getRegistryValue("customer_status_assets_agreement_form_id", 0);

        Intent intent = new Intent(parentActivity, NewFormActivity.class);
        intent.putExtra("sfa_new_form_fragemnt_form_id", formId);
        intent.putExtra("sfa_new_form_fragemnt_visit_id", data.formReferenceId);
        intent.putExtra("customer_id",data.customerId);
        intent.putExtra("new_form_fragment_form_mode", MODE_FS_FORM);

        startActivityForResult(intent,CLOSE_MAIN_FORM_ON_RETURN);

    }

    /**
     * After the user has seen the table, OK resumes the save from the signature step without an
     * after-save action.
     */
    private void handleAssetNotIncluded(List<String[]> data){
        new TableDialog(parentActivity, data, new TableDialog.TableDialogOnOk() {
            @Override
            public void onOkClick() {
                checkSignatureAndSaveForm(null);
            }
        }).show();
    }

    /**
     * Yes opens the substitute customer list; no leaves the save stopped.
     */
    private void handleNoSubstitute(String msg){
        DialogFactory.getYesNoAlertDialog(parentActivity, msg,
                 1, new DialogFactoryListener() {
             @Override
             public void dialogButtonPressed(int dialogId, int result) {
                 if (result == AlertDialog.BUTTON_POSITIVE) {
                     startSubstitureList();
                 }
             }
         }).show();
    }

    /**
     * Request 2 brings back the chosen substitute in onActivityResult; the current customer is
     * excluded from the list.
     */
    private void startSubstitureList(){
        Intent intent = new Intent(parentActivity, CustomerListActivity.class);
        intent.putExtra("mode", CustomersListFragment.MODE_CHOOSE_SUBSTITUE);
        intent.putExtra("forbiden_customer_id", String.valueOf(data.customerId));
        startActivityForResult(intent, 2);
    }

    /**
     * Yes opens the deactivation form; no leaves the save stopped.
     */
    private void handleNoWealtForm(){
        DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.no_wealth_form_msg),
                1, (dialogId, result) -> {
                    if(result == AlertDialog.BUTTON_POSITIVE){
                        startDeactivationForm();
                    }
                }).show();
    }

    /**
     * Yes opens the assets form for the chosen substitute.
     */
    private void handleNoAssetsForm(){
        DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.no_assets_form_warning),
                1, new DialogFactoryListener() {
            @Override
            public void dialogButtonPressed(int dialogId, int result) {
                if(result == AlertDialog.BUTTON_POSITIVE){
                    startAssetsForm();
                }
            }
        }).show();
    }

    /**
     * Opens the assets assembly form for the substitute customer, loading assets of the current
     * customer. The saved result id comes back under SAVE_DEPENDANT_FORM and is deleted again if
     * this form closes unsaved. Without a substitute only a toast is shown.
     */
    private void startAssetsForm(){
        if(substituteClientToSaveId != null) {
            int formId = SysRegistryUtils.getInstance().getRegistryValue("customer_status_assets_assembly_form_id", 0);

            String formName = "";

            Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query("UI_FORMULARZ",
                                                           new String[] { "UIF_NAZWA" },
                                                           "UIF_ID = ?",
                                                           new String[] { "" + formId },
                                                           null,
                                                           null,
                                                           null);

            if (cursor.moveToFirst()) {
                formName = cursor.getString(0);
            }

            cursor.close();

            Intent intent = new Intent(parentActivity, NewFormActivity.class);
            intent.putExtra("sfa_new_form_fragemnt_form_id", formId);
            // The substitute id is stored as text and must parse as an integer here.
            intent.putExtra("customer_id", Integer.parseInt(substituteClientToSaveId));
            intent.putExtra("sfa_new_form_screen_form_name", formName);
            intent.putExtra("merchant_id",data.merchantId);
            intent.putExtra("sfa_new_form_fragment_load_asset_data", data.customerId);
            // FS-type forms must be opened in FS mode so their data is stored in the FS tables.
            if (getFormType(String.valueOf(formId)) == CustomerVisitItem.TYPE_FS_FORM) intent.putExtra("new_form_fragment_form_mode", MODE_FS_FORM);

            startActivityForResult(intent,SAVE_DEPENDANT_FORM);
        } else {
            Toast.makeText(parentActivity, getString(R.string.no_substitute_client_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the deactivation form for this customer and visit, in FS mode when its form type
     * requires.
     */
    private void startDeactivationForm(){
        int formId = SysRegistryUtils.getInstance().getRegistryValue("customer_status_assets_disassembly_form_id", 0);

        String formName = "";

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query("UI_FORMULARZ",
                                                       new String[] { "UIF_NAZWA" },
                                                       "UIF_ID = ?",
                                                       new String[] { "" + formId },
                                                       null,
                                                       null,
                                                       null);

        if(cursor.moveToFirst()){
            formName = cursor.getString(0);
        }

        cursor.close();

        Intent intent = new Intent(parentActivity, NewFormActivity.class);
        intent.putExtra("sfa_new_form_fragemnt_form_id", formId);
        intent.putExtra("sfa_new_form_fragemnt_visit_id", data.formReferenceId);
        intent.putExtra("customer_id",data.customerId);
        intent.putExtra("sfa_new_form_screen_form_name", formName);
        intent.putExtra("merchant_id",data.merchantId);
        if(getFormType(String.valueOf(formId)) == CustomerVisitItem.TYPE_FS_FORM) intent.putExtra("new_form_fragment_form_mode", MODE_FS_FORM);

        startActivityForResult(intent,10);
    }

    /**
     * Returns 0 when the form is not found.
     */
    public static int getFormType(String formId){
        int formType = 0;

        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().query("UI_FORMULARZ",
                                                       new String[] { "UIF_RODZAJ" },
                                                       "UIF_ID = ?",
                                                       new String[] { formId },
                                                       null,
                                                       null,
                                                       null);

        if(cursor.moveToFirst()){
            formType = cursor.getInt(0);
        }

        cursor.close();

        return formType;
    }

    /**
     * Follow-up after a coaching save: doAction runs after success, onCancel when the user
     * declines saving.
     */
    interface ActionAfterFormSave {
        void doAction();

        void onCancel();
    }

    /**
     * Yes saves without the failed photos: the data is prepared again with photo saving off and
     * the save starts unless one is already running. No closes unsaved.
     */
    private void showPhotoSavingFailedDialog(int photoNumber, final ActionAfterFormSave actionAfterSave) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setMessage(String.format(getString(R.string.photo_saving_failed), photoNumber))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_yes_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (newFormDataTask == null) {
                            BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - showPhotoSavingFailedDialog");
                            // Rebuilds the XML with prepared values before the save task copies
                            // it.
                            isDataChanged(true, false);
                            startNewFormDataTask(null, actionAfterSave);
                        }
                    }
                })
                .setNegativeButton(getString(R.string.button_no_label), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        closeScreen(false);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Activity results: from customer selection, signature activity, barcode scanner, other form or customer details.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Request 2 stores the chosen substitute: FS forms show it in the substitute field and
        // wait for another save, other forms resume the save right away.
        if (request == 2 && result == Activity.RESULT_OK) {
            substituteClientToSaveId = data.getStringExtra("selected_customer_id");
            if (mode == MODE_FS_FORM) {
                SimpleFormItem substituteClientField = getSubstituteClientField();
                if (substituteClientField != null) {
                    substituteClientField.setNewValue(substituteClientToSaveId);
                    if (substituteClientField.getFormView() instanceof TextView) {
                        ((TextView) substituteClientField.getFormView()).setText(substituteClientToSaveId);
                    }
                }
            } else {
                executeDependencyAndSaveForm(null);
            }
        } else if (request == 200 && result == Activity.RESULT_OK) {
            String sign = data.getStringExtra("simple_signature_screen_signature_path");
            savePhotosAndSaveForm(sign, null);
        } else if (request == SCAN_APP_FOR_FORM_REQUEST && result == Activity.RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(result, data);
            if (!updateFieldWithScanValue(scanResult.getContents())) {
                Toast.makeText(parentActivity, getString(R.string.form_field_incorrect_scan_value), Toast.LENGTH_SHORT).show();
            }
        } else if (request == SAVE_DEPENDANT_FORM && result == Activity.RESULT_OK) {
            dependentFormDataId = data.getIntExtra("sfa_new_form_result_data_id", 0);
        } else if (request == CLOSE_MAIN_FORM_ON_RETURN) {
            Intent refreshIntent = parentActivity.getIntent();
            refreshIntent.putExtra("sfa_refresh_visit_list", true);
            parentActivity.setResult(Activity.RESULT_CANCELED, refreshIntent);
            finishParent(true);
        }
    }

    /**
     * Returns the last field whose on-close action is SelectCustomerExchangeNow(), or null.
     */
    private SimpleFormItem getSubstituteClientField() {
        SimpleFormItem field = null;
        for (FormTab tab : formContent) {
            for (TabGroup group : tab.getGroups()) {
                for (GroupTable table : group.getGroupTables()) {
                    for (TableRowContainer row : table.getTableRows()) {
                        for (SimpleFormItem item : row.getRowFields()) {
                            if (item.getDependantFieldsList() != null) {
                                for (SfiDependency dip : item.getDependantFieldsList()) {
                                    if (dip.actionOnClose != null
                                            && dip.actionOnClose.equals("SelectCustomerExchangeNow()")) {
                                        field = item;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return field;
    }

    /**
     * Resolves a path [tab id, group id, table id, row index, field index, field number],
     * preferring the scan path over the focus path. Example: {5, 7, 9, 0, 0, 120} takes tab 5,
     * group 7, table 9, first row, first field, and accepts it only if its number is 120. Any
     * lookup error yields null.
     */
    private SimpleFormItem getFocusedField() {
        SimpleFormItem field = null;
        int[] focImpArray = scannedFieldIds != null ? scannedFieldIds : focusedFieldIds;
        try {
            for (int i = 0; i < formContent.size(); i++) {
                FormTab tab = formContent.get(i);
                if (tab.getTabId() == focImpArray[0]) {
                    field = tab.getGroup(focImpArray[1]).getTable(focImpArray[2])
                            .getTableRows().get(focImpArray[3]).getRowFields().get(focImpArray[4]);
                    // A number mismatch means the form changed since the path was recorded; the
                    // search continues with later tabs.
                    if (field.getFieldNum() != focImpArray[5]) {
                        field = null;
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "getFocusedField ex " + e.getMessage());
            field = null;
        }
        // The scan path is used once; later lookups fall back to the focus path.
        scannedFieldIds = null; // not needed any more.
        return field;
    }

    /**
     * @return - true if value can be set or false if validation failed
     */
    private boolean updateFieldWithScanValue(String scanResult) {
        // A missing focused field throws inside the try and yields false, so the caller shows the
        // incorrect-value toast.
        boolean valueSet = false;
        try {
            SimpleFormItem field = getFocusedField();
            // if value in correct format then set new value and perform actions after scan.

            if (SimpleFormItem.validateValue(field.getType(), scanResult, field.getLen1())) {
                field.setVisibleValueInView(scanResult);
                doActionAfterScan(field);
                compareAndHighlightDifferenceForAllFormItem();
                valueSet = true;
            }
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "updateFieldWithScanValue ex " + e.getMessage());
        }
        return valueSet;
    }

    /**
     * This method is executed only after scanning QR or bar code. It executes the onRequest action of every
     * asset-from-QR dependency of the field.
     * 
     * @param field Form item to perform actions on
     */
    private void doActionAfterScan(SimpleFormItem field) {

        // Only rules marked as asset-from-QR run; cancelOnFocusAction is set only after the
        // function ran without throwing.
        if (field.getDependantFieldsList() != null) {
            for (SfiDependency dep : field.getDependantFieldsList()) {
                if (dep.actionOnRequest != null && dep.isAssetFromQrAction()) {
                    SfiFunction function = SfiFunctionFactory.getFunction(field, dep, dep.actionOnRequest, getContext());
                    try {
                        String arg = SfiFunctionParser.getArgString(dep.actionOnRequest);
                        function.executeFunction(arg);
                        // An unknown asset only shows its message; the scanned value stays in the
                        // field.
                        dep.cancelOnFocusAction = true;
                    } catch (AssetNotFoundException ane) {
                        Toast.makeText(parentActivity, ane.getMessageToShow(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Bpower2Logs.Companion.e(TAG, "doActionAfterScan ex " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Only the yes button of the copy question triggers copying.
     */
    @Override
    public void dialogButtonPressed(int request, int button) {
        if (request == COPY_VALUES_DIALOG_ID && button == AlertDialog.BUTTON_POSITIVE) {
            // copy all values to save form
            copyAllFormValues();
        }
    }

    /**
     * Saves a WPP header and one position per changed or defaulted field, keyed by WFP_NR. An
     * existing row for this stage, form, customer and rep is updated, otherwise a new id is taken
     * from range 162. Returns 1 on success, after which the signature is updated or stored.
     */
    private int saveWppFormData() {
        List<TableDataContainer> list = new ArrayList<TableDataContainer>();

        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        ContentValues cv = new ContentValues();
        cv.put("WFW_ID_REP", repId);
        cv.put("WFW_ID_KLIENT", data.customerId);
        cv.put("WFW_ID_ETAP", getArguments().getString("wpp_elements_list_wpp_element_id"));
        cv.put("WFW_ID_FORM", data.formId);
        cv.put("WFW_ENUM_STATUS", 0);
        cv.put("WFW_DATA", df.format(new Date()));
        list.add(new TableDataContainer("WPP_FORM_WYNIK", "WFW_ID", null, cv, true));

        List<String> constantKeys = new ArrayList<String>();
        constantKeys.add("WFP_NR");

        List<ContentValues> cvs = prepareWppData();
        for (ContentValues cvs2 : cvs) {
            list.add(new TableDataContainer("WPP_FORM_WYNIK_POZ", "WFP_ID_WYNIK", constantKeys,
                    cvs2, false));
        }

        // The lookup runs before the write to decide between update and insert.
        Cursor c = SFARuntime
                .getInstance()
                .getSfaDb()
                .getReadableDatabase()
                .rawQuery(
                        "select WFW_ID from WPP_FORM_WYNIK where WFW_ID_ETAP = ? and WFW_ID_FORM  = ? and WFW_ID_KLIENT = ? and WFW_ID_REP = ?",
                        new String[] { getArguments().getString("wpp_elements_list_wpp_element_id"),
                                String.valueOf(data.formId), String.valueOf(data.customerId), repId });

        Integer formId = null;
        int result = 0;
        if (c.moveToFirst()) {
            formId = c.getInt(0);
        }
        if (formId != null) {

            result = DatabaseUtils.getInstance().updateMultipleTablesWithRange(list, formId);
            if (result == 1 && signaturePath != null) {
                FormSignatureSaveTask.updateSignature(signaturePath, formId, 0, FormSignatureSaveTask.WPP_FORM_ENUM);
            }
        } else {
            // The insert fills newPk with generated ids; the first one is the header's, used for
            // the signature.
            List<Integer> newPk = new ArrayList<Integer>();
            result = DatabaseUtils.getInstance().insertToMultipleTablesWithRange(list, newPk, "162");
            if (result == 1 && signaturePath != null) {
                FormSignatureSaveTask.saveNewSignature(signaturePath, FormSignatureSaveTask.WPP_FORM_ENUM, newPk.get(0), 0,
                        data.customerId);
            }
        }
        c.close();

        return result;
    }

    /**
     * Journal entry without comment.
     */
    private void saveDeactivationJournal(int value, int status) {
        saveDeactivationJournal(value, status, null);
    }

    /**
     * Writes one UI_FS_DZIENNIK row with the given result id and status, reason 0, now as time and
     * the optional comment, taking its id from range 166.
     */
    private void saveDeactivationJournal(int value, int status, String comment) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dat = df.format(new Date());
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        ContentValues cv = new ContentValues();
        cv.put("FSZ_ID_WYNIK", value);
        cv.put("FSZ_ID_REP", repId);
        cv.put("FSZ_DATA_CZAS", dat);
        cv.put("FSZ_SLO_STATUS", status);
        cv.put("FSZ_SLO_POWOD", 0);
        if (comment != null) {
            cv.put("FSZ_UWAGI", comment);
        }
        DatabaseUtils.getInstance().saveToTableWithRange("166", "UI_FS_DZIENNIK",
                cv, "FSZ_ID");
    }

    /**
     * Same value rules as prepareUiFormData, but keyed only by the field's business number, so
     * fields sharing a number would share a row.
     */
    private List<ContentValues> prepareWppData() {
        List<ContentValues> list = new ArrayList<ContentValues>();
        for (int i = 0; i < formContent.size(); i++) {
            FormTab tab = formContent.get(i);
            for (int ii = 0; ii < tab.getGroups().size(); ii++) {
                TabGroup printTg = tab.getGroups().get(ii);
                for (int i3 = 0; i3 < printTg.getGroupTables().size(); i3++) {
                    GroupTable printEt2 = printTg.getGroupTables().get(i3);
                    for (int i4 = 0; i4 < printEt2.getTableRows().size(); i4++) {
                        TableRowContainer printRc = printEt2.getTableRows().get(i4);
                        for (int i5 = 0; i5 < printRc.getRowFields().size(); i5++) {
                            SimpleFormItem printField = printRc.getRowFields().get(i5);
                            // Unchanged fields without default values are left out of the
                            // positions.
                            if (!printField.isValueChanged() && !printField.isDefaultValueSet()) {
                                continue;
                            }

                            ContentValues cv = new ContentValues();
                            cv.put("WFP_NR", printField.getUipBdNr());
                            if (printField.getType() == SimpleFormItem.TYPE_DEC && printField.getValue().indexOf(".") == 0) {
                                cv.put("WFP_DEC", "0" + printField.getValue());

                            } else {
                                String value = printField.getValue();
                                if (value != null && value.length() == 0) {
                                    value = null;
                                }
                                cv.put(FormUtils.getUiFormWynikTypeName(printField.getType(), "WFP"), value);
                            }
                            list.add(cv);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Reads the saved WPP positions for this rep, customer, stage and form, taking each row's
     * first column that is neither null nor the text "null", in the order INT, DEC, DATE, TXT,
     * SLO. Values go to fields by business number and into uiData, so setFieldValue later reads
     * them. Returns true only when rows were found.
     */
    private boolean readWppFormData() {

        Cursor c = null;
        boolean result = false;

        try {
            String u = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
            c = SFARuntime
                    .getInstance()
                    .getSfaDb()
                    .getReadableDatabase()
                    .rawQuery(
                            "select * from WPP_FORM_WYNIK join WPP_FORM_WYNIK_POZ on WFW_ID = WFP_ID_WYNIK where WFW_ID_REP = ? and WFW_ID_KLIENT  = ? AND WFW_ID_ETAP = ? AND WFW_ID_FORM = ?",
                            new String[] {
                                    u,
                                    String.valueOf(data.customerId),
                                    getArguments().getString("wpp_elements_list_wpp_element_id"),
                                    String.valueOf(data.formId) });

            if (c.getCount() > 0) {
                Map<Integer, String> wppData = new HashMap<Integer, String>();
                String value = null;
                int uiBdNr = 0;
                while (c.moveToNext()) {
                    // A later row with the same number overwrites an earlier one.
                    uiBdNr = c.getInt(c.getColumnIndex("WFP_NR"));
                    if (!c.isNull(c.getColumnIndex("WFP_INT"))
                            && !c.getString(c.getColumnIndex("WFP_INT")).equalsIgnoreCase("null")) {
                        value = c.getString(c.getColumnIndex("WFP_INT"));
                    } else if (!c.isNull(c.getColumnIndex("WFP_DEC"))
                            && !c.getString(c.getColumnIndex("WFP_DEC")).equalsIgnoreCase("null")) {
                        value = "" + c.getDouble(c.getColumnIndex("WFP_DEC"));
                    } else if (!c.isNull(c.getColumnIndex("WFP_DATE"))
                            && !c.getString(c.getColumnIndex("WFP_DATE")).equalsIgnoreCase("null")) {
                        value = c.getString(c.getColumnIndex("WFP_DATE"));
                    } else if (!c.isNull(c.getColumnIndex("WFP_TXT"))
                            && !c.getString(c.getColumnIndex("WFP_TXT")).equalsIgnoreCase("null")) {
                        value = c.getString(c.getColumnIndex("WFP_TXT"));
                    } else if (!c.isNull(c.getColumnIndex("WFP_SLO"))
                            && !c.getString(c.getColumnIndex("WFP_SLO")).equalsIgnoreCase("null")) {
                        value = c.getString(c.getColumnIndex("WFP_SLO"));
                    } else {
                        // no value in any column: assign empty string
                        // (so later to have String object and not null)
                        value = "";
                    }
                    wppData.put(uiBdNr, value);
                }

                // Creating uiData switches setFieldValue to it even for fields with no saved
                // value, which then show empty.
                uiData = new Hashtable<String, Hashtable>();

                for (int i = 0; i < formContent.size(); i++) {
                    FormTab tab = formContent.get(i);
                    for (int ii = 0; ii < tab.getGroups().size(); ii++) {
                        TabGroup printTg = tab.getGroups().get(ii);
                        for (int i3 = 0; i3 < printTg.getGroupTables().size(); i3++) {
                            GroupTable printEt = printTg.getGroupTables().get(i3);
                            String etStrId = "" + printEt.getTableId();
                            Hashtable etCntainer = uiData.get(etStrId);
                            if (etCntainer == null) {
                                etCntainer = new Hashtable();
                                uiData.put(etStrId, etCntainer);
                            }

                            for (int i4 = 0; i4 < printEt.getTableRows().size(); i4++) {
                                TableRowContainer printRc = printEt.getTableRows().get(i4);
                                String rcStrId = "" + printRc.getRowId();
                                Hashtable rowContainer = (Hashtable) etCntainer.get(rcStrId);
                                if (rowContainer == null) {
                                    rowContainer = new Hashtable();
                                    etCntainer.put(rcStrId, rowContainer);
                                }

                                for (int i5 = 0; i5 < printRc.getRowFields().size(); i5++) {
                                    SimpleFormItem printField = printRc.getRowFields().get(i5);

                                    // Fields without a saved value keep what they had and add no
                                    // uiData entry.
                                    value = wppData.get(printField.getUipBdNr());
                                    if (value != null) {
                                        printField.setValue(value);
                                        rowContainer.put("" + printField.getFieldNum(), value);
                                    }
                                }
                            }
                        }
                    }
                }
                result = true;
            }

        } catch (Exception e) {
            Bpower2Logs.Companion.e("BuildNewFormTask", "readWppFormData exeception: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * @return limit label for the given WPP field or null if the field has no limit
     */
    private String getWppFieldLimit(String index) {

        // Limits come from WPP_ETAP_POLE for the field number and the current stage. Example: min
        // 5 and max 5 uses the single label with [MIN] as 5; min 5 and max 10 uses the double
        // label. Values that do not parse as integers fall back to the double label, and a missing
        // or "null" min means no label.
        String limitInfo = null;
        String exchangeElementId = getArguments().getString("wpp_elements_list_wpp_element_id");
        String min = null;
        String max = null;
        Cursor c = SFARuntime
                .getInstance()
                .getSfaDb()
                .getReadableDatabase()
                .rawQuery(
                        "select WEP_MIN, WEP_MAX from WPP_ETAP_POLE where WEP_NR = ? and WEP_ID_ETAP = ?",
                        new String[] { index, exchangeElementId });
        if (c.moveToFirst()) {
            min = c.getString(0);
            max = c.getString(1);
        }
        c.close();
        if (min == null || min.equals("null")) {
            return limitInfo;
        }

        // parseInt fails on a null or decimal max, leaving single false.
        boolean single = false;
        try {
            single = Integer.parseInt(min) == Integer.parseInt(max);
        } catch (Exception e) {

        }
        String strValue = "";
        if (single) {
            strValue = SFARuntime.getInstance().getAppContext().getString(R.string.wpp_single_limit_label)
                    .replaceAll("\\[MIN\\]", min);
        } else {
            strValue = SFARuntime.getInstance().getAppContext().getString(R.string.wpp_double_limit_label)
                    .replaceAll("\\[MIN\\]", min).replaceAll("\\[MAX\\]", max);
        }

        limitInfo = strValue;

        return limitInfo;
    }

    /**
     * Clears the old placeholder rows, then stores header and positions with id argument 0;
     * closeScreenWithSuccess later moves them to the real FSW_ID. The header has subtype 2 for the
     * asset install form, 1 otherwise. Returns true when the insert succeeded.
     */
    private boolean saveSpecialFormData(String signaturePath) {
        deleteTempFormData();

        // A visit is created when the form has none, so FSW_ID_REF points to a real visit.
        if (data.formReferenceId == 0) {
            CustomerVisit visit = new CustomerVisit(data.customerId, data.merchantId, visitDay);
            visit.addVisit(data.startDate);
            data.formReferenceId = visit.getVisitId();
        }

        List<TableDataContainer> list = new ArrayList<TableDataContainer>();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Subtype 2 marks the asset install form; the existence lookup below filters on the same
        // subtype.
        int formSubtype = 1;
        int assetsInstallFormId = SysRegistryUtils.getInstance().getRegistryValue("customer_assets_install_form_id", 0);
        if (data.formId == assetsInstallFormId) {
            formSubtype = 2;
        }

        ContentValues cv = new ContentValues();
        cv.put("FSW_ENUM_TYP", formSubtype);
        cv.put("FSW_ENUM_REF", data.locationEnum);
        cv.put("FSW_ID_REF", data.formReferenceId);
        cv.put("FSW_ID_FORM", data.formId);
        cv.put("FSW_ENUM_STAN", 0);
        cv.put("FSW_DATA_CZAS", df.format(new Date()));
        list.add(new TableDataContainer("UI_FS_WYNIK", "FSW_ID", null, cv, true));

        List<String> constantKeys = new ArrayList<String>();
        constantKeys.add("FSP_NR");
        constantKeys.add("FSP_KOLUMNA");
        constantKeys.add("FSP_WIERSZ");

        List<ContentValues> cvs = prepareSpecialFormData(formContent);
        for (ContentValues cvs2 : cvs) {
            list.add(new TableDataContainer("UI_FS_WYNIK_POZ", "FSP_ID_WYNIK",
                    constantKeys, cvs2, false));
        }

        // The first row's id decides: a non-zero id means this reference already has a saved
        // result of this form and subtype.
        Cursor c = SFARuntime
                .getInstance()
                .getSfaDb()
                .getReadableDatabase()
                .rawQuery(
                        "select FSW_ID from UI_FS_WYNIK where FSW_ID_REF = ? and FSW_ID_FORM  = ? and FSW_ENUM_TYP = ?",
                        new String[] { String.valueOf(data.formReferenceId), String.valueOf(data.formId),
                                String.valueOf(formSubtype) });

        // All rows go in with the placeholder id 0.
        int result = DatabaseUtils.getInstance().insertLocallyWithoutRange(list, 0);

        if (result == 1) {

            Integer formId = null;

            if (c.moveToFirst()) {
                formId = c.getInt(0);
            }

            // For a record saved before, the signature is stored as a blob with reference 0 and
            // type 11, which deleteTempFormData also clears; otherwise a journal row with status
            // 11051 and id 0 is written and the signature saved as new.
            if (formId != null && formId != 0) {
                if (signaturePath != null) {
                    DaneTransBlob dTrans = new DaneTransBlob(signaturePath, ".pdf");
                    dTrans.setReferenceId(0);
                    dTrans.setEnumType(11);
                    dTrans.setCustomerId(data.customerId);
                    String[] arr = DaneTransBlob.getFilePathParts(signaturePath);
                    dTrans.setDirectoryName(arr[0]);
                    dTrans.setFileName(arr[1]);
                    ContentValues photoCv = dTrans.prepareValuesForInsert();
                    photoCv.put("DTB_ID", 0);
                    TableDataContainer tdc = new TableDataContainer("DANE_TRANS_BLOB",
                            "DTB_ID", null, photoCv, true);
                    List<TableDataContainer> photoList = new ArrayList<TableDataContainer>();
                    photoList.add(tdc);
                    DatabaseUtils.getInstance().insertLocallyWithoutRange(photoList, 0);
                    this.signaturePath = signaturePath;
                }

            } else {
                // The journal row with result id 0 is re-pointed to the real id by
                // updateSpecialFormDataReference.
                saveDeactivationJournal(0, 11051);
                if (signaturePath != null) {
                    FormSignatureSaveTask.saveNewSignature(signaturePath, FormSignatureSaveTask.FS_FORM_ENUM, 0, 0,
                            data.customerId);
                    this.signaturePath = signaturePath;
                }
            }
            c.close();
        }
        return result == 1;
    }

	/**
	 * Unlike the other preparers, every field with a non-empty value is stored whether or not it
	 * changed; simple tables use column "0", grids the column id at the field's index.
	 */
	private static List<ContentValues> prepareSpecialFormData(Vector<FormTab> formContent) {
		final List<ContentValues> formValues = new ArrayList<>();
		if(formContent == null) return formValues;
		for(int tabCount = 0; tabCount < formContent.size(); tabCount++) {
			FormTab tcf = formContent.get(tabCount);
			for(int grpCount =0; grpCount < tcf.getGroups().size(); grpCount++) {
				TabGroup fGrp = tcf.getGroups().get(grpCount);
				for(int tableCount =0; tableCount < fGrp.getGroupTables().size(); tableCount++) {
					GroupTable tab = fGrp.getGroupTables().get(tableCount);
					for (int rowCount = 0; rowCount < tab.getTableRows().size(); rowCount++) {
						TableRowContainer trc = tab.getTableRows().get(rowCount);
						for (int fieldCount = 0; fieldCount < trc.getRowFields().size(); fieldCount++) {
							SimpleFormItem sfi = trc.getRowFields().get(fieldCount);
							System.err.println("prepareSpecialFormData "+ sfi.getFieldNum()+" "+sfi.getValue() +" "+ sfi.isValueChanged() + " "+ sfi.isDefaultValueSet());
							// Only non-empty values are stored, so the null conversion below never
							// applies here.
							if(sfi.getValue() != null && !sfi.getValue().isEmpty()) {
								ContentValues cv = new ContentValues();
								cv.put("FSP_NR", String.valueOf(sfi.getUipBdNr()));
								if(tab.getType() == GroupTable.TYPE_SIMPLE) {
									cv.put("FSP_WIERSZ", trc.getRowId());
									cv.put("FSP_KOLUMNA", "0");
								} else {
									TableColumnContainer tcc = tab.getTableColumns().get(fieldCount);
									cv.put("FSP_WIERSZ", trc.getRowId());
									cv.put("FSP_KOLUMNA", tcc.getColumnId());
								}
								if (sfi.getType() == SimpleFormItem.TYPE_DEC && sfi.getValue().indexOf(".") == 0) {
									cv.put("FSP_DEC", "0" + sfi.getValue());
								}
								else {
									String val = sfi.getValue();
									if (val != null && val.length() == 0) {
										val = null;
									}
									cv.put(FormUtils.getUiFormWynikTypeName(sfi.getType(),"FSP"),val);
								}
								formValues.add(cv);
							}
						}
					}
				}
			}
		}
		return formValues;
	}

	/**
	 * Reads the saved FS positions for the reference and form into a map of business number, row,
	 * then value. Each field takes the value for its number and row; non-empty values are also put
	 * into uiData. The first row's FSW_ID becomes uiId. Returns false when nothing was found or
	 * reading failed.
	 */
	private boolean readSpecialFormData(int refId) {
		System.err.println("readDeactFormData start " + data.formReferenceId + " " + data.formId);
		Cursor cur = null;
		try {
			cur = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
					"select * from UI_FS_WYNIK join UI_FS_WYNIK_POZ on FSW_ID = FSP_ID_WYNIK where FSW_ID_REF = ? AND FSW_ID_FORM = ?",
					new String[]{String.valueOf(refId), String.valueOf(data.formId)});
			if(cur.getCount() <= 0) return false;

			System.err.println("readDeactFormData has data");
			// field number -> (row id -> saved value)
			Map<Integer, Map<Integer, String>> savedValues = new HashMap<>();
			// A repeated number and row keeps the last value read.
			while(cur.moveToNext()) {
				int fieldNr = cur.getInt(cur.getColumnIndex("FSP_NR"));
				Map<Integer, String> rowValues = savedValues.get(fieldNr);
				if(rowValues == null) {
					rowValues = new HashMap<>();
					savedValues.put(fieldNr, rowValues);
				}
				int rowNr = cur.getInt(cur.getColumnIndex("FSP_WIERSZ"));
				rowValues.put(rowNr, FormUtils.getValue("FSP", cur));
				// uiId is set only once, so an id already known is kept.
				if(uiId == 0) {
					uiId = cur.getInt(cur.getColumnIndex("FSW_ID"));
				}
			}

			uiData = new Hashtable<>();
			for(FormTab tcf :formContent) {
				for(TabGroup fGrp: tcf.getGroups()) {
					for(GroupTable tab: fGrp.getGroupTables()) {
						String tableKey = "" + tab.getTableId();
						Hashtable tableData = uiData.get(tableKey);
						if(tableData == null) {
							tableData = new Hashtable<>();
							uiData.put(tableKey, tableData);
						}
						for (TableRowContainer trc: tab.getTableRows()) {
							int rowId = trc.getRowId();
							Hashtable rowData = (Hashtable) tableData.get("" + rowId);
							if(rowData == null) {
								rowData = new Hashtable<>();
								tableData.put("" + rowId, rowData);
							}
							for (SimpleFormItem sfi : trc.getRowFields()) {
								// A field whose number was saved but not for its row gets a null
								// value.
								Map<Integer, String> rowValues = savedValues.get(sfi.getUipBdNr());
								if(rowValues != null) {
									sfi.setValue(rowValues.get(rowId));
								}
								if(sfi.getValue() != null && sfi.getValue().length() > 0) {
									rowData.put("" + sfi.getFieldNum(), sfi.getValue());
								}
							}
						}
					}
				}
			}
			return true;
		} catch(Exception ex) {
			Bpower2Logs.Companion.e(NewFormFragment.class.getSimpleName(), "readWppFormData exeception: " + ex.getMessage());
			return false;
		} finally {
			if(cur != null) {
				cur.close();
			}
		}
	}

	public SfaDialogManager getSfaDialogManager(){
		return dialogManager;
	}

	/**
	 * Shows the form-close event dialogs for this customer and form (dialog type 2, value id the
	 * form reference). When all are shown the activity finishes if closeFormAfterSave is set,
	 * passing closeAfterShowed as the refresh flag.
	 */
	private void showSfaMessagesOnExit(final boolean closeAfterShowed) {
		dialogManager = new SfaDialogManager(parentActivity);
		dialogManager.setFormDataId(uiId);
		dialogManager.setAllDialogsShowedListener(()->{
			if (closeFormAfterSave) {
				finishParent(closeAfterShowed);
			}
		});

		// The form's reference id is sent as the value id of the dialogs.
		int dialogType = 2;
		int formId = data.formId;
		int formValueId = data.formReferenceId;
		dialogManager.showEventDialog(SfaDialogItem.DialogEvent.FORM_CLOSE_EVENT,data.customerId+"",dialogType,formId,formValueId);
	}

	/**
	 * Inserts a new AUDYT_DZIEN header: author is the current rep, subject the coached rep, type
	 * and date taken from fields bound to ADZ_SLO_TYP and ADZ_DATA, start time from
	 * formEditionStart and end time now, with an id from range 161. Returns the ADZ_ID held in cv
	 * after the save, or 0 when the save reports a negative result.
	 */
	public long saveCoachingHeader() {
		String repId = SFARuntime.getInstance().getSfaPersistence().getRepId(false);
		ContentValues cv = new ContentValues();
		cv.put("ADZ_ID_AUTOR",repId);
		cv.put("ADZ_ID_REP", coachedRepId);
		cv.put("ADZ_OBECNOSC",1);
		cv.put("ADZ_ENUM_TYP",2);

		for(FormTab tcf :formContent) {
			for(TabGroup fGrp: tcf.getGroups()) {
				for(GroupTable tab: fGrp.getGroupTables()) {
					for (TableRowContainer trc: tab.getTableRows()) {
						for (SimpleFormItem sfi : trc.getRowFields()) {
							// Fields are matched by their database column name, ignoring case.
							if(sfi.getUipBdNazwa() != null && sfi.getUipBdNazwa().equalsIgnoreCase("ADZ_SLO_TYP")) {
								cv.put("ADZ_SLO_TYP",sfi.getValue());
							} else if(sfi.getUipBdNazwa() != null && sfi.getUipBdNazwa().equalsIgnoreCase("ADZ_DATA") ){
								cv.put("ADZ_DATA",sfi.getValue());
							}
						}
					}
				}
			}
		}
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");

		cv.put("ADZ_POCZATEK",sdf.format(formEditionStart));
		cv.put("ADZ_KONIEC",sdf.format(new Date()));
		cv.put("ADZ_ZAKONCZONY",1);

		// A negative result means the header was not saved and the caller gets 0.
		int res = DatabaseUtils.getInstance().saveToTableWithRange("161", "AUDYT_DZIEN", cv, "ADZ_ID");
		if(res < 0) return 0;

		return cv.getAsInteger("ADZ_ID");
	}

	/**
	 * Refreshes an existing header's end time and the type and date from their bound fields.
	 */
	private void updateCoachingHeader(int coachingId) {
		ContentValues cv = new ContentValues();

		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss");
		cv.put("ADZ_KONIEC",sdf.format(new Date()));

		for(FormTab tcf :formContent) {
			for(TabGroup fGrp: tcf.getGroups()) {
				for(GroupTable tab: fGrp.getGroupTables()) {
					for (TableRowContainer trc: tab.getTableRows()) {
						for (SimpleFormItem sfi : trc.getRowFields()) {
							if(sfi.getUipBdNazwa() != null && sfi.getUipBdNazwa().equalsIgnoreCase("ADZ_SLO_TYP")) {
								cv.put("ADZ_SLO_TYP",sfi.getValue());
							} else if(sfi.getUipBdNazwa() != null && sfi.getUipBdNazwa().equalsIgnoreCase("ADZ_DATA") ){
								cv.put("ADZ_DATA",sfi.getValue());
							}
						}
					}
				}
			}
		}

		DatabaseUtils.getInstance().updateRow("AUDYT_DZIEN", cv, "ADZ_ID", coachingId);
	}

	/**
	 * Saves or updates the coaching header, then the FS result with type 3 and reference enum 4
	 * pointing at the header, with positions for fields whose business number is over 100. An
	 * existing result is updated; a new one is inserted with an id from range 165 and journalled
	 * with the current coaching status. Returns 1 on success, 0 when the header could not be
	 * saved.
	 */
	private int saveCoachingForm(String signaturePath) {
		int coachingId = coachingDataRefId;
		if(coachingId == 0) {
			coachingId = (int)saveCoachingHeader();
		} else {
			updateCoachingHeader(coachingId);
		}
		int res = 0;
		if(coachingId == 0) return res;

		List<TableDataContainer> saveFormList = new ArrayList<>();
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ContentValues cvWynik = new ContentValues();

		// Type 3 and reference enum 4 tie this result to the coaching header rather than to a
		// visit.
		cvWynik.put("FSW_ENUM_TYP",3);
		cvWynik.put("FSW_ENUM_REF",4);
		cvWynik.put("FSW_ID_REF",coachingId);
		cvWynik.put("FSW_ID_FORM",data.formId);
		cvWynik.put("FSW_ENUM_STAN",0);
		cvWynik.put("FSW_DATA_CZAS",sdf.format(new Date()));

		saveFormList.add(new TableDataContainer("UI_FS_WYNIK", "FSW_ID", null, cvWynik, true));

		List<String> pozFormFields = new ArrayList<String>();
		pozFormFields.add("FSP_NR");
		pozFormFields.add("FSP_KOLUMNA");
		pozFormFields.add("FSP_WIERSZ");

		List<ContentValues> formValues = prepareCoachingData();
		for(ContentValues fpCv :formValues) {
			saveFormList.add(new TableDataContainer("UI_FS_WYNIK_POZ", "FSP_ID_WYNIK", pozFormFields, fpCv,false));
		}
		// An existing result keeps its id and its signature is updated in place.
		if (fsWynikId != 0) {
			res = DatabaseUtils.getInstance().updateMultipleTablesWithRange(saveFormList,fsWynikId);
			if(res == 1 && signaturePath != null) {
				//we need to update signature
				FormSignatureSaveTask.updateSignature(signaturePath,fsWynikId,0, FormSignatureSaveTask.FS_FORM_ENUM);
			}
		} else {
			// The journal row is written right after the insert attempt, taking the first
			// generated id as the result id.
			List<Integer> generatedIds = new ArrayList<Integer>();

			res = DatabaseUtils.getInstance().insertToMultipleTablesWithRange(saveFormList,generatedIds,"165");
			saveDeactivationJournal(generatedIds.get(0),coachingStatus);
			if(res == 1 && signaturePath != null) {
				//we need to insert signature
				FormSignatureSaveTask.saveNewSignature(signaturePath,FormSignatureSaveTask.FS_FORM_ENUM,generatedIds.get(0),0, data.customerId);
			}
		}

		return res;
	}

	/**
	 * Same value rules as prepareUiFormData, but keyed by business number with row and column.
	 */
	private List<ContentValues> prepareCoachingData() {
		final List<ContentValues> formValues = new ArrayList<>();

		for(int tabCount = 0; tabCount < formContent.size(); tabCount++) {
			FormTab tcf = formContent.get(tabCount);
			for(int grpCount =0; grpCount < tcf.getGroups().size(); grpCount++) {
				TabGroup fGrp = tcf.getGroups().get(grpCount);
				for(int tableCount =0; tableCount < fGrp.getGroupTables().size(); tableCount++) {
					GroupTable tab = fGrp.getGroupTables().get(tableCount);
					for (int rowCount = 0; rowCount < tab.getTableRows().size(); rowCount++) {
						TableRowContainer trc = tab.getTableRows().get(rowCount);
						for (int fieldCount = 0; fieldCount < trc.getRowFields().size(); fieldCount++) {
							SimpleFormItem sfi = trc.getRowFields().get(fieldCount);
							// Fields with business number 100 or less are not stored as positions,
							// and only changed or defaulted fields are stored.
							if(sfi.getUipBdNr() > 100 && (sfi.isValueChanged() || sfi.isDefaultValueSet())) {
								ContentValues cv = new ContentValues();
								cv.put("FSP_NR", String.valueOf(sfi.getUipBdNr()));
								if(tab.getType() == GroupTable.TYPE_SIMPLE) {
									cv.put("FSP_WIERSZ", trc.getRowId());
									cv.put("FSP_KOLUMNA", "0");
								} else {
									TableColumnContainer tcc = tab.getTableColumns().get(fieldCount);
									cv.put("FSP_WIERSZ", trc.getRowId());
									cv.put("FSP_KOLUMNA", tcc.getColumnId());
								}
								if (sfi.getType() == SimpleFormItem.TYPE_DEC && sfi.getValue() != null && sfi.getValue().indexOf(".") == 0) {
									cv.put("FSP_DEC", "0" + sfi.getValue());
								}
								else {
									String val = sfi.getValue();
									if (val != null && val.length() == 0) {
										val = null;
									}
									cv.put(FormUtils.getUiFormWynikTypeName(sfi.getType(),"FSP"),val);
								}
								formValues.add(cv);
							}
						}
					}
				}
			}
		}
		return formValues;
	}

	/**
	 * A signature is required when the form's first assignment has status 3 or 4; no assignment
	 * means not required.
	 */
	public boolean isSignatureObligatory() {
		boolean signatureObligatory = false;

		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		String selectForm = "select UIS_ENUM_STATUS from UI_PRZYPISANIE where UIS_ID_FORM = ?";

		Cursor cur = db.rawQuery(selectForm, new String[]{""+data.formId});

		int formStatus = 0;
		if (cur.moveToFirst())
			formStatus = cur.getInt(0);
		cur.close();

		if(formStatus == 3 ||
				formStatus == 4)
			signatureObligatory = true;

		return signatureObligatory;
	}


	/**
	 * A stored value record uses the prodinfo signature; otherwise uiId is looked up as a normal
	 * UI form in normal mode, or as an FS form in the other modes.
	 */
	private String readSignaturePath() {
		String signaturePath = null;

		if(data.currentFormValuesId !=0) {
			signaturePath =FormSignatureSaveTask.getSignaturePath(data.currentFormValuesId,0,FormSignatureSaveTask.NEW_FORM_PRODINFO_ENUM);
		} else {
			if(mode == MODE_NORMAL_FORM) {
				signaturePath = FormSignatureSaveTask.getSignaturePath(uiId,0,FormSignatureSaveTask.NEW_FORM_UI_ENUM);
			} else {
				signaturePath = FormSignatureSaveTask.getSignaturePath(uiId,0,FormSignatureSaveTask.FS_FORM_ENUM);
			}
		}

		return signaturePath;
	}

	/**
	 * Wakes every thread waiting in waitForMenuData.
	 */
	private synchronized void notifyMenu() {
		menuDataReady = true;
		notifyAll();
	}

	/**
	 * Monitoring screens give each field access to their monitoring data; other hosts leave it
	 * unset.
	 */
	public void setMonitoringDataAccess(SimpleFormItem fi) {
		if(parentActivity instanceof MonitoringHeaderScreen){
			MonitoringHeaderScreen activity = (MonitoringHeaderScreen)parentActivity;

			fi.setMonitoringDataAccess(activity.getMonitoringDataAccess());
			fi.setAdditionalMonitoringDataAccess(activity.getAdditionalMonitoringDataAccess());
		}
	}

	/**
	 * Applies the function to every field of every tab in tree order.
	 */
	private void traverseFormAndApplyFuction(NewFormFragment.NewFormFunction nff) {
		for(FormTab tcf :formContent) {
			for(TabGroup fGrp: tcf.getGroups()) {
				for(GroupTable tab: fGrp.getGroupTables()) {
					for (TableRowContainer trc: tab.getTableRows()) {
						for (SimpleFormItem sfi : trc.getRowFields()) {
							nff.performFunctionOnField(sfi);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs the after-load actions of the whole form; TabBuilder calls it each time a tab is built,
	 * so these actions must tolerate running more than once.
	 */
	private void executeAfterDataLoadedFunctions() {
		traverseFormAndApplyFuction(sfi->executeFieldAfterLoadedFunctions(sfi));
	}

	/**
	 * Errors are logged per action so the remaining actions still run.
	 */
	private void executeFieldAfterLoadedFunctions(SimpleFormItem sfi) {
		if(sfi.getDependantFieldsList()==null) return;

		for(SfiDependency sfiDep :sfi.getDependantFieldsList()) {
			if(sfiDep.actionAfterDataLoaded != null) {
				SfiFunction sFunc = SfiFunctionFactory.getFunction(sfi, sfiDep, sfiDep.actionAfterDataLoaded, getContext());
				try {
					sFunc.executeFunction(SfiFunctionParser.getArgString(sfiDep.actionAfterDataLoaded));
				} catch(Exception ex) {
					Bpower2Logs.Companion.e(TAG, "Parsing function exception " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reuses the blob of type 23 tied to uiId, or takes a new id from range 144, and encodes the
	 * pdf as Base64 named by that id. A new pdf is saved and added to the repository; an existing
	 * one is updated and its repository element gets a higher version, or is added if missing.
	 * Success closes the form with the pdf path when it should be shown; failure shows an error
	 * and clears the temporary data.
	 */
	private void savePdf(PdfReportPojo pdfReportPojo) {
		boolean isNewPdf;
		boolean result = false;
		int pdfId = 0;
		Bpower2Logs.Companion.i(TAG, "savePdf start");

		// With no saved result the pdf is always new.
		if(uiId != 0)
			pdfId = DaneTransBlob.getId(uiId, 23);
		if(pdfId == 0) {
			pdfId = DatabaseUtils.getInstance().getNextRangeId("144", "DANE_TRANS_BLOB");
			isNewPdf = true;
		} else {
			isNewPdf = false;
		}

		String pdfIdFileName = pdfId + "";
		String encodedPdfString = FormUtils.convertPdfToBase64(pdfReportPojo.filePath, pdfIdFileName);
		Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "SavePdf pdfId " + pdfId + " isNewPdf "+ isNewPdf);
		// A failed encoding leaves result false and leads to the error dialog.
		if (encodedPdfString != null) {
			if(isNewPdf) {
				boolean resNewPdf = saveNewPdfInDb(encodedPdfString);
				if (resNewPdf) {
					result = addPdfToRepo(pdfReportPojo, pdfIdFileName);
					Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "saveNewPdfInDb res " + result);
				}
			} else {
				//update pdf in db
				result = updatePdfInDb(encodedPdfString, pdfId);
				Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "UpdatePdfInDb res " + result);
				if(getRepoElementId(pdfIdFileName) != 0) {
					//there is such Pdf in repo already, bump its version.
					updatePdfVersionInRepo(pdfIdFileName);
				} else {
					//new PDF in repo
					result = addPdfToRepo(pdfReportPojo, pdfIdFileName);
					Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "AddPdfToRepo res " + result);
				}
			}
		}
		// The pdf blob id goes to closeScreenWithSuccess so an FS result can be linked to it.
		if(result) {
			String resPdf = null;
			if(pdfReportPojo.showPdf)
				resPdf = pdfReportPojo.filePath;
			closeScreenWithSuccess(uiId,resPdf, pdfId);
		} else {
			Bpower2Logs.Companion.e(NewFormFragment.class.getSimpleName(), "Save pdf result false");
			handlePdfGenerationError();
		}

	}

	/**
	 * Deleting the temporary rows here keeps a failed save from leaving id-0 rows behind.
	 */
	private void handlePdfGenerationError() {
		DialogFactory.getAlertDialog(parentActivity, getString(R.string.generate_pdf_error)).show();
		deleteTempFormData();
	}

	/**
	 * Returns 0 when no element with object enum 3 refers to the id.
	 */
	private int getRepoElementId(String idObiect) {
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor cursor = db.query("REPO_ELEMENT", new String[]{"RTL_ID"}, "RTL_ID_OBIEKT=? AND RTL_ENUM_OBIEKT=?",
				new String[]{idObiect, "3"}, null, null, null);
		int repoElementId = 0;
		if(cursor.moveToFirst()) {
			repoElementId = cursor.getInt(0);
		}
		cursor.close();
		return repoElementId;
	}

	/**
	 * Example: version 2 becomes 3.
	 */
	public void updatePdfVersionInRepo(String idObiect) {
		SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
		Cursor cursor = db.query("REPO_ELEMENT", new String[]{"RTL_ID, RTL_WERSJA"}, "RTL_ID_OBIEKT=? AND RTL_ENUM_OBIEKT=?",
				new String[]{idObiect, "3"}, null, null, null);
		int repoElementId = 0;
		int repoElementVersion = 0;
		if(cursor.moveToFirst()) {
			repoElementId = cursor.getInt(0);
			repoElementVersion = cursor.getInt(1);
		}
		cursor.close();

		ContentValues cv = new ContentValues();
		cv.put("RTL_WERSJA",repoElementVersion+1);

		DatabaseUtils.getInstance().updateRow("REPO_ELEMENT", cv, "RTL_ID", repoElementId);
	}

    /**
     * Function interface for performing various traversals over the underlying form structure.
     */
    interface NewFormFunction {
        void performFunctionOnField(SimpleFormItem item);
    }

    /**
     * Adds a repository element of object enum 3 with version 1 for the pdf id, taking an id from
     * range 157. Returns false when the target repository is not found or the save fails.
     */
    private boolean addPdfToRepo(PdfReportPojo pojo, String objectId) {
        int repoId = getRepoId(pojo);
        boolean saved = false;
        if (repoId != 0) {
            ContentValues values = new ContentValues();
            values.put("RTL_ID_REPO", repoId);
            values.put("RTL_ID_AUTOR", SFARuntime.getInstance().getSfaPersistence().getRepId(false));
            values.put("RTL_ENUM_TYP", pojo.repoElType);
            values.put("RTL_WERSJA", 1);
            values.put("RTL_NAZWA", pojo.repoElName);
            values.put("RTL_OPIS", pojo.repoElDescription);
            values.put("RTL_SLO_RODZAJ", pojo.repoElDictionary);
            values.put("RTL_SORT", 1);
            values.put("RTL_AKTYW", 1);
            values.put("RTL_ENUM_OBIEKT", 3);
            values.put("RTL_ID_OBIEKT", objectId);
            if (DatabaseUtils.getInstance().saveToTableWithRange("157", "REPO_ELEMENT", values, "RTL_ID") == 1) {
                saved = true;
            }
        }
        return saved;
    }

    /**
     * The repository is found by its external id and type; 0 when none matches.
     */
    private int getRepoId(PdfReportPojo pojo) {
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .query("REPOZYTORIUM", new String[]{"RTM_ID"}, "RTM_EXID=? AND RTM_ENUM_TYP=?",
                        new String[]{pojo.repoExid, pojo.repoEnum}, null, null, null);
        int repoId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return repoId;
    }

    /**
     * New blob of type 23 for the customer, referencing uiId when one is known; true when save
     * returns a non-zero id.
     */
    private boolean saveNewPdfInDb(String path) {
        DaneTransBlob blob = new DaneTransBlob(path, "pdf");
        blob.setCustomerId(data.customerId);
        blob.setEnumType(23);
        if (uiId != 0) {
            blob.setReferenceId(uiId);
        }
        return blob.save() != 0;
    }

    /**
     * Rewrites the content of the existing blob with that id.
     */
    private boolean updatePdfInDb(String path, int blobId) {
        DaneTransBlob blob = new DaneTransBlob(path, "pdf");
        blob.setId(blobId);
        return blob.update();
    }

    /**
     * Matches on reference and form only, so results of any subtype count; 0 when none.
     */
    private int getSpecialFormDataId() {
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select FSW_ID from UI_FS_WYNIK where FSW_ID_REF = ? and FSW_ID_FORM  = ?",
                        new String[]{String.valueOf(data.formReferenceId), String.valueOf(data.formId)});
        int resultId = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return resultId;
    }

    /**
     * Removes every placeholder row keyed 0: journal rows, the blob with id 0, type 11 blobs with
     * owner 0, positions and the header. Called before each FS save, on cancel and after pdf
     * errors.
     */
    private void deleteTempFormData() {
        DatabaseUtils.getInstance().deleteFormTable("0", "UI_FS_DZIENNIK", "FSZ_ID_WYNIK");
        DatabaseUtils.getInstance().localDelete("DANE_TRANS_BLOB", new String[]{"DTB_ID"}, new String[]{"0"});
        DatabaseUtils.getInstance()
                .deleteFormTableWithMultipleKeys("DANE_TRANS_BLOB", new String[]{"DTB_ID_OBIEKT1", "DTB_ENUM_TYP"},
                        new String[]{"0", "11"}, false);
        DatabaseUtils.getInstance().localDelete("UI_FS_WYNIK_POZ", new String[]{"FSP_ID_WYNIK"}, new String[]{"0"});
        DatabaseUtils.getInstance().localDelete("UI_FS_WYNIK", new String[]{"FSW_ID"}, new String[]{"0"});
    }

    /**
     * Runs the "after data saved" actions of all field dependencies.
     *
     * @return false if a report could not be generated, true otherwise.
     */
    private boolean executeActionsAfterDataSaved() {
        // Report failures are the only ones that change the result; other function errors are
        // ignored and every action still runs.
        boolean allReportsGenerated = true;
        for (FormTab tab : formContent) {
            for (TabGroup group : tab.getGroups()) {
                for (GroupTable table : group.getGroupTables()) {
                    for (TableRowContainer row : table.getTableRows()) {
                        for (SimpleFormItem item : row.getRowFields()) {
                            if (item.getDependantFieldsList() != null) {
                                for (SfiDependency dependency : item.getDependantFieldsList()) {
                                    if (dependency.actionAfterDataSaved != null
                                            && dependency.actionAfterDataSaved.length() > 0) {
                                        SfiFunction function = SfiFunctionFactory.getFunction(item, dependency,
                                                dependency.actionAfterDataSaved, getContext());
                                        try {
                                            function.executeFunction(
                                                    SfiFunctionParser.getArgString(dependency.actionAfterDataSaved));
                                        } catch (ReportNotGeneratedException e) {
                                            allReportsGenerated = false;
                                        } catch (DependancyException | SfiFunctionParsingException e) {
                                            // other function errors do not affect the result
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return allReportsGenerated;
    }

    /**
     * Clearing the path hides the scan item on the next menu refresh.
     */
    public void clearFocusIds() {
        this.focusedFieldIds = null;
    }

    /**
     * Requires the view to exist; shows the message in the header line.
     */
    public void setHeaderText(String headMsg) {
        TextView headTv = (TextView) this.fragmentView.findViewById(R.id.form_header_message);
        headTv.setText(headMsg);
        headTv.setVisibility(View.VISIBLE);
    }

    public int getFormId() {
        return formId;
    }

    /**
     * Shown when an on-close rule finds two fields whose values differ; the save has already
     * stopped, so the dialog only informs.
     */
    private void showDifferenceFieldAlertDialog(final String value, final String valueHint) {
        // The first VALUE_KEY receives value and the second receives valueHint, both as written.
        final String dialogMessage = getString(R.string.difference_field_values_alert_dialog_label).
                replaceFirst("VALUE_KEY", Matcher.quoteReplacement(value)).
                replaceFirst("VALUE_KEY", Matcher.quoteReplacement(valueHint));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        AlertDialog dialog = alertDialogBuilder
                .setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.button_ok_label), (dialog1, id) -> dialog1.cancel())
                .create();
        dialog.show();
    }

    /**
     * Runs the comparison task over all fields after a scan, a focus loss or building a group.
     */
    private void compareAndHighlightDifferenceForAllFormItem() {
        List<SimpleFormItem> simpleFormItemList = getSimpleFormItemList();
        CompareAndHighlightDifference task = new CompareAndHighlightDifference(simpleFormItemList);
        task.execute();
    }

    /**
     * Flattens the tree in the same order as the nested loops elsewhere.
     */
    private List<SimpleFormItem> getSimpleFormItemList() {
        return formContent.stream()
                .flatMap(formTab -> formTab.getGroups().stream())
                .flatMap(formGroup -> formGroup.getGroupTables().stream())
                .flatMap(groupTable -> groupTable.tableRows.stream())
                .flatMap(tableRowContainer -> tableRowContainer.getRowFields().stream())
                .collect(Collectors.toList());
    }

    /**
     * Check various events related to edit fields' data.
     */
    class DataChangedVerifier extends AsyncTask<Void, Void, Integer> {

        /**
         * prepareData makes each field prepare its value for saving and write it into the XML;
         * without it the UIPole elements stay empty.
         */
        private boolean prepareData;

        private boolean savePhotos;

        private boolean checkMandatoryFields;


        /**
         * Callers pass these flags through isDataChanged, whose parameter names differ from the
         * names here.
         */
        public DataChangedVerifier(boolean prepareData, boolean savePhotos,
                                   boolean checkMandatoryFields) {
            this.prepareData = prepareData;
            this.savePhotos = savePhotos;
            this.checkMandatoryFields = checkMandatoryFields;
        }

        /**
         * Runs the whole check off the UI thread; isDataChanged in the fragment waits for it with
         * get().
         */
        @Override
        protected Integer doInBackground(final Void... params) {
            return isDataChanged();
        }

        /**
         * Builds the form XML and checks the fields. Returns 1 if some data
         * was changed, -1 if not or if an exception occurs, -3 if a field
         * marked as mandatory is not filled, -2 if the id range is exhausted,
         * or the negated result of a failed data preparation.
         *
         * @return result
         */
        private int isDataChanged() {
            // One pass does three jobs: detects any changed field, records the first visible
            // mandatory field that fails isMandatoryFieldCorrect, and writes the XML snapshot into
            // data.currentFormXml. Tabs never shown get their values loaded here first, because
            // setFieldValue otherwise runs only when a tab's views are built.
            XmlSerializer serializer = Xml.newSerializer();
            StringBuilder logSb = new StringBuilder();
            logSb.append(logMessage("Class DataChangedVerifier - prepareData: " + prepareData));
            int result = -1;
            int mandatoryCheckResult = 0;
            try (StringWriter writer = new StringWriter()) {
                serializer.setOutput(writer);
                serializer.startTag("", "UIFormularz");
                for (FormTab tab : formContent) {
                    serializer.startTag("", "UIZakladka");
                    int tabId = tab.getTabId();
                    serializer.attribute("", "id", String.valueOf(tabId));
                    // The loop amounts to a key lookup for the tab id text; the log lines record
                    // which tabs were built.
                    Enumeration<String> keys = wasTabCreatedData.keys();
                    boolean wasContained = false;
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        if (key.equals(String.valueOf(tab.getTabId()))) {
                            wasContained = true;
                            break;
                        }
                    }
                    Bpower2Logs.Companion.i(TAG, "SIZE:" + wasTabCreatedData.size());
                    if (wasContained) {
                        Bpower2Logs.Companion.i(TAG, "TAB WAS created:" + tab.getTabId());
                    } else {
                        Bpower2Logs.Companion.i(TAG, "TAB WAS NOT created:" + tab.getTabId());

                    }
                    for (TabGroup group : tab.getGroups()) {
                        serializer.startTag("", "UIGrupa");
                        serializer.attribute("", "id", String.valueOf(group.getGroupId()));
                        for (GroupTable table : group.getGroupTables()) {
                            serializer.startTag("", "UITabela");
                            serializer.attribute("", "id", String.valueOf(table.getTableId()));
                            for (TableRowContainer row : table.getTableRows()) {
                                serializer.startTag("", "Item");
                                serializer.attribute("", "id", String.valueOf(row.getRowId()));
                                for (int k = 0; k < row.getRowFields().size(); ++k) {

                                    SimpleFormItem formItem = row.getRowFields().get(k);
                                    // Any changed field makes the result 1, even if a later step
                                    // fails.
                                    if (formItem.isValueChanged()) {
                                        result = 1;
                                    }

                                    // Only the first failing field is kept; mandatoryCheckResult
                                    // stays -3 from then on.
                                    if (checkMandatoryFields) {
                                        if (formItem.isMandatory() && formItem.isVisible()) {
                                            if (mandatoryCheckResult == 0 && !isMandatoryFieldCorrect(formItem)) {
                                                mandatoryCheckResult = -3;
                                                notEditedMandatoryField = formItem;
                                            }
                                        }
                                    }

                                    serializer.startTag("", "UIPole");
                                    int id = 0;
                                    // Simple tables use the field number and grids the column id;
                                    // the same id is the key setFieldValue looks up.
                                    if (table.getType() == GroupTable.TYPE_SIMPLE) {
                                        id = formItem.getFieldNum();
                                    } else {
                                        TableColumnContainer column = table.getTableColumns().get(k);
                                        id = column.getColumnId();
                                    }
                                    serializer.attribute("", "id", String.valueOf(id));

                                    // if tab was never before created, set
                                    // values
                                    if (!wasContained) {
                                        // Values loaded here come from saved data or defaults, so
                                        // an unopened tab is still saved correctly.
                                        setFieldValue(formItem,
                                                String.valueOf(group.getTabId()),
                                                String.valueOf(group.getGroupId()),
                                                String.valueOf(table.getTableId()),
                                                String.valueOf(row.getRowId()),
                                                id);

                                    }
                                    // A decimal such as ".5" is written as "0.5" without being
                                    // prepared.
                                    if (formItem.getType() == SimpleFormItem.TYPE_DEC &&
                                        formItem.getValue().indexOf(".") == 0) {
                                        serializer.text("0" + formItem.getValue());
                                    } else if (prepareData) {
                                        // Return values: -2 is the exhausted id range, other
                                        // negatives are failures whose negation is returned (for
                                        // example -5 gives 5) with photoSavingException set, and
                                        // zero or more means the value is ready.
                                        int res = formItem.prepareDataForSaving(savePhotos,
                                                String.valueOf(data.formId),
                                                "",
                                                String.valueOf(data.customerId),
                                                2);
                                        logSb.append(logMessage("Res value: " + res));
                                        if (res != -2) {
                                            if (res >= 0) {
                                                serializer.text(formItem.getValue());
                                                logSb.append(logMessage("Set value: " + formItem.getValue()));
                                            } else {
                                                // The flag makes the outer isDataChanged throw
                                                // PhotoSavingException with this result.
                                                photoSavingException = true;
                                                Bpower2Logs.Companion.i(TAG, "PREPARING_DATA_FOR_SAVING_ERROR: " + tab.getTabId());
                                                return -res;
                                            }
                                        } else {
                                            DialogFactory.getAlertDialog(parentActivity,
                                                    getString(R.string.message_id_range_max)).show();
                                            return -2;
                                        }
                                    } else {
                                        logSb.append(logMessage("NOT set value: " + formItem.getValue()));
                                    }
                                    serializer.endTag("", "UIPole");
                                }
                                serializer.endTag("", "Item");
                            }

                            serializer.endTag("", "UITabela");
                        }
                        serializer.endTag("", "UIGrupa");
                    }
                    serializer.endTag("", "UIZakladka");
                }
                serializer.endTag("", "UIFormularz");
                serializer.endDocument();

                BlueSharkOfflineLogSaver.surveyInfo(logSb.append(logMessage("Writer: " + writer)).toString());


                // The snapshot replaces the previous one on each successful pass.
                data.currentFormXml = writer.toString();
                Bpower2Logs.Companion.i(TAG, "xml:" + data.currentFormXml);
            } catch (Exception exception) {
                Bpower2Logs.Companion.e(TAG, "dataChanged error:" + exception.getMessage());
            }
            // return data changed only if check mandatory, otherwise result can
            // have another value
            Bpower2Logs.Companion.i(TAG, "dataChanged result: " + result);
            Bpower2Logs.Companion.i(TAG, "checkMandatoryFields: " + checkMandatoryFields + " mandatoryCheckResult " + mandatoryCheckResult);
            // A missing mandatory field outranks the change result, but only when the check was
            // requested.
            if (checkMandatoryFields && mandatoryCheckResult != 0) {
                return mandatoryCheckResult;
            }

            return result;
        }

        /**
         * Prefixes each log line with time and tag for the survey log.
         */
        private String logMessage(String message) {
            String nowDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            return String.format("\n%s: [%s] -\t%s\n", nowDate, TAG, message);
        }
    }

	/**
	 * Form-wide accessor given to every field by setDependentFields, one instance per build,
	 * letting fields find each other and call back into the fragment.
	 */
	public class NewFormAccesss implements FormDataAccess {

		private boolean ignoreSumTooHigh = false;

		public boolean isIgnoreSumTooHigh() {
			return ignoreSumTooHigh;
		}

		public void setIgnoreSumTooHigh(boolean ignore) {
			this.ignoreSumTooHigh = ignore;
		}

		public void showGrid(boolean show) {
			if (getActivity() instanceof MonitoringHeaderScreen) {
				((MonitoringHeaderScreen) getActivity())
						.showMonitoringGrid(show);
			}
		}

		/**
		 * True when either saved-values map holds data.
		 */
		public boolean savedDataExists() {
			return uiData != null && uiData.size() > 0 || formsData != null
					&& formsData.size() > 0;
		}

		public boolean isOpenedByCoach() {
			return isOpenedByCoach;
		}

		@Override
		public int getCustomerId() {
			return data.customerId;
		}

		/**
		 * Scans the whole form; when several fields share the number, the last one found is
		 * returned, or null.
		 */
		@Override
		public SimpleFormItem getFormFieldById(int fieldId) {
			SimpleFormItem processedField = null;

			for (FormTab tab : formContent) {

				for (TabGroup group : tab.getGroups()) {

					for (GroupTable groupTable : group.getGroupTables()) {

						for (TableRowContainer rowContainer : groupTable
								.getTableRows()) {

							for (SimpleFormItem rowItem : rowContainer
									.getRowFields()) {

								if (rowItem.getFieldNum() == fieldId) {
									processedField = rowItem;
								}
							}
						}
					}
				}
			}

			return processedField;
		}

		/**
		 * Matches the row id, then the column whose id equals columnId at the same index; the last
		 * match in the form is returned.
		 */
		@Override
		public SimpleFormItem getFormTableField(int rowId, int columnId) {
			SimpleFormItem processedField = null;

			for (FormTab tab : formContent) {

				for (TabGroup group : tab.getGroups()) {

					for (GroupTable groupTable : group.getGroupTables()) {

						for (TableRowContainer rowContainer : groupTable
								.getTableRows()) {

							if (rowContainer.getRowId() == rowId) {
								for (int colIx = 0; colIx < rowContainer
										.getRowFields().size(); colIx++) {

									if (groupTable.getTableColumns()
											.get(colIx).getColumnId() == columnId) {
										processedField = rowContainer
												.getRowFields().get(colIx);
									}
								}
							}
						}
					}
				}
			}
			return processedField;
		}

		/**
		 * The display field is notified by the field with the given number; nothing happens when
		 * that field does not exist.
		 */
		@Override
		public void registerObserver(SimpleFormItem display,
				int viewableDependencyId) {
			SimpleFormItem viewableComposite = getFormFieldById(viewableDependencyId);
			if (viewableComposite != null) {
				viewableComposite.registerObserver(display);
			}
		}

		@Override
		public void registerObserverInTable(SimpleFormItem display, int rowId,
				int colId) {
			SimpleFormItem viewableComposite = getFormTableField(rowId, colId);
			if (viewableComposite != null) {
				viewableComposite.registerObserver(display);
			}
		}

		/**
		 * Returns every field with the number, for example one per grid row.
		 */
		public List<SimpleFormItem> getFieldsById(int fieldId) {

			List<SimpleFormItem> processedFields = new ArrayList<SimpleFormItem>();

			for (FormTab tab : formContent) {

				for (TabGroup group : tab.getGroups()) {

					for (GroupTable groupTable : group.getGroupTables()) {

						for (TableRowContainer rowContainer : groupTable
								.getTableRows()) {

							for (SimpleFormItem rowItem : rowContainer
									.getRowFields()) {

								if (rowItem.getFieldNum() == fieldId) {
									processedFields.add(rowItem);
								}
							}
						}
					}
				}
			}

			return processedFields;
		}

		/**
		 * Falls back to the form's own customer.
		 */
		public int getClientWithAssetId() {
			if (clientWithAssetsId != 0) {
				return clientWithAssetsId;
			} else {
				return data.customerId;
			}
		}

		/**
		 * Clears the chosen substitute and empties the substitute field.
		 */
		public void resetSubstituteClientId() {
			substituteClientToSaveId = null;
			getSubstituteClientField();
			getSubstituteClientField().setValue("");
		}

		public void onNoCustomerContract() {
			handleNoCustomerContract();
		}

		/**
		 * Grids exist only for tabs already shown.
		 */
		public void hideEmptyRowsInTable(int[] fieldIds) {
			for (NewFormGrid formGrid : formGridsList) {
				formGrid.hideEmptyRows(fieldIds);
			}

		}

		/**
		 * Exposed so field functions can save a generated pdf and close the form.
		 */
		public void savePdf(PdfReportPojo pdfReportData) {
			NewFormFragment.this.savePdf(pdfReportData);
		}

		public void deleteTempFormData() {
			NewFormFragment.this.deleteTempFormData();
		}
	}

	/**
	 * Follow-up of a coaching status change that needed a save.
	 */
	private class ActionAfterCoachingFormSave implements ActionAfterFormSave {

		private int status;

		public ActionAfterCoachingFormSave(int vidst) {
			this.status = vidst;
		}

		/**
		 * Shows the dialog for the status given at construction.
		 */
		@Override
		public void doAction() {
			if (this.status == 11301) {
				showAcceptCoachingDialog();
			} else if (status == 11303) {
				showConfirmCoachingDlg();
			}
		}

		/**
		 * Declining the save reverts every field to its stored value and refreshes its view, then
		 * shows the status dialog only if the mandatory fields are filled.
		 */
		@Override
		public void onCancel() {

			for (FormTab tab : formContent) {
				Vector<TabGroup> groupVector = tab.getGroups();

				for (TabGroup group : groupVector) {
					for (GroupTable table : group.getGroupTables()) {
						for (TableRowContainer row : table.getTableRows()) {
							for (SimpleFormItem field : row.getRowFields()) {
								field.resetValue();
								FormUtils.updateFormView(field);
							}
						}
					}
				}
			}

			BlueSharkOfflineLogSaver.surveyInfo("isDataChanged() - onCancel");

			// The (false, true) call rebuilds the XML without preparing data and with the
			// mandatory check on.
			if (isDataChanged(false, true) == MANDATORY_FIELDS_NOT_EDITED) {
				setFocusOnMandatoryField();
				showInfoMandatoryDialog(false);
			} else {
				doAction();
			}
		}
	}

	/**
	 * One table of a group: a simple table has one row with one field, a grid has row and column
	 * headers plus cells, built by buildGroupTable.
	 */
	public class GroupTable {
		public static final int TYPE_TABLE = 0;
		public static final int TYPE_SIMPLE = 1;

		private int tableId;
		private String tableName;

		private Vector<TableRowContainer> tableRows;
		private Vector<TableColumnContainer> tableColumns;

		/**
		 * A simple table or grid type, fixed at construction.
		 */
		private SimpleFormItem contentField;

		private int type;

		public GroupTable(int id, String tableName, int type) {

			this.tableId = id;
			this.type = type;
			this.tableName = tableName;

			tableRows = new Vector<TableRowContainer>();
			tableColumns = new Vector<TableColumnContainer>();
		}

		public void addTableRow(TableRowContainer row) {
			tableRows.add(row);
		}

		public Vector<TableRowContainer> getTableRows() {
			return tableRows;
		}

		public void addTableColumn(TableColumnContainer col) {
			tableColumns.add(col);
		}

		public Vector<TableColumnContainer> getTableColumns() {
			return tableColumns;
		}

		public int getType() {
			return type;
		}

		public int getTableId() {
			return tableId;
		}

		public String getTableName() {
			return tableName;
		}

		public void setContentField(SimpleFormItem contentField) {
			this.contentField = contentField;
		}

		/**
		 * Simple tables get row id 1, and the header field becomes the row's only field with its
		 * rules. Grids first assign ids to columns and rows, expanding dictionary headers into one
		 * entry per value, then create a cell for each row and column pair. Every rule found is
		 * also registered in the shared map for setDependentFields.
		 */
		public void buildGroupTable(
				Map<Integer, Map<Integer, List<SimpleFormItem>>> multipleValueSfiDependencies) {

			// A simple table's header field is its content; it is titled with its label unless it
			// is static text.
			if (type == TYPE_SIMPLE) {
				TableRowContainer row = tableRows.get(0);
				row.setRowId(1);

				SimpleFormItem headerItem = row.getRowHeaderFormItem();

				int colRound = 2;

				List<SfiDependency> dependencies = readDependentFieldsData(
						multipleValueSfiDependencies, headerItem,
						row.getRowId(), 0, colRound);

				List<SfiDependency> readBusinessDependancy = readBusinessDependancy(headerItem
						.getBusinessId());
				dependencies.addAll(readBusinessDependancy);

				if (dependencies.size() > 0) {
					headerItem.setDependantFieldsList(dependencies);
				}
				headerItem.setVisitId(data.formReferenceId);
				row.addRowField(headerItem);

				if (row.getRowHeaderFormItem().getType() != SimpleFormItem.TYPE_STATIC_TEXT)
					row.setTitle(row.getRowHeaderFormItem().getLabel());
			} else if (type == TYPE_TABLE) {

				int i, j;

				for (i = 0; i < this.tableColumns.size(); i++) {

					TableColumnContainer column = tableColumns.get(i);
					int headerType = column.getColumnHeaderFormItem().getType();

					// A column stays single when its header type is neither 1 nor 99, or when its
					// UTU_ENUM_ROZ is non-zero; its id is the header field number.
					if (headerType != 1 && headerType != 99
							|| column.getUtuEnumRoz() != 0) {
						column.setColumnId(column.getColumnHeaderFormItem()
								.getFieldNum());
						column.setTitle(column.getColumnHeaderFormItem()
								.getLabel());

						List<SfiDependency> dependencies = readDependentFieldsData(
								multipleValueSfiDependencies,
								column.getColumnHeaderFormItem(), 0,
								column.getColumnId(), 4);

						List<SfiDependency> readBusinessDependancy = readBusinessDependancy(column
								.getColumnHeaderFormItem().getBusinessId());
						dependencies.addAll(readBusinessDependancy);
						column.getColumnHeaderFormItem()
								.setDependantFieldsList(dependencies);

					} else {
						// Expand the column into one column per dictionary value
						Vector<String[]> sloItems = column
								.getColumnHeaderFormItem().getSloValues();
						// The first dictionary entry reuses the column and each further entry is
						// inserted right after it, sharing the header field. Example: entries 10,
						// 11, 12 on column 1 of 3 fill indexes 1 to 3; i becomes 1 + 3 - 1 = 3,
						// and the loop's increment moves to index 4, the original third column.
						column.setColumnId(Integer
								.parseInt((sloItems.get(0))[0]));
						column.setTitle((sloItems.get(0))[1]);

						boolean bLast = false;
						// For the last column the new ones are appended and the loop stops after
						// expanding it.
						if (i == this.tableColumns.size() - 1) {
							bLast = true;
						}

						for (j = 1; j < sloItems.size(); j++) {
							TableColumnContainer currColumn = new TableColumnContainer(
									column.getUtuEnumRoz(),
									column.getColumnHeaderFormItem());
							currColumn.setColumnId(Integer
									.parseInt((sloItems.get(j))[0]));
							currColumn.setTitle((sloItems.get(j))[1]);

							if (bLast == true) {
								tableColumns.add(currColumn);
							} else {
								tableColumns.add(i + j, currColumn);
							}
							List<SfiDependency> dependencies = readDependentFieldsData(
									multipleValueSfiDependencies,
									currColumn.getColumnHeaderFormItem(),
									0,
									currColumn.getColumnId(), 4);

							List<SfiDependency> readBusinessDependancy = readBusinessDependancy(currColumn
									.getColumnHeaderFormItem()
									.getBusinessId());
							dependencies.addAll(readBusinessDependancy);
							currColumn.getColumnHeaderFormItem()
									.setDependantFieldsList(dependencies);

						}
						if (bLast == true) {
							break;
						} else {
							i = i + j - 1;
						}
					}
				}

				for (i = 0; i < this.tableRows.size(); i++) {
					int headerType = this.tableRows.get(i).getRowHeaderFormItem()
							.getType();

					// A row stays single when its header type is not 1 and it is either not type
					// 99 or has a non-zero UTU_ENUM_ROZ; type 1 rows are always expanded.
					if (headerType != 1 && (headerType != 99
							|| this.tableRows.get(i).getUtuEnumRoz() != 0)) {
						tableRows.get(i).setRowId(
								tableRows.get(i).getRowHeaderFormItem()
										.getFieldNum());
						tableRows.get(i).setTitle(
								tableRows.get(i).getRowHeaderFormItem()
										.getLabel());

						List<SfiDependency> dependencies = readDependentFieldsData(
								multipleValueSfiDependencies,
								this.tableRows.get(i)
										.getRowHeaderFormItem(), tableRows
										.get(i).getRowId(), 0, 4);

						List<SfiDependency> readBusinessDependancy = readBusinessDependancy(this.tableRows
								.get(i).getRowHeaderFormItem()
								.getBusinessId());
						dependencies.addAll(readBusinessDependancy);
						tableRows.get(i).getRowHeaderFormItem()
								.setDependantFieldsList(dependencies);

					} else {
						// Expand the row into one row per dictionary value
						Vector<String[]> sloItems = this.tableRows.get(i)
								.getRowHeaderFormItem().getSloValues();
						// Row expansion follows the same index rules as columns; the new rows
						// share the header field.
						tableRows
								.get(i)
								.setRowId(
										Integer.parseInt((sloItems.get(0))[0]));
						tableRows.get(i).setTitle((sloItems.get(0))[1]);

						boolean bLast = false;
						if (i == this.tableRows.size() - 1) {
							bLast = true;
						}

						for (j = 1; j < sloItems.size(); j++) {
							TableRowContainer currColumn = new TableRowContainer(
									this.tableRows.get(i).getUtuEnumRoz(),
									this.tableRows.get(i)
											.getRowHeaderFormItem());
							currColumn.setRowId(Integer
									.parseInt((sloItems.get(j))[0]));
							currColumn.setTitle((sloItems.get(j))[1]);
							if (bLast == true) {
								tableRows.add(currColumn);
							} else {
								tableRows.add(i + j, currColumn);
							}

							List<SfiDependency> dependencies = readDependentFieldsData(
									multipleValueSfiDependencies,
									currColumn.getRowHeaderFormItem(),
									currColumn.getRowId(), 0, 4);

							List<SfiDependency> readBusinessDependancy = readBusinessDependancy(currColumn
									.getRowHeaderFormItem().getBusinessId());
							dependencies.addAll(readBusinessDependancy);
							currColumn.getRowHeaderFormItem()
									.setDependantFieldsList(dependencies);
						}
						if (bLast == true) {
							break;
						} else {
							i = i + j - 1;
						}
					}
				}

				// i is row index, j is column index !!!
				for (i = 0; i < this.tableRows.size(); i++) {
					// Cells copy the content field when the table has one, otherwise the row
					// header when the row's UTU_ENUM_ROZ is 1, otherwise the column header. Other
					// UTU_ENUM_ROZ values create no cell.
					TableRowContainer currRow = this.tableRows.get(i);

					for (j = 0; j < this.tableColumns.size(); j++) {
						TableColumnContainer currColumn = this.tableColumns
								.get(j);
						SimpleFormItem field = null;

						if (contentField != null) {
							field = new SimpleFormItem(contentField);
						} else if (currRow.getUtuEnumRoz() == 1
								&& currColumn.getUtuEnumRoz() == 1) {
							field = new SimpleFormItem(
									currRow.getRowHeaderFormItem());
						} else if (currRow.getUtuEnumRoz() == 1
								&& currColumn.getUtuEnumRoz() == 0) {
							field = new SimpleFormItem(
									currRow.getRowHeaderFormItem());
						} else if (currRow.getUtuEnumRoz() == 0
								&& currColumn.getUtuEnumRoz() == 0) {
							field = new SimpleFormItem(
									currColumn.getColumnHeaderFormItem());
						} else if (currRow.getUtuEnumRoz() == 0
								&& currColumn.getUtuEnumRoz() == 1) {
							field = new SimpleFormItem(
									currColumn.getColumnHeaderFormItem());
						}

						// A skipped cell shifts later fields' indexes against tableColumns, which
						// other code pairs by index.
						if (field == null)
							continue;

						int colRound = 2;

						List<SfiDependency> dependencies = readDependentFieldsData(
								multipleValueSfiDependencies, field,
								currRow.getRowId(), currColumn.getColumnId(),
								colRound);

						// A cell copied from a header carrying rules also registers those rules in
						// the map before adding the cell's own.
						if (dependencies.size() > 0) {
							List<SfiDependency> dependantFieldsList = field
									.getDependantFieldsList();
							if (dependantFieldsList != null) {
								setDependancyMapForTableField(
										multipleValueSfiDependencies, field);
								dependantFieldsList.addAll(dependencies);
							} else {
								field.setDependantFieldsList(dependencies);
							}
						}

						// Each cell knows its row and column ids and the visit.
						field.setColId(currColumn.getColumnId());
						field.setRowId(currRow.getRowId());
						field.setVisitId(data.formReferenceId);
						currRow.addRowField(field);
					}
				}
			}
		}
	}

	/**
	 * One tab of the form with its groups, plus the fields that depend on or hide with a parent
	 * field, keyed by that parent's number as text; createGroupView hands these lists to the
	 * parent fields.
	 */
	private class FormTab {
		private int id;

		private Vector<TabGroup> groups;
		private String name;
		/**
		 * Filled while building when a field names a parent dependent field.
		 */
		private Hashtable<String, Vector<SimpleFormItem>> dependencyChildren;
		private Hashtable<String, Vector<SimpleFormItem>> visibilityChildren;

		public FormTab(int id, String name) {
			this.id = id;
			this.name = name;
			groups = new Vector<TabGroup>();
			dependencyChildren = new Hashtable<String, Vector<SimpleFormItem>>();
			visibilityChildren = new Hashtable<String, Vector<SimpleFormItem>>();
		}

		public int getTabId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void addGroup(TabGroup group) {
			groups.add(group);
		}

		public Vector<TabGroup> getGroups() {
			return groups;
		}

		/**
		 * Returns the last group with the id, or null.
		 */
		public TabGroup getGroup(int groupId) {
			TabGroup group = null;

			if (groups != null) {
				for (TabGroup g : groups) {
					if (g.getGroupId() == groupId) {
						group = g;
					}
				}
			}

			return group;
		}

		/**
		 * Creates the list for a parent on first use.
		 */
		public void addDependencyRelation(String combinedId, SimpleFormItem rFd) {
			if (dependencyChildren.get(combinedId) == null) {
				dependencyChildren.put(combinedId,
						new Vector<SimpleFormItem>());
			}

			dependencyChildren.get(combinedId).add(rFd);
		}

		public Hashtable<String, Vector<SimpleFormItem>> getDependencyChildren() {
			return dependencyChildren;
		}

		public Hashtable<String, Vector<SimpleFormItem>> getVisibilityChildren() {
			return visibilityChildren;
		}

		public void addVisibilityRelation(String combinedId, SimpleFormItem rFd) {
			if (visibilityChildren.get(combinedId) == null) {
				visibilityChildren.put(combinedId,
						new Vector<SimpleFormItem>());
			}

			visibilityChildren.get(combinedId).add(rFd);
		}
	}

	/********* Inner Classes ******/

	private class ConfirmationBtnListener implements View.OnClickListener {

		/**
		 * Accept asks first and, if the customer status is valid, marks the agreement field,
		 * journals 11053 and finishes. Cancel checks the status first and journals 11054 on yes.
		 * An invalid status shows an error and leaves the form open.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.new_form_accept_button:
				DialogFactory
						.getYesNoAlertDialog(
								parentActivity,
								getString(R.string.contract_confirmation_question),
								1, new DialogFactoryListener() {

									@Override
									public void dialogButtonPressed(int id,
											int pressedButton) {
										if (pressedButton == AlertDialog.BUTTON_POSITIVE) {

											// The status is checked after the yes, so nothing is
											// written for an unconfirmed customer.
											if (isCustomerConfirmed()) {
												confirmContract();
												saveDeactivationJournal(
														fsWynikId, 11053);
												finishParent(true);
											} else {
												DialogFactory
														.getAlertDialog(
																parentActivity,
																getString(R.string.accept_contract_on_not_confimed_customer_error))
														.show();
											}

										}
									}
								}).show();
				break;
			case R.id.new_form_cancel_button:
				DialogFactory
						.getYesNoAlertDialog(
								parentActivity,
								getString(R.string.contract_cancelation_question),
								1, new DialogFactoryListener() {

									@Override
									public void dialogButtonPressed(int id,
											int pressedButton) {

										// For cancelling the status check comes before looking at
										// the pressed button, so any answer shows the error for an
										// unconfirmed customer.
										if (isCustomerConfirmed()) {
											if (pressedButton == AlertDialog.BUTTON_POSITIVE) {
												saveDeactivationJournal(
														fsWynikId, 11054);
												finishParent(true);
											}
										} else {
											DialogFactory
													.getAlertDialog(
															parentActivity,
															getString(R.string.accept_contract_on_not_confimed_customer_error))
													.show();
										}
									}
								}).show();
				break;
			}
		}

		/**
		 * Reads the customer's status from the KLI_SLO field named in the registry (default
		 * 100588), with "0" when missing, and accepts it if it is in dictionary category 256 with
		 * SLO_NUM1 0.
		 */
		private boolean isCustomerConfirmed() {

			String klientNieZweryfikowany = SysRegistryUtils.getInstance()
					.getStringRegistryValue(
							"customer_card_new_customer_status_field_no",
							"100588");

			Cursor c = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select KLS_SLO from KLI_SLO where KLS_ID_KLIENT=? and KLS_NR=?",
							new String[] {
									data.customerId + "",
									klientNieZweryfikowany });

			String klStatusValue = "0";

			if (c.moveToFirst()) {
				klStatusValue = c.getString(0);
			}

			c.close();

			c = SFARuntime
					.getInstance()
					.getSfaDb()
					.getReadableDatabase()
					.rawQuery(
							"select SLO_ID from slownik where SLO_NUM1 = 0 and SLO_ID_KATEG = 256",
							null);

			List<String> validCustomerStatuses = new ArrayList<String>();

			while (c.moveToNext()) {
				validCustomerStatuses.add(c.getString(0));
			}

			c.close();

			for (String validStatus : validCustomerStatuses) {
				if (validStatus.equals(klStatusValue)) {
					return true;
				}
			}

			return false;

		}

		/**
		 * With no agreement field configured nothing is written.
		 */
		private void confirmContract() {
			String klientAktualizacjaZweryfikowany = SysRegistryUtils
					.getInstance()
					.getStringRegistryValue(
							"customer_card_agreement_signed_field_no",
							"");

			if (klientAktualizacjaZweryfikowany.length() > 0) {
				CustomersListUtils.updateClientNumericField(
						data.customerId + "", klientAktualizacjaZweryfikowany,
						"1");
			}

		}
	}

    /**
     * Passed to each grid so its focus and scan events update the same paths the simple fields
     * use.
     */
    public class GridListener {
        public void onGridFieldFocused(int[] fieldIds) {
            focusedFieldIds = fieldIds;
        }

        public void onScanBtnPressed(int[] fieldIds) {
            scannedFieldIds = fieldIds;
            startScanAppForField();
        }
    }

	/**
	 * Reads the form structure and saved data off the UI thread, then adds the tabs.
	 * copyAllFormValues subclasses it to rebuild the form from another visit.
	 */
	private class BuildNewFormTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Rule map of row, target id, then source fields, filled while tables are built and
		 * consumed by setDependentFields.
		 */
		private Map<Integer, Map<Integer, List<SimpleFormItem>>> dependentFieldsMap;
		/**
		 * Set by any failure while reading the structure; onPostExecute then reports
		 * CRITICAL_ERROR.
		 */
		protected boolean error = false;
		protected Activity act;

        public BuildNewFormTask(Activity act) {
            this.act = act;
        }

        @Override
        protected void onPreExecute() {
            if(parentActivity != null && parentActivity.isFinishing()) {
                showProgress();
            }
        }

    /**
     * Chooses the value source, builds the tab, group and table tree, links rules, reads
     * mode-specific data and the signature, then releases the menu. Normal forms read saved values
     * before the structure so uiId is known when rules are read.
     */
    @Override
    protected Void doInBackground(Void... params) {
      boolean readFromDb = true;
      if (data.formId > 0) {
        if (mode == MODE_NORMAL_FORM) {
          // A reopened subform reads its own XML; otherwise normal forms and filled subforms try
          // UI_FORM_WYNIK and fall back to the PRODINFO_FORM record.
          if (alreadyHadSubform) {
            formsData = readInputData(data.currentFormXml);
          }
          else if (!data.isSubform || isSubformFilledIn) {
            readFromDb = !readUiFormData();
            if (data.currentFormValuesId == 0) {
              data.currentFormValuesId = FormUtils.readProdinfoId(data.formReferenceId,
                      data.formId);
            }
            if (readFromDb) {
              formsData = readProdinfoData(data.currentFormValuesId);
            }
          }
          // Previous visit values are read for every normal form, whichever source was chosen
          // above.
          int previousVisitId = getPreviousVisitId("" + data.customerId, data.formReferenceId);
          previousVisitData = readProdinfoData(FormUtils.readProdinfoId(previousVisitId,
                  data.formId));
        }
        // A fresh tree replaces any earlier one, which copyAllFormValues relies on.
        formContent = new Vector<>();
        dependentFieldsMap = new HashMap<>();

        Cursor cursor = null;
        try {
          // Each level reads only active rows in their sort order: tabs of the form, groups of a
          // tab, tables of a group, layout rows of a table.
          String selection = "select UIZ_ID, UIZ_NAZWA from UI_ZAKLADKA where UIZ_ID_FORM = ? "
                  + "and UIZ_AKTYW = 1 order by UIZ_SORT";
          cursor = SFARuntime.getInstance()
                  .getSfaDb()
                  .getReadableDatabase()
                  .rawQuery(selection,
                          new String[]{String.valueOf(data.formId)});
          while (cursor.moveToNext()) {
            FormTab formTabs = new FormTab(cursor.getInt(0),
                    cursor.getString(1));
            try (Cursor groupCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                      .rawQuery("select UIG_ID, UIG_OPIS, UIG_ZWIN, UIG_NUM1 "
                              + "from UI_GRUPA where UIG_ID_ZAKLADKA = ? "
                              + "and UIG_AKTYW = 1 order by UIG_SORT",
                              new String[]{
                                      String.valueOf(formTabs.getTabId())
                              })) {
              while (groupCursor.moveToNext()) {
                // The two group flags come from UIG_ZWIN being 0 and UIG_NUM1 not being 1.
                TabGroup group = new TabGroup(formTabs.getTabId(), groupCursor
                        .getInt(0), groupCursor.getString(1),
                        groupCursor.getInt(2) == 0,
                        groupCursor.getInt(3) != 1);
                Cursor tableCursor = null;
                try {
                  // table cursor
                  tableCursor = SFARuntime
                          .getInstance()
                          .getSfaDb()
                          .getReadableDatabase()
                          .rawQuery(
                                  "select UTL_ID, UTL_OPIS from UI_TABELA where UTL_ID_GRUPA = ? and UTL_AKTYW = 1 order by UTL_SORT",
                                  new String[]{String.valueOf(group
                                          .getGroupId())});
                  while (tableCursor.moveToNext()) {
                    String tableId = tableCursor.getString(0);
                    Cursor tableLayoutCursor = null;
                    Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(),
                            "UTU_ID_TABELA " + tableId);
                    GroupTable table = null;
                    try {
                      // table layout cursor
                      tableLayoutCursor = SFARuntime
                              .getInstance()
                              .getSfaDb()
                              .getReadableDatabase()
                              .rawQuery(
                                      "select UTU_ID_POLE, UTU_ENUM_POZ, UTU_ENUM_ROZ from UI_TABELA_UKLAD where UTU_ID_TABELA = ? "
                                              + "and UTU_AKTYW = 1 order by utu_enum_poz, UTU_SORT", new String[] {
                                              tableId
                                      });
                      while (tableLayoutCursor.moveToNext()) {
                        // A layout with a single row at position 0 with UTU_ENUM_ROZ 0 makes a
                        // simple table holding that field. Otherwise positions 0, 1 and 2 add
                        // rows, columns and the content field of a grid.
                        if (tableLayoutCursor.getInt(1) == 0 && tableLayoutCursor.getInt(2) == 0
                                && tableLayoutCursor.getCount() == 1) {
                          // dynamic table
                          table = new GroupTable(tableCursor.getInt(0),
                                  tableCursor.getString(1), 1);
                          // A field id missing from UI_POLE gives null; the next field call then
                          // throws and the whole build ends with error set.
                          SimpleFormItem field = getTableField(tableLayoutCursor.getString(0));
                          if (noEditAllowed) {
                            field.setEditable(false);
                          }
                          table.addTableRow(new TableRowContainer(tableLayoutCursor
                                  .getInt(2), field));
                          if (field.getParentVisibilityFieldId() > 0) {
                            formTabs.addVisibilityRelation(
                                    String.valueOf(field.getParentVisibilityFieldId()),
                                    field);
                          }
                          if (field.getParentDependentFieldId() > 0) {
                            formTabs.addDependencyRelation(
                                    String.valueOf(field.getParentDependentFieldId()),
                                    field);
                          }
                          break;
                        } else {
                          // The grid is created on the first layout row.
                          if (table == null) {
                            table = new GroupTable(tableCursor.getInt(0),
                                    tableCursor.getString(1), 0);
                          }
                          // Layout rows are ordered by position, so rows are added before columns
                          // and the content field.
                          if (tableLayoutCursor.getInt(1) == 0) {
                            // row
                            SimpleFormItem field = getTableField(tableLayoutCursor.getString(0));
                            if (noEditAllowed) {
                              field.setEditable(false);
                            }
                            table.addTableRow(new TableRowContainer(tableLayoutCursor
                                    .getInt(2), field));
                          } else if (tableLayoutCursor.getInt(1) == 1) {
                            // column
                            SimpleFormItem field = getTableField(tableLayoutCursor.getString(0));
                            if (noEditAllowed) {
                              field.setEditable(false);
                            }
                            table.addTableColumn(new TableColumnContainer(tableLayoutCursor
                                    .getInt(2), field));
                          } else if (tableLayoutCursor.getInt(1) == 2) {
                            // content
                            SimpleFormItem field = getTableField(tableLayoutCursor.getString(0));
                            if (noEditAllowed) {
                              field.setEditable(false);
                            }
                            table.setContentField(field);
                          }
                        }
                      }
                    } catch (Exception e) {
                      Bpower2Logs.Companion.e("BuildNewFormTask",
                              "tableLayoutCursor exception " + e.getMessage());
                      e.printStackTrace();
                      error = true;
                      return null;
                    } finally {
                      if (tableLayoutCursor != null) {
                        tableLayoutCursor.close();
                      }
                    }
                    // The table's cells and rules are built before it joins the group.
                    if (table != null) {
                      table.buildGroupTable(dependentFieldsMap);
                      group.addTable(table);
                    }
                    Bpower2Logs.Companion.i(TAG, "building table group - end");
                  }
                } catch (Exception e) {
                  Bpower2Logs.Companion.e("BuildNewFormTask",
                          "tableCursor exception " + e.getMessage());
                  error = true;
                  return null;
                } finally {
                  if (tableCursor != null) {
                    tableCursor.close();
                  }
                }
                Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(),
                        "Building table - finish");
                formTabs.addGroup(group);
              }
            } catch (Exception e) {
              Bpower2Logs.Companion.e("BuildNewFormTask",
                      "groupCursor exception " + e.getMessage());
              error = true;
              return null;
            }
            Bpower2Logs.Companion.i(TAG, "building group - end");
            formContent.add(formTabs);
          }
        } catch (Exception e) {
          Bpower2Logs.Companion.e(NewFormFragment.class.getSimpleName(), e.getMessage());
          error = true;
          return null;
        } finally {
          if (cursor != null) {
            cursor.close();
          }
        }
        Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "Building tabs - finish");
      }
      // Rules are linked only after the whole tree exists, since a rule may target a field in
      // another tab.
      setDependentFields(formContent);

      // Mode-specific values are read after rule linking; coaching forms fill their header fields
      // and read saved positions only for an existing coaching.
      if (mode == MODE_WPP_FORM) {
        readWppFormData();
      } else if (mode == MODE_FS_FORM) {
        readSpecialFormData(data.formReferenceId);
      } else if (mode == MODE_COACHING_FORM) {
        setCoachingHeaderData();
        if (coachingDataRefId != 0) {
          readSpecialFormData(coachingDataRefId);
        }
      }

      // Read after the values so uiId is known.
      signaturePath = readSignaturePath();

      // Releases onCreateOptionsMenu, which waits for signaturePath.
      notifyMenu();
      return null;
    }

    /**
     * Fills the fields bound to coach, trainee, date and type; the type is read only for an
     * existing coaching.
     */
    private void setCoachingHeaderData() {
      for (FormTab tab : formContent) {
        List<TabGroup> groups = tab.getGroups();
        for (TabGroup group : groups) {
          List<GroupTable> tables = group.getGroupTables();
          for (GroupTable table : tables) {
            List<TableRowContainer> rows = table.getTableRows();
            for (TableRowContainer row : rows) {
              for (SimpleFormItem field : row.getRowFields()) {
                if (field.getUipBdNazwa() != null) {
                  switch (field.getUipBdNazwa().toUpperCase()) {
                    case "ADZ_ID_AUTOR":
                      field.setValue(getCoachName());
                      break;
                    case "ADZ_ID_REP":
                      field.setValue(getTraineeName());
                      break;
                    case "ADZ_DATA":
                      field.setValue(getCoachingDate());
                      break;
                    case "ADZ_SLO_TYP":
                      if (coachingDataRefId != 0) {
                        field.setValue(getCoachingType());
                      }
                      break;
                    default:
                      // not using other fields
                      break;
                  }
                }
              }
            }
          }
        }
      }
    }

    /**
     * The coach is the current rep when the coach opened the form, otherwise the coached rep id
     * from the arguments.
     */
    private String getCoachName() {
      String coachId = isOpenedByCoach ?
              SFARuntime.getInstance().getSfaPersistence().getRepId(false) :
              coachedRepId;
      return getRepName(coachId);
    }

    /**
     * The reverse of getCoachName.
     */
    private String getTraineeName() {
      String traineeId = isOpenedByCoach ?
              coachedRepId :
              SFARuntime.getInstance().getSfaPersistence().getRepId(false);
      return getRepName(traineeId);
    }

    /**
     * First and last name joined by a space, or an empty string for an unknown rep.
     */
    private String getRepName(String repId) {
      String query = "select rep_imie, rep_nazwisko from rep where rep_id = ?";
      String name = "";
      Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{repId});
      if (cursor.moveToFirst()) {
        name = cursor.getString(0) + " " + cursor.getString(1);
      }
      cursor.close();
      return name;
    }

    /**
     * Runs only while the activity is alive: finishes the open trace, reports a build error,
     * checks FS forms for valid business numbers and adds every tab.
     */
    @Override
    protected void onPostExecute(Void result) {
      if (act != null && !act.isFinishing()) {
        dismissProgress();

        if (trace != null) {
          trace.finish(false);
        }

        // CRITICAL_ERROR tells the caller the form could not be built; the tabs are still added
        // below.
        if (error) {
          // CRITICAL_ERROR tells the calling activity that the form could not be built.
          act.setResult(CRITICAL_ERROR);
          act.finish();
        }

        // An FS form whose fields lack unique business numbers cannot be saved, so the user is
        // told and the activity closes on OK.
        if (mode == MODE_FS_FORM && !checkBdNumbers() &&
                (parentActivity != null && !parentActivity.isFinishing())) {
          DialogFactory.getAlertDialog(parentActivity,
                  getString(R.string.open_form_unknown_errror),
                  1,
                  (dialogInterface, i) -> act.finish()).show();
        }

        // Adding tabs makes the TabHost build the first tab's content through TabBuilder.
        for (int i = 0; i < formContent.size(); i++) {
          Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "Setup tab: " + formContent.get(i).getName());
          setupTab(String.valueOf(formContent.get(i).getTabId()), formContent.get(i).getName());
        }
      }
    }

    /**
     * Every field needs a non-zero business number unique within its row id, since FS positions
     * are keyed that way. Example: two fields both numbered 7 in row 1 fail, while 7 in row 1 and
     * 7 in row 2 pass.
     */
    private boolean checkBdNumbers() {
      Set<SpecialFormField> rowFieldsSet = new HashSet<>();

      List<TabGroup> groups;

      for (FormTab tab : formContent) {
        groups = tab.getGroups();
        for (TabGroup group : groups) {
          List<GroupTable> groupTables = group.getGroupTables();
          for (GroupTable table : groupTables) {
            List<TableRowContainer> rowsList = table.getTableRows();
            for (TableRowContainer row : rowsList) {
              for (SimpleFormItem item : row.getRowFields()) {
                int bdNr = item.getUipBdNr();
                SpecialFormField specialFormField = new SpecialFormField(bdNr, row.getRowId());
                if (bdNr == 0 || rowFieldsSet.contains(specialFormField)) {
                  return false;
                }
                rowFieldsSet.add(specialFormField);
              }
            }
          }
        }
      }

      return true;
    }

    /**
     * Gives every field the shared accessor. Same-form rules registered at its row and column get
     * this field as target and run their on-open action unless opened from history. Rules
     * targeting other forms run on-open always and are dropped unless they define an after-open
     * action. Finally checks whether read-only mode still applies.
     */
    private void setDependentFields(Vector<FormTab> content) {
      NewFormAccesss mNewFormFormDataAccess = new NewFormAccesss();
      for (int tabNum = 0; tabNum < content.size(); tabNum++) {
        FormTab tab = content.get(tabNum);
        for (int groupNum = 0; groupNum < tab.getGroups().size(); groupNum++) {
          TabGroup group = tab.getGroups().get(groupNum);
          for (int tableNum = 0; tableNum < group.getGroupTables().size(); tableNum++) {
            GroupTable table = group.getGroupTables().get(tableNum);
            for (int rowNum = 0; rowNum < table.getTableRows().size(); rowNum++) {
              TableRowContainer row = table.getTableRows().get(rowNum);
              for (int fieldNum = 0; fieldNum < row.getRowFields().size(); fieldNum++) {
                SimpleFormItem field = row.getRowFields().get(fieldNum);
                // One accessor instance serves the whole form; the sum-too-high ignore flag lives
                // on it.
                field.setFormDataAccess(mNewFormFormDataAccess);
                field.setNewFormAccesss(mNewFormFormDataAccess);
                setMonitoringDataAccess(field);
                // Simple fields are addressed by field number and grid cells by column id,
                // matching the keys used when rules were registered.
                int tableColumn;
                if (table.getType() == GroupTable.TYPE_SIMPLE) {
                  tableColumn = field.getFieldNum();
                } else {
                  tableColumn = table.getTableColumns().get(fieldNum).getColumnId();
                }
                // The map was filled by readDependentFieldsData while the tables were built.
                Map<Integer, List<SimpleFormItem>> rowMap = dependentFieldsMap.get(row.getRowId());
                if (rowMap != null) {
                  List<SimpleFormItem> fieldList = rowMap.get(tableColumn);
                  if (fieldList != null) {
                    for (SimpleFormItem tablefield : fieldList) {
                      for (SfiDependency sfiField : tablefield.getDependantFieldsList()) {
                        sfiField.customerId = "" +
                                data.customerId;
                        // The row and target check filters out rules registered under the same
                        // keys for another target.
                        if (sfiField.isTheSameForm && sfiField.rowId == row.getRowId()
                                && sfiField.dependentFieldId == tableColumn) {
                          sfiField.dependentField = field;
                          // Fields opened from history keep their saved values without on-open
                          // actions.
                          if (!isFromHistoryScreen) {
                            SfiFunction function = SfiFunctionFactory.getFunction(tablefield, sfiField,
                                    sfiField.actionOnOpen, getContext());
                            if (function != null) {
                              try {
                                function.executeFunction(SfiFunctionParser
                                        .getArgString(sfiField.actionOnOpen));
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
                if (field.getDependantFieldsList() != null) {
                  Iterator<SfiDependency> iterator = field.getDependantFieldsList().iterator();
                  while (iterator.hasNext()) {
                    SfiDependency sfiField = iterator.next();
                    // Rules aimed at other forms run on every open and are kept only when they
                    // also define an after-open action.
                    if (!sfiField.isTheSameForm) {
                      sfiField.customerId = "" +
                              data.customerId;
                      SfiFunction function = SfiFunctionFactory.getFunction(field, sfiField,
                              sfiField.actionOnOpen, getContext());
                      try {
                        function.executeFunction(SfiFunctionParser.getArgString(sfiField.actionOnOpen));
                      } catch (Exception e) {
                        Bpower2Logs.Companion.e(TAG, "Parsing function exception " + e.getMessage());
                      }
                      // The iterator's remove is used so the list can shrink while it is walked.
                      if (!sfiField.isActionAfterOpenDefined()) {
                        iterator.remove();
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
      // Runs after rules because on-open actions may change editability.
      checkFieldsEditable();
    }

    /**
     * A read-only form becomes editable again as soon as any field is editable.
     */
    private void checkFieldsEditable() {
      if (noEditAllowed) {
        for (FormTab tab : formContent) {
          for (TabGroup group : tab.getGroups()) {
            for (GroupTable table : group.getGroupTables()) {
              boolean flag = false;
              for (TableRowContainer row : table.getTableRows()) {
                for (SimpleFormItem field : row.getRowFields()) {
                  if (field.isEditable()) {
                    flag = true;
                    break;
                  }
                }
                if (flag) {
                  break;
                }
              }
              if (flag) {
                noEditAllowed = false;
                return;
              }
            }
          }
        }
      }
    }

        /**
         * Reads UI_FORM_WYNIK rows into uiData keyed table, row, then column id, or field id when
         * the column is 0 or not a number. Normal forms match reference, form and location;
         * history views also match UFW_ID; subforms match their UFW_ID. The first row's UFW_ID
         * becomes uiId. Returns true only when rows were found.
         */
        private boolean readUiFormData() {
            Cursor cur = null;
            boolean isDataExisting = false;
            Hashtable<String, Hashtable> rowData;
            try {
                SFARuntime sfaRuntime = SFARuntime.getInstance();
                SQLiteDatabase sfaDb = sfaRuntime.getSfaDb().getReadableDatabase();
                String selectStatement = "select * from UI_FORM_WYNIK uf join UI_FORM_WYNIK_POZ on UFW_ID = UFP_ID_WYNIK";
                // A subform without a result id leaves the cursor null; the resulting exception is
                // logged and the method returns false.
                if (!data.isSubform) {
                    selectStatement += " where UFW_ID_REF = ? and UFW_ID_FORM  = ? AND UFW_ENUM_REF = ?";
                    cur = sfaDb.rawQuery(selectStatement, new String[]{String.valueOf(data.formReferenceId),
                            String.valueOf(data.formId), String.valueOf(data.locationEnum)});
                    // The history view re-runs the query narrowed to the given UFW_ID.
                    if (isFromHistoryScreen) {
                        cur.close();
                        selectStatement +=  " AND UFW_ID = ?";
                        cur = sfaDb.rawQuery(selectStatement, new String[]{String.valueOf(data.formReferenceId),
                                String.valueOf(data.formId), String.valueOf(data.locationEnum), intentUfwId});
                    }
                } else if (data.uiFormWynikId > 0) {
                    // A subform reads exactly its own result row.
                    selectStatement += " where UFW_ID_REF = ? and UFW_ID_FORM  = ? and UFW_ID = ? AND UFW_ENUM_REF = ?";
                    cur = sfaDb.rawQuery(selectStatement, new String[]{String.valueOf(data.formReferenceId),
                            String.valueOf(data.formId), String.valueOf(data.uiFormWynikId), String.valueOf(data.locationEnum)});
                }
                if (cur.getCount() > 0) {
                    Bpower2Logs.Companion.i("BuildNewFormTask", "readUiFormData data in table UI_FORM_WYNIK found");
                    uiData = new Hashtable<>();
                    while (cur.moveToNext()) {
                        // uiId is set once from the first row and kept for later rows.
                        if (uiId == 0)
                            uiId = cur.getInt(cur.getColumnIndex("UFW_ID"));
                        String posTableId = cur.getString(cur.getColumnIndex("UFP_ID_TABELA"));
                        rowData = uiData.get(posTableId);
                        if (rowData == null) {
                            uiData.put(posTableId, rowData = new Hashtable<>());
                        }
                        Hashtable<String, String> row;
                        String wiersz = cur.getString(cur.getColumnIndex("UFP_WIERSZ"));
                        row = rowData.get(wiersz);
                        if (row == null) {
                            rowData.put(wiersz, row = new Hashtable<>());
                        }
                        // Grid cells are keyed by column id and simple fields by field id, the
                        // same keys setFieldValue receives.
                        String polekolumna = cur.getString(cur.getColumnIndex("UFP_KOLUMNA"));
                        int iext = 0;
                        try {
                            iext = Integer.parseInt(polekolumna);
                        } catch (Exception ignored) {
                        }
                        // a missing or non-numeric column number is keyed by the field id instead
                        if (iext == 0)
                            polekolumna = cur.getString(cur.getColumnIndex("UFP_ID_POLE"));
                        row.put(polekolumna, UiFormColumnsReader
                                .getValueByCursor(cur, UiFormColumnsReader.ValueSloType.NOT_READ_SLO_VALUE));
                    }
                    isDataExisting = true;
                }
            } catch (Exception e) {
                Bpower2Logs.Companion.e("BuildNewFormTask", "select from UI_FORM_WYNIK " + e.getMessage());
            } finally {
                if (cur != null)
                    cur.close();
            }
            return isDataExisting;
        }

        /**
         * Builds a field from its UI_POLE definition, business type and extension row: label,
         * flags, type, default, lengths, database binding, limits and parents. Returns null when
         * the id is unknown.
         */
        private SimpleFormItem getTableField(String id) {

            Cursor cursor;
            SFARuntime sfaRuntime = SFARuntime.getInstance();
            SQLiteDatabase sfaDb = sfaRuntime.getSfaDb().getReadableDatabase();

            SimpleFormItem item = null;

            cursor = sfaDb
                    .rawQuery("select UI_POLE.*, UI_TYP_BIZ.*, UPX_MIN, UPX_MAX from UI_POLE "
                            + "left join UI_TYP_BIZ on UI_POLE.UIP_ID_TYP_BIZ = UI_TYP_BIZ.UTB_ID "
                            + "left join UI_POLE_EXT on UPX_ID_UIP = UIP_ID "
                            + "where UIP_ID = ?", new String[]{id});

            if (cursor.moveToFirst()) {
                item = new SimpleFormItem();
                item.setLabel(cursor.getString(cursor.getColumnIndex("UIP_OPIS")));
                item.setEditable(cursor.getInt(cursor.getColumnIndex("UIP_EDYT")) == 1);
                item.setMandatory(cursor.getInt(cursor.getColumnIndex("UIP_OBOW")) == 1);
                item.setVisible(cursor.getInt(cursor.getColumnIndex("UIP_AKTYW")) == 1);
                item.setFieldNum(cursor.getInt(cursor.getColumnIndex("UIP_ID")));
                item.setType(cursor.getInt(cursor.getColumnIndex("UTB_ENUM_TYP")));
                item.setDefaultValue(cursor.getString(cursor.getColumnIndex("UIP_DOMYSL")));
                item.setLen1(cursor.getInt(cursor.getColumnIndex("UTB_DLUGOSC")));
                item.setLen2(cursor.getInt(cursor.getColumnIndex("UTB_PRECYZJA")));
                item.setBusinessId(cursor.getInt(cursor.getColumnIndex("UTB_ID")));
                item.setUipBdNr(cursor.getInt(cursor.getColumnIndex("UIP_BD_NR")));
                item.setUipBdNazwa(cursor.getString(cursor.getColumnIndex("UIP_BD_POLE")));
                item.setIsNewFormField(true);

                item.setWppMin(cursor.getString(cursor.getColumnIndex("UPX_MIN")));
                item.setWppMax(cursor.getString(cursor.getColumnIndex("UPX_MAX")));
                item.setIsImageScalable(1 == cursor.getInt(cursor.getColumnIndex("UIP_NUM1")));
                item.setShowScanBtn(1 == cursor.getInt(cursor.getColumnIndex("UIP_NUM2")));
                item.setText1(cursor.getString(cursor.getColumnIndex("UIP_TEKST1")));

                // The minus sign is allowed per form and field through a registry key built from
                // both ids.
                int isFullValidationAllowed = SysRegistryUtils.getInstance().getRegistryValue(
                        "form_allow_minus_uifid" + data.formId + "_uipid" + item.getFieldNum(), 0);
                if (isFullValidationAllowed == 1) {
                    item.setMinusSignAllowed(true);
                }

                // A parent visibility id of empty, "0" or the text "null" means the field is
                // always visible. Allowed values are split on ';', empty parts dropped and the
                // rest trimmed; for example "1; 2;;3" gives 1, 2, 3.
                String parentVisibleId = cursor.getString(cursor.getColumnIndex("UIP_STER_UKRYTY"));
                if (parentVisibleId != null && !parentVisibleId.equals("") && !parentVisibleId.equals("0") &&  parentVisibleId.compareToIgnoreCase("null") != 0) {
                    item.setParentVisibilityFieldId(Integer.parseInt(parentVisibleId));
                    String allowedValuesStr = cursor.getString(cursor.getColumnIndex("UIP_STER_WARUNEK"));
                    String[] allowedValues = allowedValuesStr.split(";");
                    Vector<String> allowedValuesVect = new Vector<>();
                    for (int i = 0; i < allowedValues.length; ++i) {
                        if (allowedValues[i] == null || allowedValues[i].equals("") ) {
                            continue;
                        }
                        allowedValues[i] = allowedValues[i].trim();
                        allowedValuesVect.add(allowedValues[i]);
                    }
                    item.setAllowedVisibilityIds(allowedValuesVect);
                }

                String parentDependentId = cursor.getString(cursor.getColumnIndex("UIP_STER_ZALEZNY"));
                // The parent dependent id is parsed only when it is neither empty nor "0".
                if (parentDependentId != null && !parentDependentId.equals("") && !parentDependentId.equals("0")) {
                    item.setParentDependentFieldId(Integer.parseInt(parentDependentId));
                }
                // Only dictionary fields carry a dictionary category and only SQL fields carry
                // their query.
                if (item.getType() == SimpleFormItem.TYPE_SLOWNIK || item.getType() == SimpleFormItem.TYPE_SLOWNIK_MULTI) {
                    item.setSloKatId(cursor.getString(cursor.getColumnIndex("UTB_SLO_KATEG")));
                }
                if (item.getType() == SimpleFormItem.TYPE_SQL_QUERY) {
                    item.setSqlQuery(cursor.getString(cursor.getColumnIndex("UTB_SQL")));
                }
                // Dictionary entries are prepared here, because buildGroupTable reads them to
                // expand rows and columns.
                item.prepareDictionaryValues();
            }
            cursor.close();
            if (item == null) {
                Bpower2Logs.Companion.i(TAG, "getTableField return NULL for field ID:" + id);
            } else {
                // Fields get the coaching status to adjust their state.
                item.setFormStatus(coachingStatus);
            }
            return item;
        }

        /**
         * Value key of business number and row id, used by checkBdNumbers to find duplicates.
         */
        private class SpecialFormField {
            private int rowId;
            private int bdNr;

            public SpecialFormField(int bdNr, int rowId) {
                this.bdNr = bdNr;
                this.rowId = rowId;
            }

            @Override
            public boolean equals(Object o) {

                if (this == o) return true;
                if (!(o instanceof SpecialFormField)) return false;

                SpecialFormField that = (SpecialFormField) o;

                return bdNr == that.bdNr && rowId == that.rowId;
            }

            @Override
            public int hashCode() {
                // The hash combines both ids, consistent with equals, so HashSet lookups work.
                int result = 17;
                result = 31 * result + rowId;
                result = 31 * result + bdNr;
                return result;
            }
        }

	}

	/**
	 * TabHost content factory: finds the tab for a tag and builds its groups when the TabHost
	 * first asks for that tab.
	 */
	private class TabBuilder implements TabHost.TabContentFactory
	{

		/**
		 * Marking the tab as created tells DataChangedVerifier its values were already loaded. An
		 * unknown tag returns an empty layout.
		 */
		@Override
		public View createTabContent(String tag)
		{
            Bpower2Logs.Companion.i(TAG, "createTabContent:" + tag);


            LinearLayout ll = new LinearLayout(parentActivity);

			FormTab tab = null;
			for (int i = 0; i < formContent.size(); i++)
			{
				if (tag.equals(String.valueOf(formContent.get(i).getTabId())))
				{
					tab = formContent.get(i);
					// Must happen before the views are built, since building loads the values this
					// flag records.
					wasTabCreatedData.put(tag, true);
					Bpower2Logs.Companion.i(NewFormFragment.class.getSimpleName(), "SIZE: " + wasTabCreatedData.size());
					break;
				}
			}

			if (tab != null)
			{
				NestedScrollView nsv = new NestedScrollView(parentActivity);
				nsv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				nsv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

				LinearLayout mainSV = new LinearLayout(parentActivity);
				mainSV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				mainSV.setOrientation(LinearLayout.VERTICAL);

				for (int i = 0; i < tab.getGroups().size(); i++)
				{

					createGroupView(tab.getGroups().get(i), mainSV, tab.getTabId(), tab.getDependencyChildren(), tab.getVisibilityChildren());

				}
				// Runs after all groups exist, so actions can find every field's view in this tab.
				executeAfterDataLoadedFunctions();

				nsv.addView(mainSV);
				ll.addView(nsv);
			}
			return ll;
		}

		/**
		 * Builds a group's header with an expand toggle and its content. Simple tables get one
		 * label, view and focus handling per visible field; grids get a header line and a
		 * NewFormGrid. Values are loaded for both. The group starts open or closed as configured,
		 * and the toggle works only when the group allows it.
		 */
		private void createGroupView(final TabGroup group, LinearLayout mainSV, final int tabId, Hashtable<String, Vector<SimpleFormItem>> depFields,
		  Hashtable<String, Vector<SimpleFormItem>> visFields)
		{

			LinearLayout groupHolder = new LinearLayout(parentActivity);
			groupHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			groupHolder.setOrientation(LinearLayout.VERTICAL);

			LinearLayout groupControlHolder = new LinearLayout(parentActivity);
			groupControlHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			groupControlHolder.setOrientation(LinearLayout.HORIZONTAL);

			// The icon shows the open state: minus for open, plus for closed.
			final ImageButton visibilityImageBtn = new ImageButton(parentActivity);
			if (group.isOpen())
			{
				visibilityImageBtn.setImageResource(R.drawable.minus);
			}
			else
			{
				visibilityImageBtn.setImageResource(R.drawable.plus);
			}
			visibilityImageBtn.setBackgroundDrawable(null);
			visibilityImageBtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			groupControlHolder.addView(visibilityImageBtn);

			final TextView groupLabel = new TextView(parentActivity);
			groupLabel.setText(group.getTitle());
			groupLabel.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
			groupLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			groupControlHolder.addView(groupLabel);

			LinearLayout groupContentHolder = new LinearLayout(parentActivity);
			groupContentHolder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			groupContentHolder.setOrientation(LinearLayout.VERTICAL);

            // Tables are laid out in their stored order within the group.
            for(int i = 0; i < group.getGroupTables().size(); i++) {
                GroupTable tempTable = group.getGroupTables().get(i);
                if(tempTable.getType() == GroupTable.TYPE_SIMPLE) {
                    for(int j = 0; j < tempTable.getTableRows().size(); j++) {
                        TableRowContainer tempTableRowContainer = tempTable.getTableRows().get(j);

                        // A simple table row holds exactly one field.
                        SimpleFormItem item = tempTableRowContainer.getRowFields().get(0);
                        if (item.isVisible())
                        {
                            // Hidden fields get no value here; DataChangedVerifier loads them when
                            // the form is saved.
                            setFieldValue(item, String.valueOf(group.getTabId()), String.valueOf(group.getGroupId()), String.valueOf(tempTable.getTableId()), String.valueOf(tempTableRowContainer.getRowId()),
                                    item.getFieldNum());

                            final TextView label = new TextView(parentActivity);
                            label.setText(item.getLabel());
                            label.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));

                            String rowHeaderText = tempTableRowContainer.getTitle();
                            if (rowHeaderText == null || rowHeaderText.equals(""))
                            {
                                label.setVisibility(View.GONE);
                            }

                            // Fields that hide with or depend on this field are handed to it so it
                            // can update them.
                            if (visFields.get(String.valueOf(item.getFieldNum())) != null)
                            {
                                item.setVisibilityChildren(visFields.get(String.valueOf(item.getFieldNum())));
                            }

                            if (depFields.get(String.valueOf(item.getFieldNum())) != null)
                            {
                                item.setDependentChildren(depFields.get(String.valueOf(item.getFieldNum())));
                            }

                            item.setLabelView(label);

                            groupContentHolder.addView(label);
                            // WPP fields other than static text show their limits below the label.
                            if (mode == MODE_WPP_FORM && item.getType() != SimpleFormItem.TYPE_STATIC_TEXT)
                            {
                                String limitString = getWppFieldLimit(item.getUipBdNr() + "");
                                if (limitString != null)
                                {
                                    TextView limitInfoView = new TextView(parentActivity);
                                    limitInfoView.setText(limitString);
                                    item.setLimitLabelView(limitInfoView);

                                    groupContentHolder.addView(limitInfoView);
                                }
                            }

                            // buildView returns the field's view; later wrapping replaces itemView
                            // but not the field's own reference.
                            View itemView = item.buildView(parentActivity);
                            final int fi = j;

                            // The focus path is tab id, group id, table id, row index, field index
                            // 0, and field number, the format getFocusedField resolves.
                            final int[] newFormFieldIds = {tabId, group.getGroupId(), tempTable.getTableId(), fi, 0, item.getFieldNum()};

                            // Every focus change records the path and refreshes the menu so the
                            // scan item updates.
                            itemView.setOnFocusChangeListener(new FormFieldFocusListener(newFormFieldIds)
                            {

                                @Override
                                public void onFocusChange(View v, boolean hasFocus)
                                {
                                    focusedFieldIds = newFormFieldIds;
                                    parentActivity.invalidateOptionsMenu();
                                    Timber.tag("LOL").i("changing field focus");

                                    if (!hasFocus)
                                    {
                                        Timber.tag("LOL").i("loosing field focus");
                                        item.doOnFocusLostAction();
                                        compareAndHighlightDifferenceForAllFormItem();
                                    }
                                    else
                                    {
                                        if (getActivity() instanceof MonitoringHeaderScreen)
                                        {
                                            MonitoringHeaderScreen mhs = ((MonitoringHeaderScreen)getActivity());
                                            mhs.clearGridFocusIds();
                                        }
                                    }
                                }


                            });

                            // The wrapper shows the hint once a rule uses previous values;
                            // read-only forms are not wrapped.
                            if (itemView instanceof EditText && hasFloatingLabel && !noEditAllowed)
                            {
                                TextInputLayout atv = new TextInputLayout(parentActivity);
                                atv.addView(itemView);
                                atv.setHintTextAppearance(android.R.style.TextAppearance_Holo_Medium);
                                atv.setHintEnabled(true);
                                atv.setHintAnimationEnabled(false);
                                itemView = atv;
                            }

                            // The scan button stores this field's path as the scan target before
                            // starting the scanner.
                            if(item.isShowScanBtn() && !noEditAllowed)
                            {

                                itemView = FormUtils.addScanBtn(getActivity(), itemView, (View view) -> {
                                    scannedFieldIds = newFormFieldIds;
                                    startScanAppForField();
                                });

                                View scanBtn = itemView.findViewWithTag("form_utils_scan_button_tag");
                                item.setScanBtn(scanBtn);
                            }

                            groupContentHolder.addView(itemView);

                            // hidden marker view tagged with the field number
                            TextView tag = new TextView(parentActivity);
                            tag.setTag(item.getFieldNum());
                            tag.setVisibility(View.GONE);
                            groupContentHolder.addView(tag);

                            // On-view-created actions run once the view is attached to the group,
                            // each guarded so one failure does not stop the others.
                            if (item.getDependantFieldsList() != null)
                            {

                                for (SfiDependency sfd : item.getDependantFieldsList())
                                {
                                    if (sfd.actionOnViewCreated != null)
                                    {
                                        SfiFunction sf = SfiFunctionFactory.getFunction(item, sfd, sfd.actionOnViewCreated, getContext());

                                        try
                                        {
                                            sf.executeFunction(SfiFunctionParser.getArgString(sfd.actionOnViewCreated));
                                        }
                                        catch (Exception e)
                                        {
                                            Bpower2Logs.Companion.e(TAG, "sfi test Parsing function exception " + e.getMessage());
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                else if(tempTable.getType() == GroupTable.TYPE_TABLE) {
                    // inflate table header
                    LinearLayout tableHeader = new LinearLayout(parentActivity);
                    // The header spans three width units: two for the title, one for the arrow.
                    tableHeader.setLayoutParams(new TableRow.LayoutParams(tableColumnWidth*3, ViewGroup.LayoutParams.WRAP_CONTENT));

                    TableRow.LayoutParams labelParams = new TableRow.LayoutParams(tableColumnWidth*2, ViewGroup.LayoutParams.WRAP_CONTENT);
                    TableRow.LayoutParams imageParams = new TableRow.LayoutParams(tableColumnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

                    TextView tableTitle = new TextView(parentActivity);
                    if (tempTable.getTableName() != null && !tempTable.getTableName().equals(""))
                    {
                        tableTitle.setText(tempTable.getTableName());
                    }
                    tableTitle.setTextColor(SFARuntime.getInstance().getAppContext().getResources().getColor(R.color.BLACK));
                    tableTitle.setLayoutParams(labelParams);

                    tableHeader.addView(tableTitle);
                    // Grids with more than three columns in all get an arrow. At creation it hides
                    // only in landscape when everything fits; for example 3 columns need (3 + 1) x
                    // 360 = 1440, which fits a 1920 width.
                    if(tempTable.getTableColumns().size()>2) {
                        ImageView extendDetect = new ImageView(parentActivity);
                        extendDetect.setImageResource(R.drawable.arrow_right_small);
                        extendDetect.setLayoutParams(imageParams);
                        tableHeader.addView(extendDetect);

                        // The indicator is kept so onConfigurationChanged can update it.
                        MoreColumnsIndicator mci = new MoreColumnsIndicator(tempTable.getTableColumns().size() + 1, extendDetect);

                        columnsIndicatorSet.add(mci);

                        Display display = ((WindowManager)parentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        // In portrait the arrow always starts visible.
                        if(display.getWidth() > display.getHeight() && (tempTable.getTableColumns().size() + 1) * tableColumnWidth <= display.getWidth()) {
                            extendDetect.setVisibility(View.INVISIBLE);
                        }
                    }

                    // add header to the group
                    groupContentHolder.addView(tableHeader);

                    for (TableRowContainer rowItem : tempTable.getTableRows()) {
                        // get table columns and fill with data.
                        for (int i2 = 0; i2 < rowItem.getRowFields().size(); i2++) {
                            SimpleFormItem tableColumnItem = rowItem.getRowFields().get(i2);
                            TableColumnContainer columnContainer = tempTable.getTableColumns().get(i2);

                            setFieldValue(tableColumnItem, String.valueOf(group.getTabId()), String.valueOf(group.getGroupId()), String.valueOf(tempTable.getTableId()), String.valueOf(rowItem.getRowId()), columnContainer.getColumnId());

                            executeFieldAfterLoadedFunctions(tableColumnItem);
                        }
                    }

                    // Row and field parts of the grid path are 0; the grid fills the real ones
                    // through GridListener.
                    final int[] newFormFieldIds = {tabId, group.getGroupId(), tempTable.getTableId(), 0, 0, 0};
                    // hands all data to inflate view of a table grid.
                    NewFormGrid grid = new NewFormGrid(tempTable.getTableColumns(), tempTable.getTableRows(), data.formId, !noEditAllowed);
                    if(formGridsList == null) {
                        formGridsList = new ArrayList<>();
                    }
                    formGridsList.add(grid);
                    groupContentHolder.addView(grid.inflate(parentActivity, new GridListener(), newFormFieldIds));
                }
            }

			// The configured state decides visibility on each build.
			if (group.isOpen())
			{
                groupContentHolder.setVisibility(View.VISIBLE);
			}
			else
			{
                groupContentHolder.setVisibility(View.GONE);
			}

			// The toggle is shared by the icon and the label.
			View.OnClickListener visibilityClickListener = new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{

					if (group.isAllowStateChange())
					{
					    if (groupContentHolder.getVisibility() == View.GONE)
						{
							visibilityImageBtn.setImageResource(R.drawable.minus);
                            groupContentHolder.setVisibility(View.VISIBLE);
						}
						else
						{
							visibilityImageBtn.setImageResource(R.drawable.plus);
                            groupContentHolder.setVisibility(View.GONE);
						}
					}

				}
			};

			visibilityImageBtn.setOnClickListener(visibilityClickListener);
			groupLabel.setOnClickListener(visibilityClickListener);

			groupHolder.addView(groupControlHolder);
			groupHolder.addView(groupContentHolder);

			mainSV.addView(groupHolder);

			// Comparison runs after each group so differences show as soon as the group appears.
			compareAndHighlightDifferenceForAllFormItem();

		}
	}
}
