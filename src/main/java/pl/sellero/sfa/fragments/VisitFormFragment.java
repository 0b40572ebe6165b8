/*
 * Runs one visit form screen. On first start a VisitFormDataTask loads the stored data, dataReady
 * keeps it and has the adapter build the form, and setFormItemValue gives each item its value.
 * Closing goes from closeForm to the adapter's submit, then closeFormScreen, an optional
 * substitute-customer choice, an optional signature, and saveForm, whose task reports to
 * dataSaved. Exit dialogs finish the activity. The options menu also copies or highlights values
 * against a previous visit, copies all values from an earlier visit of the same customer, and
 * scans a code into a form field.
 */
package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.SfaPerformanceMonitor;
import pl.sellero.sfa.common.perfmonitoring.monitor.Traces;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.DatabaseUtils;
import pl.sellero.sfa.data.LogBook;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.SfaDialogItem;
import pl.sellero.sfa.data.SimpleFormFragmentAdapter;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.QRCodeScanner;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.functions.SfiFunction;
import pl.sellero.sfa.functions.SfiFunctionFactory;
import pl.sellero.sfa.functions.SfiFunctionParser;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.screens.AuditOldFormScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.SignaturePreviewScreen;
import pl.sellero.sfa.screens.SimpleSignatureScreen;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.FormSignatureSaveTask;
import pl.sellero.sfa.system.SfaDialogManager;
import pl.sellero.sfa.system.SimpleFormInterface;
import pl.sellero.sfa.system.VisitFormDataTask;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

import timber.log.Timber;

/**
 * Acts as the listener for the data task, for yes/no dialogs and for the form adapter, so the
 * task, DialogFactory and SimpleFormFragmentAdapter all report back through methods of this one
 * instance.
 */
public class VisitFormFragment extends BaseSupportFragment implements VisitFormDataTaskListener, DialogFactoryListener, SimpleFormInterface {

    private static final String TAG = VisitFormFragment.class.getSimpleName();
    /**
     * Argument keys read in onCreate; FOCUSED_FIELD_ID is also the key for the focused field in
     * the saved instance state.
     */
    public static final String VISIT_ID = "visit_id";
    public static final String FORM_ID = "form_id";
    public static final String FOCUSED_FIELD_ID = "focused_field_id";
    public static final String AUDITED_VISIT_ID = "audited_visit_id";
    public static final String CUSTOMER_ID = "customer_id";
    public static final String NO_EDITABLE = "no_editable";
    public static final String OBLIGATORY_SIGNATURE = "visit_form_fragment_is_signature_obligatory";

    /**
     * Request code for the scanner activity, matched in onActivityResult.
     */
    public static final int SCAN_APP_FOR_FORM_REQUEST = 1001;
    /**
     * Dialog id passed to the yes/no dialog and checked in dialogButtonPressed, so only the copy
     * question starts copyAllFormValues.
     */
    public static final int COPY_VALUES_DIALOG_ID = 999;

    private Activity parentActivity;
    private View fragmentView;
    public LinearLayout mainLayout;
    private VisitFormDataTask visitFormDataTask;
    private int visitId;
    private int formId;
    private int customerId;
    /**
     * Because the instance is retained across configuration changes, this flag keeps the initial
     * load from running again when onStart is called later.
     */
    private boolean firstStart = true;
    private Vector<SimpleFormItem> formItems;
    /**
     * Product info text delivered by dataReady; an empty builder means there is none, which
     * setFormItemValue and saveForm both test.
     */
    private StringBuilder source = new StringBuilder();
    /**
     * Result data delivered by dataReady; setFormItemValue reads only the entry under key 0 and
     * then "0", keyed by field number.
     */
    private Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> uiData;
    private SimpleFormFragmentAdapter simpleFormAdapter;
    private boolean noEditable = false;
    /**
     * Set just before the reload in copyAllFormValues, so the next formBuilt can tell copied
     * values from a normal load and clear the flag.
     */
    private boolean copyValuesDataChanged = false;
    private int merchantId;
    private boolean showAuditMenu = false;
    /**
     * Visit whose stored results serve as the source for the audit copy and highlight actions.
     */
    private int prevVisitId;
    /**
     * Zero means no field has focus; it hides the scan menu item and is the fallback target for a
     * scan result.
     */
    private int focusedFieldId;
    private ProgressDialog progressDialog;
    private PerformanceTrace openTrace;
    private PerformanceTrace closeTrace;
    String signaturePath = null;
    /**
     * Set by the adapter's per-field scan button; zero means the scan was started from the menu
     * instead.
     */
    private int scannedFieldId = 0;
    private boolean isSignatureObligatory;

    private SfaDialogManager dialogManager;
    private Date startDate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        parentActivity = activity;
        if (parentActivity instanceof AuditOldFormScreen) {
            AuditOldFormScreen auditMainWindow = (AuditOldFormScreen) parentActivity;
            auditMainWindow.setMainFragment(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.fragment_simple_form, container, false);
            mainLayout = fragmentView.findViewById(R.id.form_main_layout);
        }
        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are required here; without a Bundle these calls throw NullPointerException.
        visitId = getArguments().getInt(VISIT_ID, 0);
        formId = getArguments().getInt(FORM_ID, 0);
        customerId = getArguments().getInt(CUSTOMER_ID, 0);
        noEditable = getArguments().getBoolean(NO_EDITABLE, false);
        merchantId = getArguments().getInt("merchant_id", 0);
        showAuditMenu = getArguments().getBoolean("show_audit_menu", false);
        prevVisitId = getArguments().getInt("previous_visit_id", 0);
        isSignatureObligatory = getArguments().getBoolean(OBLIGATORY_SIGNATURE, false);
        startDate = new Date();
        // The in-form event dialogs are only shown for editable forms.
        if (!noEditable)
            new SfaDialogManager(parentActivity).showEventDialog(SfaDialogItem.DialogEvent.INSIDE_FORM_EVENT, "" + customerId, SfaDialogItem.OLD_FORM_TYPE, formId, visitId);
        Bpower2Logs.Companion.i(VisitFormFragment.class.getSimpleName(), "Show form " +formId);
        // A non-null path makes onCreateOptionsMenu show the signature preview item.
        signaturePath = FormSignatureSaveTask.findOldFormSignaturePath(visitId, formId);
        simpleFormAdapter = new SimpleFormFragmentAdapter(formId, this, parentActivity);
        simpleFormAdapter.setVisitId(visitId);
        // Read-only forms get no scan callback, so field scan buttons cannot change values.
        if (!noEditable) {
            simpleFormAdapter.setOnScanButtonClickedCallback(fieldId -> {
                scannedFieldId = fieldId;
                startScanAppForField();
            });
        }
        setHasOptionsMenu(true);
        setRetainInstance(true);
        // Restores the focused field so the scan menu item and scan target survive recreation.
        if (savedInstanceState != null) {
            focusedFieldId = savedInstanceState.getInt(FOCUSED_FIELD_ID);
        }
        // The open trace is finished in formBuilt, so it measures the time up to the first
        // completed build.
        openTrace = getTrace(Traces.VISIT_FORM_OPEN_UIN);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (firstStart) {
            firstStart = false;
            // The progress dialog is dismissed in formBuilt, or in onPause if the fragment leaves
            // the screen first.
            progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
            // Mode 0 is the load; this fragment is passed as the listener that receives the
            // results.
            visitFormDataTask = new VisitFormDataTask(getContext(), 5, this, visitId, formId, customerId, startDate, merchantId);
            visitFormDataTask.execute(0);
        }
        Bpower2Logs.Companion.i(TAG, "starting form with ID:" + formId + " visitId " + visitId + " signaturePath " + signaturePath);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(FOCUSED_FIELD_ID, focusedFieldId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.visit_form_menu, menu);
        // The signature preview item is only visible when a signature was found for this visit and
        // form.
        if (signaturePath != null) {
            menu.findItem(R.id.show_form_signature)
                    .setVisible(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // In KOS mode both audit items are always visible but only enabled when show_audit_menu
        // was passed; outside KOS mode only the copy item may appear, and only for editable forms
        // with copy mode 1 or 2.
        if (SFARuntime.getInstance().getSfaPersistence().isKosMode()) {
            menu.findItem(R.id.copy_previous_values).setVisible(true);
            menu.findItem(R.id.mark_different_values).setVisible(true);
            if (showAuditMenu) {
                menu.findItem(R.id.copy_previous_values).setEnabled(true);
                menu.findItem(R.id.mark_different_values).setEnabled(true);
            } else {
                menu.findItem(R.id.copy_previous_values).setEnabled(false);
                menu.findItem(R.id.mark_different_values).setEnabled(false);
            }
        } else if (!noEditable && isCopyModeOn()) {
            menu.findItem(R.id.copy_form_values_item).setVisible(true);
        }
        // Evaluated on every menu refresh; setFocusedFieldId invalidates the menu so this follows
        // the current focus.
        menu.findItem(R.id.scan_value_for_field).setVisible(focusedFieldId != 0);
    }

    /**
     * A per-form registry value overrides the global one, with -1 meaning unset. Example: per-form
     * -1 and global 2 gives true, while per-form 0 gives false even if the global value is 1.
     */
    boolean isCopyModeOn() {
        int copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uin" + formId, -1);
        if (copyMode == -1) {
            copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
        }
        return copyMode == 1 || copyMode == 2;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Returning true marks the item as handled; unknown ids return false so other handlers can
        // process them.
        switch (menuItem.getItemId()) {
            case R.id.copy_form_values_item:
                DialogFactory.getYesNoAlertDialog(parentActivity, getString(R.string.copy_previous_data_question), COPY_VALUES_DIALOG_ID, this).show();
                return true;
            case R.id.mark_different_values:
                copyOrHighlighAudit(false);
                return true;
            case R.id.copy_previous_values:
                copyOrHighlighAudit(true);
                return true;
            case R.id.scan_value_for_field:
                startScanAppForField();
                return true;
            case R.id.show_form_signature:
                startSignaturePreview();
                return true;
            default:
                return false;
        }
    }

    private void startScanAppForField() {
        QRCodeScanner.openInFragment(this, getContext(), SCAN_APP_FOR_FORM_REQUEST);
    }

    private void startSignaturePreview() {
        startActivity(SignaturePreviewScreen.newInstance(parentActivity, signaturePath));
    }

    /**
     * Returns false only when the previous visit has product info for this form id but no stored
     * result row for it; if there is no product info at all, the audit may go ahead.
     */
    private boolean checkUiDataExists(String uinId) {
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        Cursor cursorMapKey = db.rawQuery("select PIM_TXT from PRODINFO_MERCH " +
                        " where PIM_ID_WIZYTA = ? and PIM_ID_UIN = ?",
                new String[]{prevVisitId + "", uinId});
        boolean existsSQ = cursorMapKey.moveToFirst();
        cursorMapKey.close();
        // without product info for the previous visit nothing blocks the audit
        boolean existsUi = true;
        if (existsSQ) {
            cursorMapKey = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(
                    "select UMW_ID from UI_MERCH_WYNIK where UMW_ID_WIZYTA = ? and UMW_ID_UIN = ?",
                    new String[]{prevVisitId + "", uinId});
            existsUi = cursorMapKey.moveToFirst();
            cursorMapKey.close();
        }
        return existsUi;
    }

    /**
     * Copies (copy true) or highlights against the previous visit's values every item that has a
     * copyAndHighlightDifferencesNow() dependency, matched case-insensitively.
     */
    private void copyOrHighlighAudit(boolean copy) {
        String uinSqId = null;
        // The break leaves only the inner loop, so after this scan uinSqId holds the form id from
        // the last item that has the dependency.
        for (SimpleFormItem sfi : simpleFormAdapter.getFormItems()) {
            for (SfiDependency dependency : sfi.getDependantFieldsList()) {
                if (dependency.actionOnRequest.compareToIgnoreCase("copyAndHighlightDifferencesNow()") == 0) {
                    uinSqId = dependency.dependentFormId;
                    break;
                }
            }
        }
        // Stops with a message when the previous visit lacks result data for that form, before any
        // value is changed.
        if (uinSqId != null && !checkUiDataExists(uinSqId)) {
            String msgText = getString(R.string.no_ui_data_msg);
            AlertDialog alertDialog = DialogFactory.getAlertDialog(parentActivity, msgText);
            alertDialog.show();
            return;
        }

        for (SimpleFormItem sfi : simpleFormAdapter.getFormItems()) {
            // Each item uses its own first matching dependency, which supplies the source form and
            // field number.
            SfiDependency dep = null;
            for (SfiDependency dependency : sfi.getDependantFieldsList()) {
                if (dependency.actionOnRequest.compareToIgnoreCase("copyAndHighlightDifferencesNow()") == 0) {
                    dep = dependency;
                    break;
                }
            }
            if (dep != null) {
                SQLiteDatabase db = SFARuntime.getInstance().getSfaDb()
                        .getReadableDatabase();


                // Looks up the previous visit's stored value for the dependency's form and field
                // number.
                Cursor cursorMapKey = db.rawQuery("select up.* from UI_MERCH_WYNIK_POZ up"
                                + " JOIN UI_MERCH_WYNIK on UMP_ID_WYNIK = UMW_ID"
                                + " and UMW_ID_UIN = ?"
                                + " and UMP_FIELD_NUM = ? and UMW_ID_WIZYTA = ?",
                        new String[]{dep.dependentFormId, dep.dependentFieldId + "", prevVisitId + ""});
                if (cursorMapKey.moveToFirst()) {
                    // Copy mode writes the stored value into the item and refreshes its view.
                    if (copy) {
                        String originalValue = FormUtils.getValue("UMP", cursorMapKey);
                        sfi.setNewValue(originalValue);
                        FormUtils.updateFormView(sfi);
                    } else {
                        String originalValue = FormUtils.getValue("UMP", cursorMapKey);
                        // Equal values get the light background; a different value gets the
                        // registry color, which must be given as hex digits without the leading
                        // "#" because one is added before Color.parseColor.
                        if (originalValue.equals(sfi.getValue())) {
                            sfi.getFormView().setBackgroundColor(getResources().getColor(android.R.color.background_light));
                        } else {
                            String background_color = SysRegistryUtils.getInstance()
                                    .getStringRegistryValue("visit_form_color_different_value_background", "FF8F4F");
                            sfi.getFormView().setBackgroundColor(Color.parseColor("#" + background_color));
                        }
                    }
                } else {
                    // With no stored value, copy mode resets the item, and highlight mode colors
                    // it only if the user has changed it.
                    if (copy) {
                        sfi.resetValue();
                        FormUtils.updateFormView(sfi);
                    } else {
                        if (sfi.isValueChanged()) {
                            String background_color = SysRegistryUtils.getInstance()
                                    .getStringRegistryValue("visit_form_color_different_value_background", "FF8F4F");
                            sfi.getFormView().setBackgroundColor(Color.parseColor("#" + background_color));
                        } else {
                            sfi.getFormView().setBackgroundColor(getResources().getColor(android.R.color.background_light));
                        }
                    }
                }
                // The cursor is closed for each item that had a dependency, whichever branch ran.
                cursorMapKey.close();
            }
        }
    }

    /**
     * Finds an earlier visit of this customer by the current rep, before today, and reloads the
     * form from it. Mode 1 takes the latest such visit and gives up if it has no result for this
     * form; mode 2 takes the latest such visit that has one. Example: the latest earlier visit
     * skipped the form and an older one filled it; mode 1 shows the no-data toast, mode 2 loads
     * the older one.
     */
    private void copyAllFormValues() {
        int newVisitId = 0;
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        // Dates are compared as yyyy-MM-dd strings, whose text order matches date order; the
        // strict "<" leaves out today's visits.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = format.format(new Date());
        int copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uin" + formId, -1);
        if (copyMode == -1) {
            copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
        }
        if (copyMode == 1) {
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursorMapKey = db.rawQuery("select wiz_id from WIZYTA WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? order by WIZ_DZIEN desc limit 1",
                    new String[]{customerId + "", repId, currentDate});
            if (cursorMapKey.moveToFirst()) {
                newVisitId = cursorMapKey.getInt(0);
            }
            cursorMapKey.close();
            if (newVisitId != 0) {
                db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
                cursorMapKey = db.rawQuery("select UMW_ID from UI_MERCH_WYNIK WHERE UMW_ID_WIZYTA = ? and UMW_ID_UIN = ? ",
                        new String[]{newVisitId + "", formId + ""});
                if (cursorMapKey.getCount() == 0) {
                    newVisitId = 0;
                }
                cursorMapKey.close();
            }
        } else if (copyMode == 2) {
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
            Cursor cursorMapKey = db.rawQuery("select WIZ_ID from UI_MERCH_WYNIK JOIN WIZYTA on UMW_ID_WIZYTA = WIZ_ID WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? and UMW_ID_UIN = ? order by WIZ_DZIEN desc limit 1",
                    new String[]{customerId + "", repId, currentDate, formId + ""});
            if (cursorMapKey.moveToFirst()) {
                newVisitId = cursorMapKey.getInt(0);
            }
            cursorMapKey.close();
        }
        if (newVisitId != 0) {
            progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
            // Existing rows are removed so the rebuild from the other visit's data does not add a
            // second copy of the form.
            mainLayout.removeAllViews();
            copyValuesDataChanged = true;
            // Only the loaded data comes from newVisitId; visitId is unchanged, so a later save
            // still writes to the current visit.
            new VisitFormDataTask(getContext(), 5, this, newVisitId, formId, customerId, startDate, merchantId)
                    .execute(0);
        } else {
            Toast.makeText(parentActivity, R.string.no_previous_form_data, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        if (simpleFormAdapter != null)
            simpleFormAdapter.onCleared();
        super.onDestroyView();
    }

    /**
     * Starts the close trace, which onDestroy finishes; read-only forms submit with false.
     */
    public void closeForm() {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("PMT_NUM1", formId);
        closeTrace = SfaPerformanceMonitor.getInstance().getTrace(Traces.VISIT_FORM_CLOSE_UIN, attributes, true);
        closeTrace.start();
        simpleFormAdapter.submitForm(!noEditable);
    }

    /**
     * Completes a form build: dismisses the progress dialog, finishes the open trace and, after a
     * copy reload, treats the loaded values as unsaved changes.
     */
    @Override
    public void formBuilt() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (copyValuesDataChanged) {
            copyValuesDataChanged = false;
            // After a copy, every item is marked changed and gets a reset original value, so the
            // copied values count as edits instead of stored data.
            for (SimpleFormItem sfi : simpleFormAdapter.getFormItems()) {
                sfi.resetOriginalValue();
                sfi.setIsValueChanged(true);
            }
        }
        if (openTrace != null) {
            openTrace.finish(false);
        }
    }

    @Override
    public void setFormItemValue(SimpleFormItem formItem) {
        if (uiData != null && uiData.size() != 0) {
            String itemValue = uiData.get(0).get("0").get(formItem.getFieldNum());
            if (null == itemValue) itemValue = "";
            formItem.setValue(itemValue);
        } else {
            if (!source.toString().equals("")) {
                String itemValue = ProdInfoParser.getValueFromSource(source, formItem);
                formItem.setValue(itemValue);
            } else if (formItem.getDefaultValue() != null && formItem.getDefaultValue().length() > 0) {
                formItem.setValue(formItem.getDefaultValue());
                formItem.setIsDefaultValueSet(true);
            }
        }

        // Read-only forms lock every item whichever source gave its value.
        if (noEditable) {
            formItem.setEditable(false);
        }
    }

    @Override
    public void closeFormScreen(Vector<SimpleFormItem> fItems) {
        if (fItems != null) {
            formItems = fItems;
            // When checkSubstitute shows its dialog, the flow continues in onActivityResult with
            // request code 2 instead of finishing here.
            if (!checkSubstitute())
                finishFormScreen();
        } else {
            parentActivity.setResult(Activity.RESULT_CANCELED);
            if (!noEditable) {
                showSfaMessagesOnExit();
            } else {
                parentActivity.finish();
            }
        }
    }

    /**
     * Asks for the obligatory signature; the trace is started right after the dialog is shown and
     * finished when its button is pressed.
     */
    private void startSignatureScreen() {
        Timber.tag("DEBUG_TAG").d("Starting trace: %s Form id %s", "SIGNATURE_QUESTION_DIALOG", formId);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("PMT_NUM1", formId);
        final PerformanceTrace signatureQuestionTrace = SfaPerformanceMonitor.getInstance().getTrace("SIGNATURE_QUESTION_DIALOG", attributes, false);
        DialogFactory.getAlertDialog(parentActivity, getString(R.string.signature_obligatory_for_form_message), 1, (dialog, which) -> {
            signatureQuestionTrace.finish(false);
            Intent intent = SimpleSignatureScreen.newInstance(parentActivity, true);
            intent.putExtra("FORM_ID", formId);
            // The chosen signature path comes back to onActivityResult, which passes it to
            // saveForm.
            startActivityForResult(intent, SimpleSignatureScreen.GET_FORM_SIGNATURE_REQUST);
        }).show();
        signatureQuestionTrace.start();
    }

    /**
     * Returns true and shows the substitute prompt only when customer exchange is enabled
     * (registry value 1), the customer's exchange field is null, empty or "0", and this form id is
     * listed. Example: list "12,15" and formId 15 prompts; the list is split on "," without
     * trimming, so " 15" would not match.
     */
    private boolean checkSubstitute() {
        boolean substitudeRequired = false;
        if (SysRegistryUtils.getInstance().getRegistryValue("customer_exchange_enabled", 0) == 1) {
            final String customerExchangeSFAIDFieldNo =
                    SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_exchange_sfaid_field_no", "902");

            String customerExchangeFieldValue =
                    CustomersList.getInstance().getCustomerFieldValue(String.valueOf(customerId), customerExchangeSFAIDFieldNo);
            if (customerExchangeFieldValue == null || customerExchangeFieldValue.length() == 0 || customerExchangeFieldValue.equals("0")) {
                List<String> formIds = Arrays.asList(SysRegistryUtils.getInstance().getStringRegistryValue("customer_exchange_ui_nazwa", "").split(","));
                if (formIds.contains(String.valueOf(formId))) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                    builder.setMessage(parentActivity.getString(R.string.choose_substitute_client))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.button_ok_label), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Intent intent = new Intent(parentActivity, CustomerListActivity.class);
                                    intent.putExtra("forbiden_customer_id", String.valueOf(customerId));
                                    intent.putExtra("mode", 5);
                                    // Request code 2 and the forbidden id make the list exclude
                                    // the current customer; the selection comes back to
                                    // onActivityResult.
                                    startActivityForResult(intent, 2);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                    substitudeRequired = true;
                }
            }
        }
        return substitudeRequired;
    }

    /**
     * Either asks for a signature, whose result later calls saveForm, or saves at once with no
     * signature.
     */
    public void finishFormScreen() {
        if (isSignatureObligatory) {
            startSignatureScreen();
        } else {
            saveForm(null);
        }
    }

    /**
     * The parameter shadows the signaturePath field; only the parameter is passed to the save
     * task.
     */
    public void saveForm(String signaturePath) {
        progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_saving), true);
        for (SimpleFormItem fItem : formItems) {
            // execute actionOnClose function
            if (fItem.getDependantFieldsList() != null) {
                // Items without dependencies are skipped; for each one with a non-empty
                // actionOnClose, errors while parsing or running the function are logged and the
                // loop goes on to the next.
                for (SfiDependency dep : fItem.getDependantFieldsList()) {
                    if (dep.actionOnClose != null && dep.actionOnClose.length() > 0) {
                        // The customer id is set on the dependency before the function is created
                        // from it.
                        dep.customerId = customerId + "";
                        SfiFunction sfiFunction = SfiFunctionFactory.getFunction(fItem, dep, dep.actionOnClose);
                        try {
                            String actFunction = dep.actionOnClose;
                            String args = SfiFunctionParser.getArgString(actFunction);
                            sfiFunction.executeFunction(args);
                        } catch (Exception e) {
                            Bpower2Logs.Companion.e(TAG, "executeOnCloseDependencyAction parsing function exception " + e.getMessage());
                        }
                    }
                }
            }
        }

        visitFormDataTask = new VisitFormDataTask(getContext(), 5, this, visitId, formId, customerId, startDate, merchantId);
        visitFormDataTask.setFormItemsToSave(formItems);
        visitFormDataTask.setSignaturePath(signaturePath);
        // Mode 1 is chosen only when both product info text and result data were loaded; any other
        // case uses mode 2.
        if (!source.toString().equals("") && uiData != null && uiData.size() != 0) {
            visitFormDataTask.execute(1);
        } else {
            visitFormDataTask.execute(2);
        }
    }

    @Override
    public void dataReady(StringBuilder prodInfo, Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> uiData) {
        this.uiData = uiData;
        source = prodInfo;
        simpleFormAdapter.createForm(0, true);

    }

    @Override
    public void dataSaved(boolean result, boolean isIdRangeExceeded) {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (result) {
            Toast.makeText(parentActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();

            // send to the stat info about the form which was saved;
            int duration = (int) ((System.currentTimeMillis() - startDate.getTime()) / 1000);

            String log = "T " + duration + " s " + customerId + " id " + formId + " ui";
            LogBook.getInstance().storeLog("7", null, log);
            // Returns OK with the activity's own intent, then shows exit dialogs for editable
            // forms or finishes at once for read-only ones.
            parentActivity.setResult(Activity.RESULT_OK, parentActivity.getIntent());
            if (!noEditable) {
                showSfaMessagesOnExit();
            } else {
                parentActivity.finish();
            }
        } else {
            // On failure the activity stays open; an exhausted id range gets a dialog, any other
            // failure a long toast.
            if (isIdRangeExceeded) {
                DialogFactory.getAlertDialog(parentActivity, getString(R.string.message_id_range_max)).show();
            } else {
                Toast.makeText(parentActivity, R.string.message_form_save_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // After a substitute is chosen, the exchange is stored and the close flow resumes with the
        // signature or save step.
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                String substituteCustomerId = result.getStringExtra("selected_customer_id");
                saveSubstituteClient(String.valueOf(customerId), substituteCustomerId);
                finishFormScreen();
            }
        } else if (requestCode == SimpleSignatureScreen.GET_FORM_SIGNATURE_REQUST) {
            if (resultCode == Activity.RESULT_OK) {
                saveForm(result.getStringExtra("simple_signature_screen_signature_path"));
            }
        } else if (requestCode == SCAN_APP_FOR_FORM_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // The scan result is parsed only for RESULT_OK; a cancelled scan leaves
                // scannedFieldId as it was.
                IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, result);
                String scannedValue = scanResult.getContents();
                // A field's own scan button takes precedence over the focused field.
                int fieldId = scannedFieldId == 0 ? focusedFieldId : scannedFieldId;
                boolean valueIsCorrect = simpleFormAdapter.updateFieldValue(fieldId, scannedValue);
                // Reset so a later scan from the menu goes to the focused field again.
                scannedFieldId = 0;
                if (!valueIsCorrect)
                    Toast.makeText(parentActivity, getString(R.string.form_field_incorrect_scan_value), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Links two customers: the substitute's status field (registry number, default "901") gets the
     * used-substitute value in KLI_SLO, and the old customer's field (default "902") gets the
     * substitute's id in kli_num. Each write updates the row for that customer and field number if
     * one exists, otherwise inserts it.
     */
    public static void saveSubstituteClient(String oldcustomerId, String substitudeCustomerId) {
        String status;

        //set status for new customer

        final String customerExchangeStatusFieldNo =
                SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_exchange_status_field_no", "901");

        status = customerExchangeStatusFieldNo;

        String value = CustomersList.getInstance().getSubstituteClientUsed();

        CustomersList.getInstance().setCustomerFieldValue(substitudeCustomerId, status, value);
        ContentValues substitute = new ContentValues();
        substitute.put("KLS_ID_KLIENT", substitudeCustomerId);
        substitute.put("KLS_NR", status);
        substitute.put("KLS_SLO", CustomersList.getInstance().getSubstituteClientUsed());
        Cursor cursorExchangeStatus = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("SELECT * FROM KLI_SLO WHERE KLS_ID_KLIENT = ? AND KLS_NR = ?", new String[]{String.valueOf(substitudeCustomerId), status});

        if (cursorExchangeStatus.moveToFirst())
            DatabaseUtils.getInstance().updateInTableWithMultiplePids("KLI_SLO", substitute, new String[]{"KLS_ID_KLIENT", "KLS_NR"});
        else
            DatabaseUtils.getInstance().saveToTableWithoutRange("KLI_SLO", substitute, new String[]{"KLS_ID_KLIENT", "KLS_NR"});

        cursorExchangeStatus.close();


        // This is the same field checkSubstitute reads, so once a substitute id other than empty
        // or "0" is stored the prompt no longer appears for the old customer.
        status = SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_exchange_sfaid_field_no", "902");
        //set sfaid for old customer
        CustomersList.getInstance().setCustomerFieldValue(String.valueOf(oldcustomerId), status, substitudeCustomerId);
        ContentValues oldCustomer = new ContentValues();
        oldCustomer.put("KLN_ID_KLIENT", oldcustomerId);
        oldCustomer.put("KLN_NR", status);
        oldCustomer.put("KLN_NUM", substitudeCustomerId);

        cursorExchangeStatus = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("SELECT * FROM kli_num WHERE KLN_ID_KLIENT = ? AND KLN_NR = ?", new String[]{String.valueOf(oldcustomerId), status});

        if (cursorExchangeStatus.moveToFirst())
            DatabaseUtils.getInstance().updateInTableWithMultiplePids("kli_num", oldCustomer, new String[]{"KLN_ID_KLIENT", "KLN_NR"});
        else
            DatabaseUtils.getInstance().saveToTableWithoutRange("kli_num", oldCustomer, new String[]{"KLN_ID_KLIENT", "KLN_NR"});

        cursorExchangeStatus.close();

    }

    @Override
    public void dialogButtonPressed(int dialogId, int buttonId) {
        // Only the positive button of the copy question acts; other dialogs and buttons are
        // ignored.
        if (dialogId == COPY_VALUES_DIALOG_ID && buttonId == DialogInterface.BUTTON_POSITIVE) {
            copyAllFormValues();
        }
    }

    /**
     * Null until closeFormScreen receives a non-null list.
     */
    protected Vector<SimpleFormItem> getFormItems() {
        return formItems;
    }

    @Override
    public LinearLayout getMainLayout() {
        return mainLayout;
    }

    @Override
    public void onDestroy() {
        if (closeTrace != null) {
            closeTrace.finish(false);
        }
        super.onDestroy();
    }

    @Override
    public void setFocusedFieldId(int fieldId) {
        focusedFieldId = fieldId;
        parentActivity.invalidateOptionsMenu();
    }

    @Override
    public void dontSaveForm() {

    }

    @Override
    public boolean isSaveFromAlways() {
        return false;
    }

    /**
     * Null until showSfaMessagesOnExit has run.
     */
    public SfaDialogManager getDialogManager() {
        return dialogManager;
    }

    /**
     * The activity finishes only after the manager reports that all form-close dialogs have been
     * shown.
     */
    private void showSfaMessagesOnExit() {
        dialogManager = new SfaDialogManager(parentActivity);
        dialogManager.setAllDialogsShowedListener(() -> parentActivity.finish());
        dialogManager.showEventDialog(SfaDialogItem.DialogEvent.FORM_CLOSE_EVENT, "" + customerId, SfaDialogItem.OLD_FORM_TYPE, formId, visitId);
    }

    @Override
    public boolean showSaveDialog() {
        return true;
    }
}
