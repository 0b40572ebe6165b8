package pl.sellero.sfa.presentation.newform;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.newforms.NewFormData;
import pl.sellero.sfa.fragments.NewFormGrid;
import pl.sellero.sfa.functions.BlueSharkOfflineLogSaver;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditNewFormScreen;
import pl.sellero.sfa.screens.MonitoringHeaderScreen;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.WppElementScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.visit.VisitContainerTable;

import timber.log.Timber;

public class NewFormFragment extends BaseSupportFragment implements DialogFactoryListener, NewFormDataTask.FormDataTaskListener {
    private static final String TAG = "NewFormFragment";
    private TabBuilder tabBuilder;
    private Hashtable<String, Boolean> wasTabCreatedData;
    private Vector<FormTab> formContent;
    private Hashtable<String, Hashtable> formsData;
    private Date visitDay;
    private Date formEditionStart;
    private TabHost tabHost;
    protected ProgressDialog progressDialog;
    private NewFormData data;
    private List<NewFormGrid> formGridsList;
    private int prevVisitId;
    private boolean wasEdited;
    private boolean relatedFormEdited;
    private String coachedRepId;
    private String intentUfwId;
    private int fsWynikId;
    private boolean noEditAllowed;
    private boolean disableDepActions;
    private boolean isSubformFilledIn;
    private boolean isOpenedByCoach;
    private int coachingStatus;
    private boolean showConfirmationBar = false;
    private boolean isOpenedByKos;
    private boolean isFromHistoryScreen;
    private boolean isFromReportScreen;
    // Data from previous visit
    private Hashtable<String, Hashtable> previousVisitData;
    private int coachingDataRefId;
    private PerformanceTrace trace;
    private PerformanceTrace closeTrace;
    private List<MoreColumnsIndicator> columnsIndicatorSet;
    public static final String DEACTIVATION_TYPE = "new_form_fragment_deactivation_type";
    public static final String OBLIGATORY_SIGNATURE = "new_form_fragment_is_signature_obligatory";
    public static final String SHOW_CONFIRMATION_BAR = "new_form_fragment_show_confirmation_bar";
    public static final String FORM_MODE = "new_form_fragment_form_mode";
    public static final String FORM_LOCATION_ENUM = "new_form_fragment_form_location_enum";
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
     * These values are compared against the result of isDataChanged, for example in
     * changeCoachingStatus.
     */
    public static final int CRITICAL_ERROR = -11;
    public static final int PREPARING_DATA_FOR_SAVING_ERROR = -2;
    public static final int MANDATORY_FIELDS_NOT_EDITED = -3;
    public static final int DATA_CHANGED_FALSE = -1;
    public static final int DATA_CHANGED_TRUE = 1;
    private int mode = MODE_NORMAL_FORM;
    private boolean firstStart = true;
    private int tableColumnWidth = 0;
    Hashtable<String, Hashtable> uiData = null;
    private SimpleFormItem notEditedMandatoryField = null;
    private int uiId = 0;
    private NewFormDataTask newFormDataTask = null;
    private boolean alreadyHadSubform;

    private SfaDialogManager dialogManager;
    public static final String UI_FORM_WYNIK_TABLE_RANGE_ID = "151";
    private int pdfIdForUpdate;
    private boolean showAuditMenu = false;
    private View fragmentView = null;
    private Activity parentActivity = null;
    private String signaturePath = null;
    private int[] focusedFieldIds = null;
    private int[] scannedFieldIds = null;
    private boolean hasFloatingLabel = false;
    private int clientWithAssetsId = 0;
    private String substituteClientToSaveId = null;
    private int dependentFormDataId = 0;
    private boolean menuDataReady = false;
    private boolean closeFormAfterSave = true;
    private Map<String, Parcelable> resultArgs = new HashMap<>();
    private int formId = -1;

    public static final int COPY_VALUES_DIALOG_ID = 999;
    public static final int SAVE_DEPENDANT_FORM = 501;
    public static final int CLOSE_MAIN_FORM_ON_RETURN = 601;
    private boolean photoSavingException = false;
    public static final int SCAN_APP_FOR_FORM_REQUEST = 435;
    public static final int SHOW_PDF_REQUEST = 701;

    /**
     * Pairs a column count with its indicator image. The list of these is created on the first
     * onStart.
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
     * Registers this fragment with host screens that need a reference to it.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps its fields across configuration changes. This is why
        // onCreateView reuses fragmentView and onStart builds the form only once, guarded by
        // firstStart.
        setRetainInstance(true);
    }

    private void initData(Bundle savedInstanceState) {
        // Arguments must be set. A parcelled NewFormData marks an existing subform, but the
        // argument reads below still overwrite its ids, and absent keys fall back to 0.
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
        // Both ids are read from the same VALUE key, so they always start equal.
        data.currentFormValuesId = getArguments().getInt(VALUE, 0);
        data.uiFormWynikId = getArguments().getInt(VALUE, 0);
        data.subformListenerId = getArguments().getString(SUBFORM_LISTENER_ID);
        showAuditMenu = getArguments().getBoolean("show_audit_menu", false);
        prevVisitId = getArguments().getInt("previous_visit_id", 0);
        mode = getArguments().getInt(FORM_MODE, MODE_NORMAL_FORM);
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

        // The visit day falls back to the current time when the argument is missing or is not a
        // Date.
        Serializable s = getArguments().getSerializable("sfa_form_list_fragment_visit_day");
        if (s instanceof Date)
            visitDay = (Date) s;
        else
            visitDay = new Date();

        wasTabCreatedData = new Hashtable<String, Boolean>();
        tabBuilder = new TabBuilder();

        // show the in-form event dialog unless editing is disabled
        if (!noEditAllowed) {
            // parentActivity is already set here because onAttach runs before onCreate. No event
            // dialog is shown when the host is a MonitoringHeaderScreen.
            if (!(parentActivity instanceof MonitoringHeaderScreen))
                new SfaDialogManager(parentActivity).showEventDialog(SfaDialogItem.DialogEvent.INSIDE_FORM_EVENT, data.customerId + "", 2, data.formId, data.formReferenceId);
        }

        // Restores the ids saved in onSaveInstanceState. A null array is allowed and hides the
        // scan menu item.
        if (savedInstanceState != null)
            focusedFieldIds = savedInstanceState.getIntArray(FOCUSED_FIELD_IDS);

        trace = getTrace(Traces.VISIT_FORM_OPEN_UIF);
        formEditionStart = new Date();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached and returned unchanged on later calls, so the listeners set
        // here are attached only once.
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_new_form, container, false);
            // coaching - accept button
            if (isCoachingAcceptBtnVisible()) {
                Button acceptCoachReportBtn = (Button) fragmentView.findViewById(R.id.coaching_accept_button);
                acceptCoachReportBtn.setVisibility(View.VISIBLE);
                acceptCoachReportBtn.setOnClickListener((View v) -> changeCoachingStatus(11301));
            } else if (isCoachingConfirmBtnVisible()) {
                Button acceptCoachReportBtn = (Button) fragmentView.findViewById(R.id.coaching_confirm_btn);
                acceptCoachReportBtn.setVisibility(View.VISIBLE);
                acceptCoachReportBtn.setOnClickListener((View v) -> changeCoachingStatus(11303));
            }

            if (showConfirmationBar) {
                View confirmationBar = fragmentView.findViewById(R.id.confirmation_bar);
                confirmationBar.setVisibility(View.VISIBLE);
                ConfirmationBtnListener listener = new ConfirmationBtnListener();
                ((Button) confirmationBar.findViewById(R.id.new_form_accept_button)).setOnClickListener(listener);
                ((Button) confirmationBar.findViewById(R.id.new_form_cancel_button)).setOnClickListener(listener);
            }

            tabHost = (TabHost) fragmentView.findViewById(android.R.id.tabhost);
            tabHost.setup();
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
     * The mandatory-field check comes first. Changed data asks to save first and carries the
     * target status into the post-save action. Any other result, including the error codes, falls
     * through to the status dialogs. A target other than 11301 or 11303 then does nothing.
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

    private void showConfirmCoachingDlg() {
        DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.coaching_confirm_question), 1, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The deactivation journal is written before the screen closes. The negative
                // answer leaves everything as it is.
                saveDeactivationJournal(fsWynikId, 11304);
                closeScreen(true);
            }
        }).show();
    }

    /**
     * The accept button is for a user other than the coach at status 11301, and the confirm button
     * is for the coach at 11303. The two conditions can never both hold.
     */
    private boolean isCoachingAcceptBtnVisible() {
        return mode == MODE_COACHING_FORM && coachingStatus == 11301 && !isOpenedByCoach;
    }

    private boolean isCoachingConfirmBtnVisible() {
        return mode == MODE_COACHING_FORM && isOpenedByCoach && coachingStatus == 11303;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The form is built only on the first start. Later starts just refresh the menu, so the
        // build task never runs twice for one instance.
        if (firstStart) {
            firstStart = false;
            data.startDate = new Date();
            Display display = parentActivity.getWindowManager().getDefaultDisplay();
            // Column width is a third of the shorter screen side. For example, 1080x1920 gives 360
            // in both portrait and landscape.
            if (display.getWidth() < display.getHeight()) {
                tableColumnWidth = display.getWidth() / 3;
            } else {
                tableColumnWidth = display.getHeight() / 3;
            }
            columnsIndicatorSet = new ArrayList<>();

            BuildNewFormTask buildNewFormTask = new BuildNewFormTask(parentActivity);
            // executing task for building form
            buildNewFormTask.execute();
        } else {
            notifyMenu();
        }
    }

    @Override
    public void onDestroyView() {
        // The progress dialog is dismissed before the view is torn down.
        dismissProgress();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only focused field ids are kept across recreation.
        outState.putIntArray(FOCUSED_FIELD_IDS, focusedFieldIds);
        super.onSaveInstanceState(outState);
    }

    /**
     * Blocks the calling thread, which for onCreateOptionsMenu is the UI thread, until
     * menuDataReady is true. Whatever sets the flag must do so while holding this fragment's
     * monitor and then call notify or notifyAll on it, or menu creation never returns. Interrupts
     * are ignored, so the loop keeps waiting.
     */
    private synchronized void waitForMenuData() {
        while (!menuDataReady) {
            try {
                this.wait();
            } catch (InterruptedException e) {
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Outside coaching mode the visit menu is always inflated. In coaching mode a menu exists
        // only at status 11306.
        if (mode != MODE_COACHING_FORM) {
            inflater.inflate(R.menu.visit_form_menu, menu);
            waitForMenuData();

            // signaturePath is only checked after waitForMenuData returns.
            if (signaturePath != null)
                menu.findItem(R.id.show_form_signature).setVisible(true);
        } else if (coachingStatus == 11306) {
            inflater.inflate(R.menu.coachin_form_menu, menu);
            // fsWynikId defaults to 0 when the argument is absent, which hides the delete-draft
            // item.
            boolean isEnabled = fsWynikId != 0;
            menu.findItem(R.id.delete_draft_item).setVisible(isEnabled);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The items below come from visit_form_menu, which is only inflated outside coaching mode.
        if (mode == MODE_COACHING_FORM)
            return;

        boolean isKosMode = SFARuntime.getInstance().getSfaPersistence().isKosMode();

        // In KOS mode the copy and mark items are always visible but enabled only when
        // showAuditMenu was passed.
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
        if (vispera_report_id != -1)
            menu.findItem(R.id.show_summary_vispera).setVisible(true);

        boolean isVisperaAppEnabled = SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_enabled", 0) == 1;
        boolean isVisperaAppEnabledForForm = isVisperaAppEnabled
                && SysRegistryUtils.getInstance().getRegistryValue("interface_vispera_api_available_uif" + formId, 0) == 1;
        if (isVisperaAppEnabled && isVisperaAppEnabledForForm) {
            List<VisitContainerTable.VisperaSharkBlueProductPrice> productPrices = new VisitContainerTable.VisperaSharkBlueProductPrice().loadAllByVisitId(SFARuntime.getInstance().getSfaDb(), data.formReferenceId);
            Timber.i("Edited: %s, rel: %s, total: %s", wasEdited, relatedFormEdited, productPrices.size() > 0 && (wasEdited || relatedFormEdited));
            // The launch item and the fetch-report item are exact complements. For example, with
            // stored prices and wasEdited true, only fetch is shown. With no stored prices, only
            // launch is shown.
            boolean canLaunchApp = productPrices.size() <= 0 || (!wasEdited && !relatedFormEdited);
            menu.findItem(R.id.launch_vispera_app).setVisible(canLaunchApp);
            menu.findItem(R.id.fetch_last_vispera_app_report).setVisible(productPrices.size() > 0 && (wasEdited || relatedFormEdited));
        }

        // hide scan action button if there is no focused field
        if (!noEditAllowed)
            menu.findItem(R.id.scan_value_for_field).setVisible((focusedFieldIds != null));

    }

    /**
     * The per-form value overrides the global one, and -1 means the per-form value is unset. For
     * example, an unset per-form value with a global value of 2 turns copy mode on. A missing
     * global value defaults to 0, which turns it off.
     */
    boolean isCopyModeOn() {
        int hpvLevel = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uif" + data.formId, -1);
        if (hpvLevel == -1)
            hpvLevel = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
        return hpvLevel == 1 || hpvLevel == 2;
    }

    private void showSharkBlueSummary(int reportId) {
        Intent i = new Intent(getLifecycleActivity(), ReportScreen.class);
        // The report id is passed boxed as an Integer. The report screen opens in mode 4 for this
        // customer and visit.
        i.putExtra("report_id", Integer.valueOf(reportId));
        i.putExtra("report_screen_report_mode", 4);
        i.putExtra("customer_id", data.customerId);
        try {
            i.putExtra("report_screen_visit_id", data.formReferenceId);
        } catch (Exception e) {
            Bpower2Logs.Companion.e(TAG, "parsing intent data ex " + e.getMessage());
        }
        // Started from the activity, so the result for request code 222 goes to the activity's
        // onActivityResult.
        getLifecycleActivity().startActivityForResult(i, 222);
    }
}
