/*
 * Builds the main tab of a customer card for one customer visit. It is a set of buttons whose
 * visibility and enabled state come from system registry flags, and whose clicks open customer
 * screens, dialogs, navigation, printing, help files or a web view. The host must be a
 * CustomerCardScreen, which receives this fragment in onAttach and is later told about data
 * changes and exit permission. The GPS flow runs from a click through a yes/no dialog to
 * saveCustomerLocation. The location manager then calls back continueAction, which stores the
 * status and coordinates and may disable the button. gpsStatusToOverwrite is the shared rule that
 * decides, from the customer's geo status field, whether coordinates may be captured again.
 */
package pl.sellero.sfa.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.SysRegistry;
import pl.sellero.sfa.common.utils.Bpower2Utils;
import pl.sellero.sfa.common.utils.RxUtils;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomerFormUtils;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.LocationManagerParams;
import pl.sellero.sfa.data.PrintQueueSingleton;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SFALocationManager;
import pl.sellero.sfa.data.SFALocationManagerListener;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.SqlzReader;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.ContactPersonsListScreen;
import pl.sellero.sfa.screens.ContractListScreen;
import pl.sellero.sfa.screens.CustomerFormScreen;
import pl.sellero.sfa.screens.HelpScreen;
import pl.sellero.sfa.screens.PricelistScreen;
import pl.sellero.sfa.screens.ProfitMarginCalculatorScreen;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.RepositoryDocsListScreen;
import pl.sellero.sfa.screens.SalesPlanStartDialog;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.SaveCustomerExtraDataTask;
import pl.sellero.sfa.system.SynchronizationSchedule;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.webView.WebViewOpener;
import pl.sellero.sfa.zebra.PrintQueueAlertDialog;
import pl.sellero.sfa.zebra.ZebraBluetoothConnector;

import timber.log.Timber;

/**
 * Acts as the click listener for all its buttons and as the location callback for the
 * store-location event started in saveCustomerLocation.
 */
public class CustomerVisitMainFragment extends BaseSupportFragment
    implements View.OnClickListener, SFALocationManagerListener {

    /**
     * Equal to View.VISIBLE (0), so it can be passed straight to setVisibility as the shown state
     * in the registry mappings below.
     */
    public static final int BUTTON_VISIBILITY_VISIBLE = 0;
    public static final int BUTTON_VISIBILITY_GONE = 1;

    /**
     * Request code passed with the camera permission request raised from the cloud workflows
     * button.
     */
    private static final int REQUEST_PERMISSION_CODE = 1000;

    /**
     * Dialog id handed to DialogFactory for the save-location yes/no question.
     */
    private static final int SAVA_CUSTOMER_LOCATION_DLG_ID = 963;
    /**
     * Request code for the external storage check that guards the help files in showInfo.
     */
    public static final int REQUEST_EXTERNAL_STORAGE_SHOW_INFO_PERMISSION = 902;

    /**
     * Intent extra key under which the chosen price list id travels to PricelistScreen.
     */
    public static final String PRICELIST_ID = "pricelist_id";

    /**
     * Set in onAttach and used as context for intents, dialogs and toasts; it is also cast to
     * CustomerCardScreen for callbacks, so it must be that type.
     */
    private Activity parentActivity;

    /**
     * Customer id kept as a string from the fragment arguments; it keys every CustomersList lookup
     * and intent extra, and saveCustomerLocation parses it to an int.
     */
    private String customerId;

    private Button customerDetails;
    private Button customerGps;
    private Button customerNavigation;
    private Button customerSale;
    private Button customerReports;
    private Button profitMarginCalc;
    private Button customerPricelist;
    private Button customerInfo;
    private Button repositoryButton;
    private Button contractsButton;
    private Button customerPersons;
    private Button printPriceButton;
    private Button printQueueButton;

    private Button bpowerWorkflows;
    private Button bpowerCloudWorkflows;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Arguments must be set with a "customer_id" entry before creation; with no arguments
        // bundle, getArguments returns null and this line throws.
        customerId = getArguments().getString("customer_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.customer_card_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each button is looked up and wired to this fragment; its visibility is then resolved
        // asynchronously, so the layout's own visibility applies until the registry Single emits.
        customerDetails = view.findViewById(R.id.customer_card_details_button);
        customerDetails.setOnClickListener(this);

        customerGps = view.findViewById(R.id.customerCardGpsButton);
        customerGps.setOnClickListener(this);

        // Hide the GPS button when location on event 5 is disabled or the registry hides it
        SysRegistry sysRegWrapper = SysRegistryUtils.getInstance();
        // Zips two registry reads into one hide flag: hidden when the event 5 GPS setting is 0 or
        // the hide flag is 1. Example: values 1 and 0 give false, so the button is shown; 0 and 0
        // give true, so it is gone.
        addDisposable(
                Single.zip(
                                sysRegWrapper.getRegistryValueSingle("gps_location_get_on_event_5", 1),
                                sysRegWrapper.getRegistryValueSingle("visit_tab_customer_card_hide_gps_position", 0),
                                (res1, res2) -> res1 == 0 || res2 == 1
                        )
                        .subscribe(
                                hideGps -> {
                                    if (hideGps) {
                                        customerGps.setVisibility(View.GONE);
                                    } else {
                                        customerGps.setVisibility(BUTTON_VISIBILITY_VISIBLE);
                                        // The enabled state is recalculated only for a customer
                                        // whose status check passes; otherwise the button keeps
                                        // the enabled state from the layout.
                                        addDisposable(
                                                CustomerFormUtils.getCustomerStatusSingle(customerId)
                                                        .subscribe(
                                                                customerStatusOk -> {
                                                                    if (customerStatusOk) {
                                                                        // Enabled exactly when gpsStatusToOverwrite allows a
                                                                        // reread, computed through getGpsStatusToOverwrite
                                                                        // so the registry and customer lookups run on the
                                                                        // RxUtils schedulers.
                                                                        addDisposable(
                                                                                getGpsStatusToOverwrite().subscribe(
                                                                                        value -> customerGps.setEnabled(value),
                                                                                        Timber::e
                                                                                )
                                                                        );
                                                                    }
                                                                },
                                                                Timber::e
                                                        )
                                        );
                                    }
                                },
                                Timber::e
                        )
        );

        customerNavigation = view.findViewById(R.id.customerNavigationButton);
        customerNavigation.setOnClickListener(this);
        // Same pattern for the next several buttons: a registry flag of 1 hides the button, and
        // any other value (default 0) shows it.
        addDisposable(
                sysRegWrapper.getRegistryValueSingle("visit_tab_customer_card_hide_navigate", 0)
                        .map(value -> value == 1 ? View.GONE : BUTTON_VISIBILITY_VISIBLE)
                        .subscribe(
                                res -> customerNavigation.setVisibility(res),
                                Timber::e)
        );

        customerSale = view.findViewById(R.id.customerCardSaleButton);
        customerSale.setOnClickListener(this);
        addDisposable(
                sysRegWrapper.getRegistryValueSingle("visit_tab_customer_card_hide_sales_plan", 0)
                        .map((res) -> res == 1 ? View.GONE : BUTTON_VISIBILITY_VISIBLE)
                        .subscribe(
                                res -> customerSale.setVisibility(res),
                                Timber::e)
        );

        profitMarginCalc = view.findViewById(R.id.customerCardProfitMarginCalcButton);
        profitMarginCalc.setOnClickListener(this);
        addDisposable(
                sysRegWrapper.getRegistryValueSingle("visit_tab_customer_card_hide_margin_calc", 0)
                        .map((res) -> res == 1 ? View.GONE : BUTTON_VISIBILITY_VISIBLE)
                        .subscribe(
                                res -> profitMarginCalc.setVisibility(res),
                                Timber::e)
        );

        customerReports = view.findViewById(R.id.customerCardReportsButton);
        customerReports.setOnClickListener(this);
        addDisposable(
                sysRegWrapper.getRegistryValueSingle("visit_tab_customer_card_hide_reports", 0)
                        .map((res) -> res == 1 ? View.GONE : BUTTON_VISIBILITY_VISIBLE)
                        .subscribe(
                                res -> customerReports.setVisibility(res),
                                Timber::e)
        );

        customerPricelist = view.findViewById(R.id.customerCardPricelistButton);
        customerPricelist.setOnClickListener(this);
        // Inverted logic: price lists act as a feature switch, so the button shows only when the
        // flag is non-zero and stays hidden at the default 0.
        addDisposable(
                sysRegWrapper.getRegistryValueSingle("system_price_lists_usage", 0)
                        .map(res -> res == 0 ? View.GONE : BUTTON_VISIBILITY_VISIBLE)
                        .subscribe(
                                res -> customerPricelist.setVisibility(res),
                                Timber::e)
        );

        customerInfo = view.findViewById(R.id.customerCardinfoButton);
        customerInfo.setOnClickListener(this);
        addDisposable(
                sysRegWrapper.getRegistryValueSingle("visit_tab_customer_card_hide_information", 0)
                        .map((res) -> res == 1 ? View.GONE : BUTTON_VISIBILITY_VISIBLE)
                        .subscribe(
                                res -> customerInfo.setVisibility(res),
                                Timber::e)
        );

        customerPersons = view.findViewById(R.id.customer_person_contacts_list_button);
        customerPersons.setOnClickListener(this);
        addDisposable(
                sysRegWrapper.getRegistryValueSingle("visit_tab_customer_card_hide_contact_persons", 0)
                        .map((res) -> res == 1 ? View.GONE : BUTTON_VISIBILITY_VISIBLE)
                        .subscribe(
                                res -> customerPersons.setVisibility(res),
                                Timber::e)
        );

        repositoryButton = view.findViewById(R.id.repositoryButton);
        repositoryButton.setOnClickListener(this);
        // Same rule as the buttons above, written as an if: 1 hides, any other value shows.
        addDisposable(
                sysRegWrapper.getRegistryValueSingle("visit_tab_customer_card_hide_repository", 0)
                        .subscribe(res -> {
                            if (res == 1)
                                repositoryButton.setVisibility(View.GONE);
                            else
                                repositoryButton.setVisibility(BUTTON_VISIBILITY_VISIBLE);
                        }, Timber::e)
        );

        contractsButton = view.findViewById(R.id.contractsButton);
        contractsButton.setOnClickListener(this);
        addDisposable(
                sysRegWrapper.getRegistryValueSingle("visit_tab_customer_card_hide_contracts", 0)
                        .subscribe(res -> {
                            if (res == 1) {
                                contractsButton.setVisibility(View.GONE);
                            } else {
                                contractsButton.setVisibility(BUTTON_VISIBILITY_VISIBLE);
                            }
                        }, Timber::e)
        );

        bpowerWorkflows = view.findViewById(R.id.bpower_workflows);
        // Shown only when the global process list switch is non-zero; the click listener is set
        // either way, but a gone button receives no taps.
        addDisposable(
                sysRegWrapper.getRegistryValueSingle("bpower2_processes_list_global_enabled", 0)
                        .map(res -> res == 0 ? View.GONE : BUTTON_VISIBILITY_VISIBLE)
                        .subscribe(
                                bpowerWorkflows::setVisibility,
                                Timber::e)
        );
        bpowerWorkflows.setOnClickListener(this);

        bpowerCloudWorkflows = view.findViewById(R.id.bpower_cloud_workflows);
        // Shown only when the cloud customer list switch is non-zero, with the same default of
        // hidden.
        addDisposable(
                sysRegWrapper.getRegistryValueSingle("bp2_cloud_customer_list_enabled", 0)
                        .map(res -> res == 0 ? View.GONE : BUTTON_VISIBILITY_VISIBLE)
                        .subscribe(
                                bpowerCloudWorkflows::setVisibility,
                                Timber::e)
        );
        bpowerCloudWorkflows.setOnClickListener(this);

        // The two print buttons have no registry flag and keep their layout visibility.
        printPriceButton = view.findViewById(R.id.printPriceButton);
        printPriceButton.setOnClickListener(this);

        printQueueButton = view.findViewById(R.id.printQueue);
        printQueueButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // parentActivity is already set here because onAttach runs before onStart.
        SynchronizationSchedule.checkScheduledSync(parentActivity);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes this fragment usable only inside CustomerCardScreen; any other host
        // throws ClassCastException here.
        parentActivity = activity;
        ((CustomerCardScreen) activity).setCustomerVisitMainFragment(this);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onClick(View v) {
        // Buttons are matched by identity. The else-if chain handles the standard buttons, and the
        // two workflow buttons below are tested separately, which changes nothing since a view
        // matches at most one field.
        if (v == customerDetails) {
            Intent intent = new Intent(parentActivity, CustomerFormScreen.class);
            intent.putExtra("customer_id", customerId);
            intent.putExtra("startCustomerFormScreenType", CustomerFormScreen.StartCustomerFormScreen.FROM_CLIENT_DATA);
            // Request code 0 is what onActivityResult checks to react to an edited customer form.
            startActivityForResult(intent, 0);
        } else if (v == customerGps) {
            // The yes/no dialog opens only when the permission check returns true; otherwise this
            // click does nothing further.
            if (PermissionManager.checkGpsPermission(parentActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)) {
                DialogFactory.getYesNoAlertDialog(
                        parentActivity,
                        getString(R.string.save_customer_location_question),
                        SAVA_CUSTOMER_LOCATION_DLG_ID,
                        (dialog, which) -> {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                saveCustomerLocation();
                            }
                        }
                ).show();
            }
        } else if (v == customerNavigation) {
            DialogFactory.getYesNoAlertDialog(
                    parentActivity,
                    getString(R.string.customer_navigation_start_question),
                    1, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startNavigation();
                }
            }
            ).show();
        } else if (v == customerSale) {
            // The 5 and null arguments are passed as they stand; the customer id is set separately
            // before the dialog is shown.
            SalesPlanStartDialog dialog = new SalesPlanStartDialog(parentActivity, 5, null);
            dialog.setCustomerId(customerId);
            dialog.show();
        } else if (v == customerReports) {
            Intent intent = new Intent(parentActivity, ReportScreen.class);
            intent.putExtra("customer_report", true);
            intent.putExtra("customer_id", customerId);
            startActivity(intent);
        } else if (v == profitMarginCalc) {
            startActivity(new Intent(parentActivity, ProfitMarginCalculatorScreen.class));
        } else if (v == customerPricelist) {
            // Loads the price lists off the main thread; the result reaches
            // showPricelistSelectDialog through onPostExecute.
            new PricelistListTask().execute(customerId);
        } else if (v == customerInfo) {
            showInfo();
        } else if (v == repositoryButton) {
            Intent intent = new Intent(parentActivity, RepositoryDocsListScreen.class);
            intent.putExtra("customer_id", customerId);
            startActivity(intent);
        } else if (v == customerPersons) {
            Intent intent = new Intent(parentActivity, ContactPersonsListScreen.class);
            intent.putExtra("customer_id", customerId);
            startActivity(intent);
        } else if (v == contractsButton) {
            Intent intent = new Intent(parentActivity, ContractListScreen.class);
            intent.putExtra("customer_id", customerId);
            startActivity(intent);
        } else if (v == printPriceButton) {
            // Lets PrintQueueSingleton clear stored print data depending on this customer before
            // the Zebra printer Bluetooth selection is shown.
            PrintQueueSingleton.getInstance().clearDataIfRequired(customerId);
            ZebraBluetoothConnector zebraBluetoothConnector = new ZebraBluetoothConnector(getActivity(), getContext());
            zebraBluetoothConnector.showZebraPrinterBluetoothData();
        } else if (v == printQueueButton) {
            // Opens the queue dialog only when this customer has queued data; otherwise a toast
            // reports the empty queue.
            if (PrintQueueSingleton.getInstance().isNotEmptyQueueData(customerId)) {
                new PrintQueueAlertDialog(getContext()).showCustomAlertDialog();
            } else {
                Toast.makeText(parentActivity, getString(R.string.empty_queue_data), Toast.LENGTH_SHORT).show();
            }
        }

        if (v == bpowerWorkflows) {
            SysRegistry sys = SysRegistryUtils.getInstance();
            // The registry picks which process slot to start (default 1), and only 1 to 4 are
            // accepted, so a value such as 0 or 5 makes this click do nothing. When the start call
            // returns false, a dialog reports the process app as not installed.
            int processIndex = sys.getRegistryValue("bpower2_processes_list_customer_screen_no", 1);
            if (processIndex >= 1 && processIndex <= 4) {
                if (!Bpower2Utils.startBpowerProcess(getActivity(), processIndex, customerId)) {
                    Bpower2Utils.showBpower2NotInstalledDialog(getContext());
                }
            }
        }

        if (v == bpowerCloudWorkflows) {
            // Camera permission must be granted before the cloud web view opens; if it is missing,
            // this click only raises the permission request with REQUEST_PERMISSION_CODE.
            if (!isPermissionCameraGranted(getContext())) {
                requestCameraPermission(getActivity());
            } else {
                startOpenWebView();
            }
        }
    }

    private void startOpenWebView() {
        // Resolves the web-side id of this customer from its SFA id; the type passed to the
        // callback is ignored, and only the id is used to build the URL.
        SqlzReader.getWebCustomerIdBySfaId(getContext(), customerId, (webType, webCustomerId) -> {
            openWebView(webCustomerId);
        });
    }

    private void openWebView(String webCustomerId) {
        WebViewOpener.WebViewType webViewType = WebViewOpener.WebViewType.BP2_CLOUD_CUSTOMER_LIST;
        // Base URL for the cloud customer list, trimmed so stray whitespace does not end up before
        // the query.
        StringBuilder urlBuilder = new StringBuilder(WebViewOpener.getUrl(webViewType).trim());

        SysRegistry sys = SysRegistryUtils.getInstance();
        String techName = sys.getStringRegistryValue("bp2_cloud_customer_tab_techname", "").trim();

        // The query is the tab technical name followed by store_v. Example: base "base", tech name
        // "tab" and web id "42" give "base?tab&store_v=42". Neither part is URL-encoded, so values
        // are appended exactly as read.
        urlBuilder.append("?").append(techName)
            .append("&store_v=").append(webCustomerId);

        WebViewOpener.openInApp(getContext(), webViewType, urlBuilder.toString(), customerId);
    }

    private void startNavigation() {
        // Scheme that Google Maps takes for turn-by-turn navigation; the destination is appended
        // after q=.
        String navUri = "google.navigation:q=";
        boolean customerStatus = CustomerFormUtils.checkCustomerStatus(customerId);
        // Customers passing the status check navigate by stored coordinates, read from the field
        // numbers configured in the registry (defaults 144 for X and 143 for Y) and joined as "X,
        // Y".
        if (customerStatus) {
            // Use coordinates X and Y
            // get field values from system registry
            String coordXFieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_coord_x_field_no", "144");
            String coordYFieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_coord_y_field_no", "143");
            CustomerFormItem customerFormItemX = CustomersList.getInstance().getCustomerFormItem(customerId, coordXFieldNo);
            CustomerFormItem customerFormItemY = CustomersList.getInstance().getCustomerFormItem(customerId, coordYFieldNo);
            navUri += customerFormItemX.getValue() + ", " + customerFormItemY.getValue();
        } else {
            // Other customers navigate by an address built from the town, street and house number
            // form items, any of which may be absent.
            CustomerFormItem customerFormItemMiejscowosc = CustomersList.getInstance().getCustomerFormItem(customerId, "klientkli_miejscowosc");
            CustomerFormItem customerFormItemUlica = CustomersList.getInstance().getCustomerFormItem(customerId, "klientkli_ulica");
            CustomerFormItem customerFormItemNumerDomu = CustomersList.getInstance().getCustomerFormItem(customerId, "klientkli_nrdomu");
            // Street comes first, with the house number joined by "+". Example: street "Long",
            // number "7" and town "Hill" give "q=Long+7,+Hill"; no street but a town gives
            // "q=+Hill"; neither gives a bare "q=".
            if (customerFormItemUlica != null) {
                navUri += customerFormItemUlica.getValue() +
                        (customerFormItemNumerDomu != null ? "+" + customerFormItemNumerDomu.getValue() : "");
            }

            if (customerFormItemUlica != null || customerFormItemMiejscowosc != null) {
                if (customerFormItemUlica == null && customerFormItemMiejscowosc != null) {
                    navUri += "+" + customerFormItemMiejscowosc.getValue();
                } else if (customerFormItemUlica != null && customerFormItemMiejscowosc != null) {
                    navUri += ",+" + customerFormItemMiejscowosc.getValue();
                }
            }
        }
        // Logs the final URI so the destination sent to Maps can be traced.
        Bpower2Logs.Companion.i(CustomerVisitMainFragment.class.getSimpleName(), "NavUri: " + navUri);
        Uri navigation = Uri.parse(navUri);
        try {
            Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigation);
            // Restricting the intent to the Maps package makes startActivity throw when Maps is
            // missing, and the catch turns that into an error dialog.
            navigationIntent.setPackage("com.google.android.apps.maps");
            startActivity(navigationIntent);
        } catch (Exception ex) {
            DialogFactory.getAlertDialog(parentActivity, getString(R.string.google_maps_activity_not_found));
        }
    }

    /**
     * Public so the host can start the save directly. It hands event type 5 to the location
     * manager with this fragment as the callback, and the outcome arrives in continueAction.
     */
    public void saveCustomerLocation() {
        int customerId;
        try {
            // A customer id that does not parse as an int is sent as 0 rather than aborting the
            // save.
            customerId = Integer.parseInt(this.customerId);
        } catch (Exception ex) {
            customerId = 0;
        }
        LocationManagerParams locationMgrParams = new LocationManagerParams();

        boolean customerStatus = CustomerFormUtils.checkCustomerStatus(this.customerId);
        boolean askBeforeOverwrite = false;
        // For customers passing the status check, the manager asks before overwriting when the geo
        // status does not allow a reread; other customers are saved without asking.
        if (customerStatus) {
            boolean toOverwrite = !this.gpsStatusToOverwrite();
            askBeforeOverwrite = toOverwrite;
        }
        SFARuntime.getInstance().getSfaLocationManager().storeLocationEvent(
                parentActivity,
                5,                                                          // type of event
                customerId,                                                 // associated customer
                this,                                                       // callback to receive location after completed
                locationMgrParams,
                askBeforeOverwrite
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts only to a successful return from the customer form started with request code 0;
        // the host refreshes its data first.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            ((CustomerCardScreen) parentActivity).onCustomerDataChanged();
            // Net effect of the steps below: the button ends enabled exactly when the status check
            // fails or gpsStatusToOverwrite allows a reread. Example: status ok and reread allowed
            // give toOverwrite false; a disabled button (false) then matches it and is toggled to
            // enabled.
            boolean customerGpsEnabled = customerGps.isEnabled();
            boolean customerStatus = CustomerFormUtils.checkCustomerStatus(this.customerId);
            boolean toOverwrite = false;
            if (customerStatus) {
                toOverwrite = !this.gpsStatusToOverwrite();
            }
            customerStatus = toOverwrite;

            if (customerStatus == customerGpsEnabled)
                customerGps.setEnabled(!customerGpsEnabled);
        }
    }

    /**
     * Each entry holds the price list id at index 0 and its display name at index 1. A null or
     * empty vector shows a toast, a single entry opens that list directly, and several open a
     * single-choice dialog.
     */
    public void showPricelistSelectDialog(Vector<String[]> pricelistsList) {
        if (pricelistsList == null || pricelistsList.size() <= 0) {
            Toast.makeText(parentActivity, R.string.pricelist_not_available_message, Toast.LENGTH_LONG).show();
        } else {
            if (pricelistsList.size() > 1) {
                CharSequence[] choices = new CharSequence[pricelistsList.size()];
                for (int i = 0; i < pricelistsList.size(); i++) {
                    choices[i] = pricelistsList.get(i)[1];
                }

                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(parentActivity);
                // No item is preselected (-1); picking one closes the dialog and opens
                // PricelistScreen for the chosen index.
                alertBuilder.setSingleChoiceItems(choices, -1, (dialog, which) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(parentActivity, PricelistScreen.class);
                    intent.putExtra(PRICELIST_ID, pricelistsList.get(which)[0]);
                    intent.putExtra("customer_id", customerId);
                    startActivity(intent);
                });
                alertBuilder.create().show();
            } else {
                Intent intent = new Intent(parentActivity, PricelistScreen.class);
                intent.putExtra(PRICELIST_ID, pricelistsList.get(0)[0]);
                intent.putExtra("customer_id", customerId);
                startActivity(intent);
            }
        }
    }

    private void showInfo() {
        // Help opens only when the storage check returns true; otherwise this click shows nothing.
        // showInfoAccessGranted is public, so it can also be called on its own.
        boolean request_permission = PermissionManager.checkExternalStoragePermission(parentActivity, REQUEST_EXTERNAL_STORAGE_SHOW_INFO_PERMISSION);
        if (request_permission) {
            showInfoAccessGranted();
        }
    }

    public void showInfoAccessGranted() {
        File file;
        // Looks for index.html under SFA/help in external storage and falls back to index.htm; if
        // neither exists, a toast reports the missing help files.
        File path = Environment.getExternalStorageDirectory();

        String myUrl = path.getPath() + "/SFA/help/index.html";
        file = new File(myUrl);
        if (!file.exists()) {
            myUrl = path.getPath() + "/SFA/help/index.htm";
            file = new File(myUrl);
        }
        if (file.exists()) {
            Intent i = new Intent(parentActivity, HelpScreen.class);
            // Passed to HelpScreen as a file URL built from the file's path.
            myUrl = "file:///" + file.getPath();
            i.putExtra("url", myUrl);
            startActivity(i);
        } else {
            Toast.makeText(parentActivity, R.string.message_no_help_files, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decides whether stored coordinates may be captured again, from the customer's geo status
     * field (field number from the registry, default 142).
     */
    private boolean gpsStatusToOverwrite() {
        // Coordinates may be reread when the GPS status field is within the configured range or one of the listed values
        String geoStatusFieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_geo_status_field_no", "142");
        String geoStatus = CustomersList.getInstance().getCustomerFieldValue(customerId, geoStatusFieldNo);
        // The field value must be an integer string; anything else makes parseInt throw
        // NumberFormatException, which getGpsStatusToOverwrite routes to its error handler.
        int iGeoStatus = Integer.parseInt(geoStatus);

        int geoStatusRereadValuesLowerLimitNo = SysRegistryUtils.getInstance().getRegistryValue("gps_location_customer_card_geo_status_reread_values_lower_limit", 99);
        int geoStatusRereadValuesUpperLimitNo = SysRegistryUtils.getInstance().getRegistryValue("gps_location_customer_card_geo_status_reread_values_upper_limit", 278);
        boolean isGeoStatusValueAllowed = false;
        // A reread is allowed when the status lies inside the inclusive range (defaults 99 to
        // 278), or else when it appears in the comma-separated list (default "10,99"). Examples
        // with the defaults: 150 is in range, 10 is below the range but listed, and 5 is neither
        // and gives false.
        if (!(iGeoStatus < geoStatusRereadValuesLowerLimitNo || iGeoStatus > geoStatusRereadValuesUpperLimitNo)) {
            isGeoStatusValueAllowed = true;
        } else {
            String geoStatusRereadValues = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_geo_status_reread_values", "10,99");
            List<Integer> geoStatusRereadValuesList = new ArrayList<>();
            // List items must be plain integers with no spaces, since parseInt rejects anything
            // else.
            String[] geoStatusRereadValuesStringArray = geoStatusRereadValues.split(",");
            for (String geoStatusRereadValue : geoStatusRereadValuesStringArray) {
                geoStatusRereadValuesList.add(Integer.parseInt(geoStatusRereadValue));
            }
            if (geoStatusRereadValuesList.contains(iGeoStatus)) {
                isGeoStatusValueAllowed = true;
            }
        }
        return isGeoStatusValueAllowed;
    }

    /**
     * Wraps the same check in a Single that is evaluated lazily at subscription, with the RxUtils
     * schedulers applied; a thrown parse error reaches the subscriber's error callback.
     */
    private Single<Boolean> getGpsStatusToOverwrite() {
        return Single.fromCallable(this::gpsStatusToOverwrite)
            .compose(RxUtils.applySingleSchedulers());
    }

    @Override
    public void continueAction(LocationManagerParams locationMgrParams) {
        if (locationMgrParams != null) {
            if (locationMgrParams.getResult() == 1) {
                // success
                String geoStatusFieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_geo_status_field_no", "142");
                String coordXNo = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_coord_x_field_no", "144");
                String coordYNo = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_coord_y_field_no", "143");
                CustomerFormItem customerFormItem = CustomersList.getInstance().getCustomerFormItem(customerId, geoStatusFieldNo);
                // Persists status "10" and both coordinates through separate
                // SaveCustomerExtraDataTask instances; each task takes its table name from the
                // form item of its own field.
                new SaveCustomerExtraDataTask(
                        customerFormItem.getTableName(),
                        customerId,
                        geoStatusFieldNo,
                        "10"
                ).execute();
                customerFormItem = CustomersList.getInstance().getCustomerFormItem(customerId, coordXNo);
                new SaveCustomerExtraDataTask(
                        customerFormItem.getTableName(),
                        customerId,
                        coordXNo,
                        locationMgrParams.getCoordX()
                ).execute();
                customerFormItem = CustomersList.getInstance().getCustomerFormItem(customerId, coordYNo);
                new SaveCustomerExtraDataTask(
                        customerFormItem.getTableName(),
                        customerId,
                        coordYNo,
                        locationMgrParams.getCoordY()
                ).execute();
                // Mirrors the same values in the in-memory customer list, so the check below and
                // later lookups see them without waiting for the tasks.
                CustomersList.getInstance().setCustomerFieldValue(customerId, geoStatusFieldNo, "10");
                CustomersList.getInstance().setCustomerFieldValue(customerId, coordXNo, locationMgrParams.getCoordX());
                CustomersList.getInstance().setCustomerFieldValue(customerId, coordYNo, locationMgrParams.getCoordY());

                // With default registry values, the newly written status 10 is in the reread list,
                // so the button stays enabled; a configuration whose range and list both exclude
                // 10 disables it.
                boolean isGeoStatusValueToOverwrite = this.gpsStatusToOverwrite();
                if (!isGeoStatusValueToOverwrite) {
                    customerGps.setEnabled(false);
                }
            } else if (locationMgrParams.getResult() == 2) {
                // allow leaving the customer card screen
                ((CustomerCardScreen) parentActivity).setAllowedToExit(true);
            }
        }
    }

    /**
     * Static so it can be used without an instance; compares the current CAMERA grant against
     * PERMISSION_GRANTED.
     */
    public static boolean isPermissionCameraGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Raises the system camera permission request; the answer goes to the given activity's
     * onRequestPermissionsResult under REQUEST_PERMISSION_CODE.
     */
    public static void requestCameraPermission(Activity context) {
        ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CODE);
    }

    /**
     * Fetches the available price lists for the customer id passed to execute on a background
     * thread, then shows the selection on the main thread.
     */
    private class PricelistListTask extends AsyncTask<String, Void, Void> {
        private Vector<String[]> pricelistsList;

        @Override
        protected Void doInBackground(String... params) {
            // params[0] is the customer id; the result is kept in a field for onPostExecute to
            // read.
            pricelistsList = ProductsList.getInstance().getAvailablePriceLists(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the dialog when the host is gone or finishing, so no dialog or screen is
            // started over a finishing activity.
            if (parentActivity != null && !parentActivity.isFinishing()) {
                showPricelistSelectDialog(pricelistsList);
            }
        }
    }
}
