/*
 * Shows a customer list whose behaviour is set by the MODE argument: browsing with navigation to
 * the customer card, picking one or many customers, picking a substitute, editing per-customer
 * DPCF values, or listing customers with unconfirmed orders and confirming them all. Each reload
 * runs GetListTask, which builds an id list for the current mode, reads matching KLIENT rows into
 * String arrays and hands them to CustomersAdapter; when SECOND_MODE is MODE_FILTER_BY_DISTANCE
 * the rows are first filtered by location and visit date. Choices live in fragment fields and go
 * back to the host activity through setResult or the static OnCustomerSelectedListener. Confirming
 * all orders is a chain of task callbacks that walks ordersTOconfirmData with confirmOrderCounter
 * and reloads the list after the last order.
 */
package pl.sellero.sfa.presentation.customerlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.jetbrains.annotations.NotNull;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.BusEvent;
import pl.sellero.sfa.common.RxBus;
import pl.sellero.sfa.common.utils.Bpower2Utils;
import pl.sellero.sfa.data.CustomerFormItem;
import pl.sellero.sfa.data.CustomerFormUtils;
import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.KrdData;
import pl.sellero.sfa.data.LocationManagerParams;
import pl.sellero.sfa.data.LocationManagerUtils;
import pl.sellero.sfa.data.PresenceHandler;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SFALocationManager;
import pl.sellero.sfa.data.SFALocationManagerListener;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SubtitleBarUtils;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.ClientVisitChecker;
import pl.sellero.sfa.functions.CustomerBackgroundColorPreparer;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.screens.CustomerFilterListScreen;
import pl.sellero.sfa.screens.CustomerFormScreen;
import pl.sellero.sfa.screens.CustomerListActivity;
import pl.sellero.sfa.screens.CustomersDeactListScreen;
import pl.sellero.sfa.screens.NewCustomersContractsScreen;
import pl.sellero.sfa.screens.NewCustomersListScreen;
import pl.sellero.sfa.system.CustomerFormDeleteTask;
import pl.sellero.sfa.system.CustomerFormSaveTaskListener;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.FormSaveTask;
import pl.sellero.sfa.system.FormSaveTaskListener;
import pl.sellero.sfa.system.PermissionManager;
import pl.sellero.sfa.system.SimpleFormBuilderTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.webView.WebViewOpener;

import timber.log.Timber;

/**
 * The fragment is its own listener for the search button, list rows, row checkboxes and the save
 * and form-builder tasks, so all of that control flow comes back into the methods below.
 */
public class CustomersListFragment extends BaseSupportFragment implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, CustomerFormSaveTaskListener, FormSaveTaskListener, SimpleFormBuilderTaskListener {

    /**
     * Created in onViewCreated; onItemClick pushes clicks into it, and its stream delivers them to
     * handleItemClick.
     */
    @Nullable private CustomersListViewModel viewModel;
    private static final String TAG =  CustomersListFragment.class.getSimpleName();

    /**
     * Keys shared by the fragment arguments read in onCreate and by the intents this fragment
     * builds for child CustomerListActivity screens, so a rename must be made on both sides.
     */
    public static final String MODE = "mode";
    public static final String WORK_SCHEDULE = "workSchedule";

    /**
     * The customer passed to getSubstituteCustomers and whose assets checkAssetTransfer checks.
     */
    public static final String FORBIDEN_CUSTOMER_ID = "forbiden_customer_id";

    /**
     * When true, MODE_DPCF gets no options menu and the value dialog's OK button is disabled.
     */
    public static final String NO_EDITABLE = "no_editable";

    /**
     * Mode of the screen that opened this one: MODE_DPCF hides the filter item, and
     * MODE_FILTER_BY_DISTANCE sends loaded rows through the distance filter.
     */
    public static final String SECOND_MODE = "second_mode";

    /**
     * Both bounds are compared as text with SQLite DATE(), which yields YYYY-MM-DD, and both ends
     * are inclusive.
     */
    public static final String ORDERS_DATE_BEGIN = "orders_date_begin";
    public static final String ORDERS_DATE_END = "orders_date_end";


    /**
     * The list extra carries an ArrayList of customer ids; the single-id extra is set on the
     * host's own intent in MODE_CHOOSE_ONE and substitute mode.
     */
    public static final String SELECTED_CUSTOMERS_LIST = "selected_customers_list";
    public static final String SELECTED_CUSTOMER_ID = "selected_customer_id";

    public static final String DPCF_VALUE = "dpcf_value";

    /**
     * The distance is compared with strict less-than; a date of zero turns off the recent-visit
     * check.
     */
    public static final String FILTER_MAX_DISTANCE = "customer_list_filter_max_distance";
    public static final String FILTER_MAX_DATE = "customer_list_filter_max_date";

    // Screen modes
    public static final int MODE_SHOW = 0;
    /**
     * Values held in mode and secondMode; in the shown code MODE_FILTER_BY_DISTANCE is only ever
     * checked against secondMode.
     */
    public static final int MODE_CHOOSE_MULTI = 1;
    public static final int MODE_CHOOSE_ONE = 2;
    public static final int MODE_DPCF = 3;
    public static final int MODE_UNCORFIRMED_ORDERS = 4;

    /**
     * Lists substitute candidates with checkboxes that act as a single choice and ends with a
     * confirmation dialog.
     */
    public static final int MODE_CHOOSE_SUBSTITUE = 5;

    public static final int MODE_FILTER_BY_DISTANCE = 6;

    // Work schedule modes
    public static final int WORK_SCHEDULE_CLIENTS = 1;

    /**
     * Put into the child's intent and returned unchanged in the child's result, so
     * onActivityResult knows which DPCF action the selection is for.
     */
    public static final String MULTI_ACTION = "multi_action";

    // Multi actions (local)
    public static final int MULTI_ACTION_DELETE = 0;
    public static final int MULTI_ACTION_ADD = 1;
    public static final int MULTI_ACTION_SET = 2;

    /**
     * ArrayList of ids that limits the list; it is only serialized when the argument is present.
     */
    public static final String SHOW_CUSTOMERS_WITH_ID = "show_customers_with_id";

    // Activity result event types (local)
    public static final int EDIT_CUSTOMER_REQUEST = 0;
    /**
     * Request codes are compared in onActivityResult.
     */
    public static final int CUSTOMERS_SELECT_REQUEST = 1;
    /**
     * CUSTOMERS_SELECT_REQUEST results are deleted in MODE_SHOW and applied as add, delete or set
     * in MODE_DPCF.
     */
    public static final int CUSTOMER_SELECT_REQUEST = 2;
    public static final int CUSTOMER_FILTER_REQUEST = 3;

    /**
     * Kept across view re-creation: onCreateView inflates and wires the views only when this is
     * still null.
     */
    private View fragmentView;
    private AppCompatActivity parentActivity;
    private CustomersAdapter customersAdapter;
    private ListView customersListView;
    private Button searchButton;
    private EditText searchText;
    private ImageView subRepBar;
    /**
     * progressDialog is created in onCreate and reused by every GetListTask, which shows it before
     * loading and dismisses it after; progressSavingDialog is created anew for each save run.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog progressSavingDialog;

    // Mode
    private int mode;
    /**
     * With WORK_SCHEDULE_CLIENTS, leaving the screen after a checkbox change asks for
     * confirmation.
     */
    private int workSchedule;

    private int secondMode;

    private String ordersDateBegin;
    private String ordersDateEnd;

    /**
     * Null when arguments exist without this key; "0" when there are no arguments.
     */
    private String forbidenCustomerId;

    /**
     * Index into the three sort options of showOrderDialog, 0 name, 1 city, 2 street; it
     * preselects the dialog choice.
     */
    private int currentOrderIndex = 0;

    /**
     * Copied from the arguments; filterMaxDateLong is a time in milliseconds handed to new Date().
     */
    private int filterMaxDistance;
    private Long filterMaxDateLong;
    /**
     * Unfiltered rows kept so the distance filter can run again once a location arrives.
     */
    private Vector<String[]> customersListNoDistanceFilter;

    // Customers list.
    private ArrayList<String> customersToShow;
    /**
     * Customer id to checked state for MODE_CHOOSE_MULTI; GetListTask writes false for every
     * loaded id in that mode and confirm_menu returns the ids whose state is true.
     */
    private Hashtable<String,Boolean> multiSelectionIds = new Hashtable<String,Boolean>();

    /**
     * Read in onCreateOptionsMenu, onPrepareOptionsMenu and showValueDialog.
     */
    private boolean screenNoEditable = false;
    /**
     * Set on any checkbox change and never cleared in this class, so once set every later back
     * press in the listed modes asks for confirmation.
     */
    private boolean checkedListWasChanged = false;
    /**
     * The previously checked box in substitute mode; it is unchecked when another row is checked.
     */
    private CompoundButton lastCheckedCheckBox;
    /**
     * Null until the first choice, then an id, or an empty string after the chosen box is
     * unchecked.
     */
    private String selectedCustomerId;
    /**
     * Index of the order being confirmed in ordersTOconfirmData; the fail counter counts nonzero
     * save results.
     */
    private int confirmOrderCounter = 0;
    private int confirmOrderFailCounter = 0;

    /**
     * Adapter position of the chosen substitute, or -1; used to scroll the list and to read the
     * name for the listener.
     */
    private int checkedPosition = -1;

    /**
     * Each row is {order ZSP_ID, U2.UIN_ID, U2.UIN_NUM2}; index 1 is parsed for the form builder
     * and PRODINFO save, index 2 is the proinfo id.
     */
    private Vector<String[]> ordersTOconfirmData;
    /**
     * Form items from formReady, reused by setProductsFromProinfo for every order in the run.
     */
    private Vector<SimpleFormItem> proinfoItems;


    /**
     * OnCustomerSelectedListener - receives the id and the name of the selected customer.
     */
    public interface OnCustomerSelectedListener{
         /**
          * Called with the chosen id and column 0 of the adapter row, which is the display name.
          */
         void customerSelected(String currentCustomerId, String customerName);
    }
    /**
     * Static, so it outlives fragment instances; both selection paths set it to null right after
     * the one call.
     */
    private static OnCustomerSelectedListener customerSelectedListener;


    /**
     * Stores the host as AppCompatActivity; any other host fails with ClassCastException. Many
     * methods use this field for dialogs, intents and setResult.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        parentActivity = (AppCompatActivity) context;
    }

    /**
     * Reads the arguments with defaults and fills the same fields with fixed defaults when there
     * are none. It then shows progressDialog at once, which stays up until the first GetListTask
     * finishes in onPostExecute.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mode = getArguments().getInt(MODE, MODE_SHOW);
            workSchedule = getArguments().getInt(WORK_SCHEDULE, 0);

            secondMode = getArguments().getInt(SECOND_MODE, MODE_SHOW);
            ordersDateBegin = getArguments().getString(ORDERS_DATE_BEGIN);
            ordersDateEnd = getArguments().getString(ORDERS_DATE_END);
            forbidenCustomerId = getArguments().getString(FORBIDEN_CUSTOMER_ID);

            filterMaxDistance = getArguments().getInt(FILTER_MAX_DISTANCE, 0);
            filterMaxDateLong = getArguments().getLong(FILTER_MAX_DATE, 0);

            // Unchecked cast; the field stays null when the arguments lack this key.
            customersToShow = (ArrayList<String>) getArguments().getSerializable(SHOW_CUSTOMERS_WITH_ID);

            screenNoEditable = getArguments().getBoolean(NO_EDITABLE, false);
        } else {
            mode = MODE_SHOW;
            workSchedule = 0;
            secondMode = MODE_SHOW;
            ordersDateBegin = "0000-00-00";
            ordersDateEnd = "0000-00-00";
            forbidenCustomerId = "0";
            filterMaxDistance = 0;
            filterMaxDateLong = 0L;

            customersToShow = new ArrayList<>();

            screenNoEditable = false;
        }

        // Logs the values just read, before any list is loaded.
        Timber.i("Data passed: \n" +
                        "MODE: %s\n" +
                        "WORK_SCHEDULE: %s\n" +
                        "SECOND_MODE: %s\n" +
                        "ORDERS_DATE_BEGIN: %s\n" +
                        "ORDERS_DATE_END: %s\n" +
                        "FORBIDEN_CUSTOMER_ID: %s\n" +
                        "FILTER_MAX_DISTANCE: %s\n" +
                        "FILTER_MAX_DATE: %s",
                mode, workSchedule, secondMode, ordersDateBegin, ordersDateEnd, forbidenCustomerId, filterMaxDistance, filterMaxDateLong);

        // Prepare work dialogs
        progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);
    }


    /**
     * Returns the cached view when present so the adapter, listeners and search field keep their
     * state.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (fragmentView == null) {
            fragmentView = inflater.inflate(R.layout.customers, container, false);

            customersListView = fragmentView.findViewById(R.id.customersListView);

            customersAdapter = new CustomersAdapter(this);
            customersListView.setAdapter(customersAdapter);

            customersListView.setOnItemClickListener(this);

            searchButton = fragmentView.findViewById(R.id.customersSearchButton);
            searchButton.setOnClickListener(this);
            searchText = fragmentView.findViewById(R.id.customersSearchEditText);

            subRepBar = fragmentView.findViewById(R.id.sub_rep_bar);

            // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are
            // not invoked.
            setHasOptionsMenu(true);
        }
        return fragmentView;

    }

    /**
     * Builds a fresh view model each time the view is made and subscribes to it and to the
     * RefreshCustomers bus event; both subscriptions go through addDisposable. A bus refresh
     * reloads by name and drops any search text or chosen sort.
     */
    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        viewModel = new CustomersListViewModel();
        addDisposable(viewModel.getOnItemClick().subscribe(this::handleItemClick, Timber::e));
        addDisposable(RxBus.INSTANCE.listen(BusEvent.RefreshCustomers.class).subscribe(event -> (new GetListTask()).execute("", "KLI_NAZWA"), Timber::e));

    }

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment; setup
     * data comes only from arguments.
     */
    public CustomersListFragment(){

    }

    /**
     * Reloads the list each time the fragment starts, sorted by name, so returning from another
     * screen refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Substitute filters are reset before the load so it starts without them.
        if (mode == MODE_CHOOSE_SUBSTITUE) {
            CustomersList.getInstance().setSubstituteFilters(null);
        }
        (new GetListTask()).execute("", "KLI_NAZWA");

        if (mode != MODE_DPCF) {
            drawSubtitleBar();
        }

    }


    /**
     * Stores the static listener; set it before the screen opens, because each selection path
     * clears it after use.
     */
    public static void setOnCustomerSelectedListener(OnCustomerSelectedListener onCustomerSelectedListener) {
        customerSelectedListener = onCustomerSelectedListener;
    }

    /**
     * Not drawn in MODE_DPCF; see onStart.
     */
    private void drawSubtitleBar() {
        SubtitleBarUtils.INSTANCE.drawSubRepBar(subRepBar, parentActivity);
    }


    /**
     * Returns quietly when there is no host or it is already finishing.
     */
    public void finishCustomerListScreen(){
        if (parentActivity == null || parentActivity.isFinishing()) {
            return;
        }

        // Only the work-schedule and substitute flows ask before leaving, and only after a
        // checkbox change; other modes finish at once.
        if (workSchedule == WORK_SCHEDULE_CLIENTS || mode == MODE_CHOOSE_SUBSTITUE) {
            if (checkedListWasChanged) {
                showOnBackConfirmation();
            } else {
                try {
                    parentActivity.finish();
                } catch (Exception ex) {
                    Bpower2Logs.Companion.d(TAG,  ex.getMessage());
                }
            }
        } else {
            try {
                parentActivity.finish();
            } catch (Exception ex) {
                Bpower2Logs.Companion.d(TAG,  ex.getMessage());
            }
        }

    }

    /**
     * Handles two sources: the search button, and whole rows in the multi and substitute modes,
     * which getView wires to this listener.
     */
    @Override
    public void onClick(final View view) {

        // Searches by name with the typed text but orders by KLI_NAZWA even if another sort was
        // chosen.
        if (view == searchButton) {
            (new GetListTask()).execute(searchText.getText().toString(), "KLI_NAZWA");

        } else {
            // The id tag set in getView; String.valueOf turns a missing tag into the text "null".
            String customerId = String.valueOf(view.getTag(R.string.tag_customer_id));
            Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "onClick customerId:" + customerId);
            CheckBox checkBox = view.findViewById(R.id.customersRowDeleteCheckBox);
            // Toggling the box fires onCheckedChanged, which already records the new state, so the
            // put below writes the same value again.
            checkBox.setChecked(!checkBox.isChecked());
            if (mode != MODE_CHOOSE_SUBSTITUE) {
                multiSelectionIds.put(customerId,
                        checkBox.isChecked()
                );
            }
        }
    }

    /**
     * Inflates one menu per mode; MODE_CHOOSE_ONE and read-only MODE_DPCF get none.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (mode == MODE_SHOW) {
            menuInflater.inflate(R.menu.customers_options, menu);

        } else if (mode == MODE_CHOOSE_MULTI || mode == MODE_CHOOSE_SUBSTITUE) {
            menuInflater.inflate(R.menu.customers_options_multi, menu);

        } else if (mode == MODE_DPCF &&  ! screenNoEditable) {
            menuInflater.inflate(R.menu.customers_options_dpcf, menu);

        } else if (mode == MODE_UNCORFIRMED_ORDERS) {
            menuInflater.inflate(R.menu.customers_unconfirmed_orders_options, menu);
        }
    }

    /**
     * Adjusts the inflated items from registry flags and mode; each findItem is null-checked
     * because the menu depends on the mode.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Mode: Show customers list
        if (mode == MODE_SHOW) {
            // New customer
            if(SysRegistryUtils.getInstance().getRegistryValue("dodawanie_nowego_klienta_zablokuj", 1) == 0
                    && SysRegistryUtils.getInstance().getRegistryValue("nowy_klient_obsluga_zaawansowana", 0) == 1) {
                // Shown only when adding is not blocked (registry default 1 means blocked) and the
                // advanced new-customer flag is 1.
                MenuItem newCustomerMenu = menu.findItem(R.id.new_customers_list_menu);
                if( newCustomerMenu != null ) {
                    newCustomerMenu.setVisible(true);
                }
            } else {
                MenuItem newCustomerMenu = menu.findItem(R.id.new_customers_list_menu);
                if( newCustomerMenu != null ) {
                    newCustomerMenu.setVisible(false);
                }
            }

            // The add item follows the same block flag, so both add items are hidden by default.
            if (SysRegistryUtils.getInstance().getRegistryValue("dodawanie_nowego_klienta_zablokuj", 1) == 1) {
                MenuItem newCustomerMenu = menu.findItem(R.id.new_customer_menu);
                if( newCustomerMenu != null ) {
                    newCustomerMenu.setVisible(false);
                }
            } else {
                MenuItem newCustomerMenu = menu.findItem(R.id.new_customer_menu);
                if( newCustomerMenu != null ) {
                    newCustomerMenu.setVisible(true);
                }
            }

            // The delete item is hidden only when the registry flag is 1.
            if (SysRegistryUtils.getInstance().getRegistryValue("customers_list_delete_customer_hide", 0) == 1) {
                MenuItem deleteMenu = menu.findItem(R.id.delete_menu);
                if( deleteMenu != null ) {
                    deleteMenu.setVisible(false);
                }
            } else {
                MenuItem deleteMenu = menu.findItem(R.id.delete_menu);
                if( deleteMenu != null ) {
                    deleteMenu.setVisible(true);
                }
            }

            // Deactivation
            if (SysRegistryUtils.getInstance().getRegistryValue("customer_status_enabled", 0) == 1) {
                // Deactivation and asset removal are only ever made visible here, so the inflated
                // menu must start with them hidden.
                MenuItem customersDeactivationMenu = menu.findItem(R.id.customers_deactivation);
                if(customersDeactivationMenu != null) {
                    customersDeactivationMenu.setVisible(true);
                }
            }

            // Removal of assets
            if (SysRegistryUtils.getInstance().getRegistryValue("customer_assets_install_enabled", 0) == 1) {
                MenuItem customersAssetsRemovalMenu = menu.findItem(R.id.customers_assets_removal);
                if(customersAssetsRemovalMenu != null) {
                    customersAssetsRemovalMenu.setVisible(true);
                }
            }

            // Contracts list shown whenever isKosMode is false.
            if (! SFARuntime.getInstance().getSfaPersistence().isKosMode()) {
                MenuItem newCustomerContractsMenu = menu.findItem(R.id.new_customers_contracts_list);
                if(newCustomerContractsMenu != null) {
                    newCustomerContractsMenu.setVisible(true);
                }
            }

            // Mode: Choose many customers
        } else if (mode == MODE_CHOOSE_MULTI || mode == MODE_CHOOSE_SUBSTITUE) {
            // A multi-choice screen opened from a DPCF screen hides filtering; other callers show
            // it.
            if (secondMode == MODE_DPCF) {
                MenuItem filterMenu = menu.findItem(R.id.filter_menu);
                if( filterMenu != null ) {
                    filterMenu.setVisible(false);
                }
            } else {
                MenuItem filterMenu = menu.findItem(R.id.filter_menu);
                if( filterMenu != null ) {
                    filterMenu.setVisible(true);
                }
            }

            // Mode: DPCF
        } else if (mode == MODE_DPCF && ! screenNoEditable) {
            // Delete and Set need customers to act on, so they are hidden while the adapter is
            // empty; the count is read when the menu is prepared.
            if (customersAdapter.getCount() > 0) {
                MenuItem deleteMenu, setMenu;
                // Delete
                deleteMenu = menu.findItem(R.id.delete_menu);
                if( deleteMenu != null ) {
                    deleteMenu.setVisible(true);
                }
                // Set
                setMenu = menu.findItem(R.id.set_menu);
                if( setMenu != null ) {
                    setMenu.setVisible(true);
                }
            } else {
                MenuItem deleteMenu, setMenu;
                // Delete
                deleteMenu = menu.findItem(R.id.delete_menu);
                if( deleteMenu != null ) {
                    deleteMenu.setVisible(false);
                }
                // Set
                setMenu = menu.findItem(R.id.set_menu);
                if( setMenu != null ) {
                    setMenu.setVisible(false);
                }
            }
        }

        // These two checks run for every mode and only hide items, never show them.
        if (SysRegistryUtils.getInstance().getRegistryValue("bpower2_processes_list_global_enabled", 0) == 0) {
            MenuItem bpower2WorkflowsItem = menu.findItem(R.id.bpower_workflows);
            if (bpower2WorkflowsItem != null) {
                bpower2WorkflowsItem.setVisible(false);
            }
        }

        if (SysRegistryUtils.getInstance().getRegistryValue("bp2_cloud_customer_tab_enabled", 0) == 0) {
            MenuItem bpowerCloudWorkflowsItem = menu.findItem(R.id.bpower_cloud_workflows);
            if (bpowerCloudWorkflowsItem != null) {
                bpowerCloudWorkflowsItem.setVisible(false);
            }
        }


    }

    /**
     * Every handled item returns true; unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Customer id "0" opens an empty form; an OK result reloads the list via
            // EDIT_CUSTOMER_REQUEST.
            case R.id.new_customer_menu:
                Intent intent = new Intent(parentActivity, CustomerFormScreen.class);
                intent.putExtra("customer_id", "0");
                intent.putExtra("startCustomerFormScreenType", CustomerFormScreen.StartCustomerFormScreen.FROM_ADD_NEW_CLIENT);

                startActivityForResult(intent, EDIT_CUSTOMER_REQUEST);
                return true;

            // Shares CUSTOMERS_SELECT_REQUEST with the delete flow, so in MODE_SHOW a non-empty
            // returned list goes to CustomerFormDeleteTask.
            case R.id.new_customers_list_menu:
                startActivityForResult(new Intent(parentActivity, NewCustomersListScreen.class), CUSTOMERS_SELECT_REQUEST);
                return true;

            // Sort
            case R.id.customers_list_sort:
                showOrderDialog();
                return true;

            // Confirms every matching order of the listed customers: collect orders, build the
            // order form once, then save orders one by one through the callbacks.
            case R.id.confirm_all  :
                Vector<String[]> customerList = customersAdapter.getData();
                if (customerList.size() > 0) {
                    progressSavingDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_saving), true);
                    confirmOrderFailCounter = 0;
                    StringBuilder clientListString = new StringBuilder();

                    // Joins the id column (index 2) of every row, e.g. rows with ids 12 and 40
                    // give "12, 40" for the IN list.
                    for ( String[] row : customerList  ) {
                        if (clientListString.length() > 0) {
                            clientListString.append(", ");
                        }
                        clientListString.append(row[2]);
                    }
                    Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "clientListString " + clientListString.toString());
                    // The ids go into the query text while the two dates are bound as parameters;
                    // only orders with ZSP_FLAGA1 = 1 and ZSP_FLAGA2 = 102 in the inclusive date
                    // range match.
                    String query = "select ZSP_ID, UIN_NUM2  from ZLECENIE_SP left join ui_nazwa on ZSP_SLO_DOK_TYP = UIN_RODZAJ where ZSP_ID_KLIENT IN( " +
                            clientListString +
                            ") " +
                            " and ZSP_FLAGA1 = 1 and ZSP_FLAGA2 = 102 and DATE(ZSP_DATA_WYSTAW) >=? and DATE(ZSP_DATA_WYSTAW)<=? ";

                    // Both cursors are read on the UI thread, inside the menu handler.
                    Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, new String[]{
                            ordersDateBegin,
                            ordersDateEnd
                    });
                    ordersTOconfirmData = new Vector<>();
                    while (cursor.moveToNext()) {
                        // Uses the order's UIN_NUM2 to find a UI_NAZWA row and its parent row U2
                        // via UIN_RODZAJ; an order is kept only when this lookup returns a row.
                        Cursor cursor2 = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select U2.UIN_ID, U2.UIN_NUM2 " +
                                "from UI_NAZWA U1 " +
                                "left join UI_NAZWA U2 " +
                                "on U1.UIN_RODZAJ = U2.UIN_ID " +
                                "where U1.UIN_ID = ?",new String[]{cursor.getString(1)});
                        if (cursor2.moveToFirst()) {
                            ordersTOconfirmData.add(new String[]{cursor.getString(0), cursor2.getString(0), cursor2.getString(1)});
                        }
                        cursor2.close();
                    }
                    cursor.close();
                    // The form is built once from the first order's index 1 value, and formReady
                    // starts the save chain; with no matching orders the saving dialog is closed
                    // at once.
                    if (ordersTOconfirmData.size() > 0) {
                        new SimpleFormBuilderTask(Integer.parseInt(ordersTOconfirmData.get(0)[1]), this, false).execute();
                    } else {
                        progressSavingDialog.dismiss();
                    }

                }
                return true;

            // Its OK result shares the reload path with EDIT_CUSTOMER_REQUEST.
            case R.id.filter_menu:
                Intent filterIntent = new Intent(parentActivity, CustomerFilterListScreen.class);
                filterIntent.putExtra(MODE, 0);
                // The filter screen is told whether to work on the substitute filters.
                filterIntent.putExtra("customer_filter_fragment_use_substitute_filters",
                        mode == MODE_CHOOSE_SUBSTITUE);
                startActivityForResult(filterIntent, CUSTOMER_FILTER_REQUEST);
                return true;

            case R.id.confirm_menu:
                // Multi mode returns the checked ids; substitute mode confirms a single choice
                // instead.
                if (mode != MODE_CHOOSE_SUBSTITUE) {
                    // An empty table does nothing; a table with only false values returns an empty
                    // list, which onActivityResult ignores.
                    if (multiSelectionIds.size() > 0) {
                        ArrayList<String> checkedList = new ArrayList<String>();
                        Enumeration<String> md = multiSelectionIds.keys();
                        while (md.hasMoreElements()) {
                            String key = md.nextElement();
                            boolean val = multiSelectionIds.get(key);
                            if (val) checkedList.add(key);
                        }

                        Intent intentResult = new Intent();
                        intentResult.putExtra(SELECTED_CUSTOMERS_LIST, checkedList);
                        // Echoes the action this screen was opened with, -1 when absent, so the
                        // caller can tell add, delete and set apart.
                        intentResult.putExtra(MULTI_ACTION, getArguments()
                                .getInt(MULTI_ACTION, -1));
                        parentActivity.setResult(Activity.RESULT_OK, intentResult);
                        parentActivity.finish();
                    }
                } else {
                    // Requires a non-empty choice; the field is "" after its box was unchecked.
                    if (selectedCustomerId != null && selectedCustomerId.length() != 0) {
                        if (checkAssetTransfer(selectedCustomerId)) {
                            // Scrolls to the chosen row before asking, so the user sees what is
                            // being confirmed.
                            customersListView.setSelection(checkedPosition);
                            showSubstituteClientConfirmDialog();
                        } else {
                            DialogFactory.getAlertDialog(parentActivity, getString(R.string.new_client_needs_contract_signed)).show();
                        }
                    } else {
                        Toast.makeText(parentActivity, R.string.no_substitute_client_selected , Toast.LENGTH_SHORT).show();
                    }
                }

                return true;
            // New
            case R.id.add_menu:
                // Delete
            case R.id.delete_menu:
                // Add and delete open the same multi-choice screen and differ only in the action
                // extra; SECOND_MODE carries this screen's mode to the child.
                int actionType = item.getItemId() == R.id.add_menu ? MULTI_ACTION_ADD : MULTI_ACTION_DELETE;
                Intent tmpIntent = new Intent(parentActivity, CustomerListActivity.class);
                tmpIntent.putExtra(MODE, MODE_CHOOSE_MULTI);
                tmpIntent.putExtra(SECOND_MODE, mode);
                tmpIntent.putExtra(MULTI_ACTION, actionType);
                // Selects for delete only the customers which are in the list on this screen
                if (getArguments() != null && getArguments().getSerializable(SHOW_CUSTOMERS_WITH_ID) != null && actionType == MULTI_ACTION_DELETE) {
                    // For delete the child gets this screen's current id list, and only when this
                    // screen was opened with such a list.
                    tmpIntent.putExtra(SHOW_CUSTOMERS_WITH_ID, customersToShow);
                }
                startActivityForResult(tmpIntent, CUSTOMERS_SELECT_REQUEST);
                return true;

            // Set DPCF
            case R.id.set_menu:
                // Set always limits the child to the ids shown here.
                Intent tmpIntent2 = new Intent(parentActivity, CustomerListActivity.class);
                tmpIntent2.putExtra(MODE, MODE_CHOOSE_MULTI);
                tmpIntent2.putExtra(SECOND_MODE, mode);
                tmpIntent2.putExtra(MULTI_ACTION, MULTI_ACTION_SET);
                // May be null here after a reload path that cleared the field.
                tmpIntent2.putExtra(SHOW_CUSTOMERS_WITH_ID, customersToShow);
                startActivityForResult(tmpIntent2, CUSTOMERS_SELECT_REQUEST);
                return true;

            // Deactivation
            case R.id.customers_deactivation:
                // Deactivation passes type 1 and asset removal passes type 2 to the same screen.
                startDeactScreen(1);
                return true;

            // Removal of assets
            case R.id.customers_assets_removal: {
                startDeactScreen(2);
                return true;
            }

            // The contracts screen is opened with no result expected.
            case R.id.new_customers_contracts_list: {
                showNewCustomersContractsList();
                return true;
            }

            case R.id.bpower_workflows:
                // The screen number comes from the registry with default 1; values outside 1 to 5
                // make the item do nothing.
                final int screenNo = SysRegistryUtils.getInstance().getRegistryValue("bpower2_processes_list_global_screen_no", 1);
                if(screenNo >= 1 && screenNo <= 5) {
                    boolean isSuccess = Bpower2Utils.startBpowerMessage(getActivity(), screenNo);
                    if(!isSuccess) {
                        Bpower2Utils.showBpower2NotInstalledDialog(this.getContext());
                    }
                }
                return true;

            // Resolves the URL for the customer tab type and opens it inside the app.
            case R.id.bpower_cloud_workflows:
                final WebViewOpener.WebViewType bpower2CloudCustomersViewType = WebViewOpener.WebViewType.BP2_CLOUD_CUSTOMER_TAB;
                final String url = WebViewOpener.getUrl(bpower2CloudCustomersViewType);

                WebViewOpener.openInApp(this.getContext(), bpower2CloudCustomersViewType, url);

                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Always reports that the screen was not opened by a supervisor.
     */
    private void showNewCustomersContractsList() {
        final Intent intent = new Intent(parentActivity, NewCustomersContractsScreen.class);
        final boolean isOpenedBySupervisor = false;
        intent.putExtra("sfa_new_customers_contracts_opened_by_supervisor", isOpenedBySupervisor);

        startActivity(intent);
    }

    /**
     * Returns false only when the forbidden customer has assets per checkAssetsInCC, the
     * candidate's "to sign" field is "1" and its "signed" field is not "1". Example: to-sign "1"
     * and signed "0" returns false and the caller shows the contract-needed alert; to-sign "0"
     * returns true.
     */
    private boolean checkAssetTransfer(String customerId) {
        if (CustomerFormUtils.checkAssetsInCC(forbidenCustomerId)) {
            // Field numbers come from the registry with default "0" and are looked up on the
            // candidate's card.
            String fieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_agreement_to_sign_field_no", "0");
            String agreementToSign = CustomersList.getInstance().getCustomerFieldValue(customerId, fieldNo);
            if (agreementToSign != null && agreementToSign.equals("1")) {
                fieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_agreement_signed_field_no", "0");
                String agreementSigned = CustomersList.getInstance().getCustomerFieldValue(customerId, fieldNo);
                if (agreementSigned.equals("1")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private void startDeactScreen(int deactivation_type){
        final Intent intent = new Intent(parentActivity, CustomersDeactListScreen.class);
        intent.putExtra("customers_deact_list_screen_deactivation_type", deactivation_type);

        startActivity(intent);
    }

    /**
     * Keeps rows from customersListNoDistanceFilter that pass the recent-visit check and the
     * status check and lie strictly closer than maxDistance. Example: with maxDistance 500, a
     * computed distance of 500 is dropped and 499.9 is kept.
     */
    private void  filterCustomersByVisitTimeAndDistance(final int maxDistance, final Long maxDateLong) {
        final Vector<String[]> customersListDistance = new Vector<>();
        // A null location leads to the wait-for-location branch below.
        double[] currentLocation = SFARuntime.getInstance().getSfaLocationManager().getLocation();
        if (currentLocation != null) {
            System.err.println("filterCustomersByVisitTimeAndDistance currentLocation " + currentLocation[0] + ", " + currentLocation[1] + " maxDistance " + maxDistance);
            List<String> visitCustomers = null;
            // A non-zero date limits rows to customers with a WIZYTA row on or after that day.
            if (maxDateLong != 0) {
                Date maxDate = new Date(maxDateLong);
                visitCustomers = new ArrayList<>();
                // Formatted in the device's default time zone, so the cut-off day follows local
                // time.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select distinct WIZ_ID_KLIENT from WIZYTA where wiz_dzien >= ?", new String[]{
                        sdf.format(maxDate)
                });

                while (cursor.moveToNext()) {
                    visitCustomers.add(cursor.getString(0));
                }
                cursor.close();
            }

            String coordXfieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_coord_x_field_no", "144");
            String coordYfieldNo = SysRegistryUtils.getInstance().getStringRegistryValue("gps_location_customer_card_coord_y_field_no", "143");
            // customersListNoDistanceFilter is set by onPostExecute just before this runs.
            for (String[] customerRow : customersListNoDistanceFilter) {
                // A null visit list means no date filter; otherwise the row id must be among the
                // visited customers.
                if ((visitCustomers == null || visitCustomers.contains(customerRow[2])) && CustomerFormUtils.checkCustomerStatus(customerRow[2])) {
                    CustomerFormItem xItem = CustomersList.getInstance().getCustomerFormItem(customerRow[2], coordXfieldNo);
                    CustomerFormItem yItem = CustomersList.getInstance().getCustomerFormItem(customerRow[2], coordYfieldNo);
                    // Both coordinate fields must exist and hold numbers. A customer with a missing
                    // item or a non-numeric value has no known location and is left out.
                    double distance;
                    try {
                        distance = LocationManagerUtils.calculateDistance(new double[]{Double.parseDouble(xItem.getValue()), Double.parseDouble(yItem.getValue())}, currentLocation);
                    } catch (NumberFormatException | NullPointerException e) {
                        continue;
                    }
                    if (distance < maxDistance) {
                        customersListDistance.add(customerRow);
                    }
                }
            }
            // Replaces the adapter data with the filtered rows.
            customersAdapter.setData(customersListDistance);
            customersAdapter.notifyDataSetChanged();
        } else {
            System.err.println("filterCustomersByVisitTimeAndDistance no currentLocation ");
            // onRequestPermissionsResult reloads the list after a grant.
            if (PermissionManager.checkGpsPermission(parentActivity, SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE)) {
                // Clears the list while waiting, so stale rows are not shown as if in range.
                customersAdapter.setData(customersListDistance);
                customersAdapter.notifyDataSetChanged();

                // Passed to the location manager with fixed event codes; the listener below reruns
                // this filter with the same limits once a location is delivered.
                final LocationManagerParams locationManagerParams = new LocationManagerParams();
                locationManagerParams.setSecondaryEvent(11);
                locationManagerParams.setSecondaryEventType(21);

                SFARuntime.getInstance().getSfaLocationManager().waitForLocationExternalRequest(parentActivity, locationManagerParams, new SFALocationManagerListener() {
                    @Override
                    public void continueAction(LocationManagerParams params) {
                        filterCustomersByVisitTimeAndDistance(maxDistance, maxDateLong);
                    }
                });
            }
        }
    }

    /**
     * Acts by request code; every branch except the error-free paths does nothing unless the
     * result is RESULT_OK.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "Customers List onActivityResult:"+requestCode+" :: "+resultCode);

        // Edit customer card or filter request
        if (requestCode == EDIT_CUSTOMER_REQUEST || requestCode == CUSTOMER_FILTER_REQUEST) {
            // After an edit or a filter change the id list from the arguments is dropped and the
            // list is reloaded by name.
            if (resultCode == Activity.RESULT_OK) {
                Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "REFRESH LIST");
                customersToShow = null;
                (new GetListTask()).execute("", "KLI_NAZWA");
            }

            // Multiselection request
        } else if (requestCode == CUSTOMERS_SELECT_REQUEST) {
            // Only OK results are applied; an empty selection ends here.
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> selectedList = (ArrayList<String>) data.getSerializableExtra(SELECTED_CUSTOMERS_LIST);
                if (selectedList.size() <= 0) {
                    return;
                }
                // Delete selected customers
                if (mode == MODE_SHOW) {
                    // In MODE_SHOW the returned ids are deleted; savingResult closes the dialog
                    // and reloads on success.
                    progressSavingDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_saving), true);
                    (new CustomerFormDeleteTask(this)).execute(selectedList);
                    // Set value of selected customers
                } else if (mode == MODE_DPCF) {
                    // DPCF: Set asks for one value for all selected customers; add and delete
                    // change the visible id set and the stored DPCF list.
                    int action = data.getIntExtra(MULTI_ACTION, -1);
                    if (action == MULTI_ACTION_SET) {
                        showValueDialog(selectedList, null);
                    } else {
                        // A new dialog replaces the field, and the GetListTask started below shows
                        // and dismisses this new one.
                        progressDialog = ProgressDialog.show(parentActivity, "", getString(R.string.message_please_wait), true);

                        // Hastable: customerId - value
                        Hashtable<String, String> visibleCustomersList = new Hashtable<>();
                        // The Hashtable acts as a set, so duplicates collapse. Example: visible
                        // {A, B}, add [B, C] gives {A, B, C}; delete [A] from {A, B} gives {B}.
                        for (int i = 0; i < customersToShow.size(); i++) {
                            visibleCustomersList.put(customersToShow.get(i), "");
                        }

                        // Delete
                        if (action == MULTI_ACTION_DELETE) {
                            for (int i = 0; i < selectedList.size(); i++) {
                                visibleCustomersList.remove(selectedList.get(i));
                            }
                            // The removal is passed on to CustomersList as well as applied to the
                            // visible set.
                            CustomersList.getInstance().onDPCFListDeleted(selectedList);

                            // Add
                        } else if (action == MULTI_ACTION_ADD) {
                            for (int i = 0; i < selectedList.size(); i++) {
                                visibleCustomersList.put(selectedList.get(i), "");
                            }
                            CustomersList.getInstance().onDPCFListAdded(selectedList);
                        }
                        // Rebuilt from Hashtable keys, so the id order is not kept; the query's
                        // ORDER BY sets the display order.
                        customersToShow.clear();
                        for (Enumeration<String> e = visibleCustomersList.keys(); e.hasMoreElements(); ) {
                            customersToShow.add(e.nextElement());
                        }
                        Bpower2Logs.Companion.i(TAG, "REFRESH LIST");
                        (new GetListTask()).execute("", "KLI_NAZWA");
                    }
                }
            }

        }
    }


    /**
     * Only forwards the tagged id and position; the handling runs in handleItemClick through the
     * view model stream.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String customerId = String.valueOf(view.getTag(R.string.tag_customer_id));
        Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "customerId:" + customerId);
        // viewModel is set in onViewCreated, which runs before any row can be clicked.
        viewModel.itemClicked(new OnItemClickModel(customerId, position));
    }

    /**
     * MODE_CHOOSE_ONE returns the id, MODE_DPCF edits the value, and any other mode opens the
     * customer card.
     */
    private void handleItemClick(@NotNull OnItemClickModel model) {

        if (mode == MODE_CHOOSE_ONE) {

            // When isKosMode is on, a sub rep must be selected first; otherwise a toast is shown
            // and the screen stays open.
            String subRepId = SFARuntime.getInstance().getSfaPersistence().getSubRepId(new PresenceHandler());

            if (SFARuntime.getInstance().getSfaPersistence().isKosMode() && subRepId.length() == 0) {
                Toast.makeText(parentActivity, getString(R.string.no_selected_sub_rep), Toast.LENGTH_SHORT).show();
                return;
            }

            // Reuses the host's own intent as the result, so the extras it was started with go
            // back too.
            Intent intentResult = parentActivity.getIntent();
            intentResult.putExtra(SELECTED_CUSTOMER_ID, model.getCustomerId());
            parentActivity.setResult(Activity.RESULT_OK, intentResult);
            if (customerSelectedListener != null) {
                // Column 0 of the clicked row is the display name, which may be the placeholder
                // built from the id.
                customerSelectedListener.customerSelected(model.getCustomerId(), customersAdapter.getItem(model.getPosition())[0]);
                customerSelectedListener = null;
            }
            parentActivity.finish();

        } else if (mode == MODE_DPCF) {
            List<String> tmpCustomersToShow = new ArrayList<>();
            tmpCustomersToShow.add(model.getCustomerId());
            showValueDialog(tmpCustomersToShow, CustomersList.getInstance().getDPCFCustomerValue(model.getCustomerId()));

        } else {
            Intent intent = new Intent(parentActivity, CustomerCardScreen.class);
            intent.putExtra("customer_id", model.getCustomerId());

            // Name and address are guarded against short rows and nulls, falling back to empty
            // text.
            String[] row = customersAdapter.getItem(model.getPosition());
            intent.putExtra("client_name_extras", row.length > 0 && row[0] != null ? row[0] : "");
            intent.putExtra("client_address_extras", row.length > 1 && row[1] != null ? row[1] : "");

            // The opening tab comes from one of two registry keys, with defaults 3 for the orders
            // list and 1 otherwise.
            if (mode == MODE_UNCORFIRMED_ORDERS) {
                intent.putExtra("default_customer_card_tab_no", SysRegistryUtils.getInstance().getRegistryValue("visit_default_tab_from_orders_list", 3));
            } else {
                intent.putExtra("default_customer_card_tab_no", SysRegistryUtils.getInstance().getRegistryValue("visit_default_tab_from_customers_list",1));
            }

            // An OK result from the card reloads the list.
            startActivityForResult(intent, EDIT_CUSTOMER_REQUEST);
        }
    }


    // Multiselection checkbox was checked
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The box tags are set in getView.
        String customerId = String.valueOf(buttonView.getTag(R.string.tag_customer_id));
        if (mode == MODE_CHOOSE_SUBSTITUE) {
            // selectedCustomerId is set before the previous box is unchecked; that uncheck calls
            // back here with isChecked false, and because the ids no longer match the new choice
            // is not cleared.
            if (isChecked && !customerId.equals(selectedCustomerId)) {
                selectedCustomerId = customerId;
                checkedPosition = (int) buttonView.getTag(R.string.position_key);
                if (lastCheckedCheckBox != null) {
                    lastCheckedCheckBox.setChecked(false);
                }
                lastCheckedCheckBox = buttonView;
            }

            // Unchecking the chosen row clears the choice to "" and -1.
            if (!isChecked && selectedCustomerId.equals(customerId)) {
                selectedCustomerId = "";
                checkedPosition = -1;
            }
        }

        Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "checked id:" + customerId);
        // getView attaches this listener before it calls setChecked, so a recycled box whose state
        // changes while a row is bound also lands here.
        checkedListWasChanged = true;
        // Substitute mode keeps its choice in selectedCustomerId, not in the table.
        if (mode != MODE_CHOOSE_SUBSTITUE) {
            multiSelectionIds.put(customerId, isChecked);
        }
    }

    /********************************************************************/
    // Adapter

    private class CustomersAdapter extends BaseAdapter {
        /**
         * Each row is {name, "city, street house", id, "text,background" colours, unconfirmed
         * order count or null}.
         */
        private Vector<String[]> customersVector = new Vector<String[]>();
        private CustomersListFragment fragment;
        /**
         * Reloaded on every setData so the visit markers match the current rows.
         */
        private List <KrdData> krdDataList;

        public CustomersAdapter(CustomersListFragment fragment) {
            this.fragment = fragment;
        }


        /**
         * Keeps the given Vector itself, so later changes to that Vector show up after
         * notifyDataSetChanged.
         */
        public void setData(Vector<String[]> customersList){
            this.customersVector = customersList;
            krdDataList = ClientVisitChecker.getKrdDataList();
        }

        /**
         * Returned to confirm_all, which reads each row's id.
         */
        public Vector<String[]> getData(){
            return customersVector;
        }


        public int getCount() {
            return customersVector.size();
        }


        public String[] getItem(int position) {
            return customersVector.get(position);
        }

        /**
         * Every row gets 0, so the id argument of onItemClick says nothing; clicks read the view
         * tag instead.
         */
        public long getItemId(int position) {
            return 0;
        }


        /**
         * Reuses convertView when given, so every tag, listener, check state and visibility is set
         * again for each row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = parentActivity.getLayoutInflater();
                // Inflated without a parent, so the row's root layout parameters from the layout
                // file are not applied.
                row = inflater.inflate(R.layout.customers_row, null);
            }

            // Guards against binding while the data is empty.
            if (customersVector.size() > 0) {
                // Index 0 is the text colour and index 1 the background; a missing '#' is added so
                // Color.parseColor accepts them, e.g. "336699,FFFFFF" becomes "#336699" and
                // "#FFFFFF".
                String[] colors = customersVector.get(position)[3].split(",");
                if ( colors[0].charAt(0) != '#') {
                    colors[0] = "#" + colors[0];
                }
                if ( colors[1].charAt(0) != '#') {
                    colors[1] = "#" + colors[1];
                }
                row.setBackgroundColor(Color.parseColor(colors[1]));
                TextView tmpTv;

                tmpTv = (TextView) row.findViewById(R.id.customersRowNameTextView);
                tmpTv.setText(customersVector.get(position)[0]);
                tmpTv.setTextColor(Color.parseColor(colors[0]));

                tmpTv = (TextView) row.findViewById(R.id.customersRowAddressTextView);
                tmpTv.setText(customersVector.get(position)[1]);
                tmpTv.setTextColor(Color.parseColor(colors[0]));

                // onItemClick and onClick read the customer id from this tag.
                row.setTag(R.string.tag_customer_id, customersVector.get(position)[2]);

                // Multi selection mode only
                if (mode == MODE_CHOOSE_MULTI || mode == MODE_CHOOSE_SUBSTITUE) {
                    // Only the multi and substitute modes use the checkbox, tagged with id and
                    // position for onCheckedChanged.
                    CheckBox tmpCb;
                    tmpCb = (CheckBox) row.findViewById(R.id.customersRowDeleteCheckBox);
                    tmpCb.setOnCheckedChangeListener(fragment);
                    tmpCb.setTag(R.string.tag_customer_id, customersVector.get(position)[2]);
                    tmpCb.setTag(R.string.position_key, position);

                    if (mode == MODE_CHOOSE_MULTI) {
                        // Recycled rows get their state back from multiSelectionIds or
                        // selectedCustomerId instead of keeping the old row's state.
                        if (multiSelectionIds.get(customersVector.get(position)[2]) == true) {
                            tmpCb.setChecked(true);
                        } else {
                            tmpCb.setChecked(false);
                        }
                    } else {
                        if (customersVector.get(position)[2].equals(selectedCustomerId)) {
                            tmpCb.setChecked(true);
                        } else {
                            tmpCb.setChecked(false);
                        }
                    }
                    // The whole row toggles its box through onClick.
                    row.setOnClickListener(fragment);

                } else {
                    // Other modes hide the checkbox area so it takes no space.
                    LinearLayout tmpLL;
                    tmpLL = (LinearLayout) row.findViewById(R.id.customersRowDeleteLinearLayout);
                    tmpLL.setVisibility(View.GONE);
                }
                LinearLayout tmpLL;
                tmpLL = (LinearLayout) row.findViewById(R.id.linear_layout_client_visit_marker);
                // INVISIBLE keeps the marker's space so text lines up whether or not a marker is
                // shown.
                tmpLL.setVisibility(ClientVisitChecker.isMarkerVisible(krdDataList, customersVector.get(position)[2]) ? View.VISIBLE : View.INVISIBLE );

                // Index 4 exists only in unconfirmed-orders mode, where it holds that customer's
                // order count.
                if (mode == MODE_UNCORFIRMED_ORDERS) {
                    TextView infoTmpTv = (TextView) row.findViewById(R.id.customersRowExtraInfo);
                    infoTmpTv.setText(getString(R.string.unfirmed_orders_count_label) + " " + customersVector.get(position)[4]);
                    infoTmpTv.setTextColor(Color.parseColor(colors[0]));
                    infoTmpTv.setVisibility(View.VISIBLE);
                }

            }


            return row;

        }


    }


    /********************************************************************/
    // Handle customer data
    //


    @Override
    public void savingResult(int resultCode, String errorMessage) {
        // The error message is not used; both variants share the code below.
        savingResult(resultCode);
    }

    /**
     * In unconfirmed-orders mode this is the step after each order save; in other modes it ends a
     * delete run.
     */
    @Override
    public void savingResult(int resultCode) {
        if (mode == MODE_UNCORFIRMED_ORDERS) {
            // Any nonzero code counts as a failure, including -7 from saveCurrentOrder.
            if (resultCode != 0) {
                confirmOrderFailCounter++;
            }
           confirmOrderCounter++;
            Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "savingResult " + confirmOrderCounter + " size " + ordersTOconfirmData.size());
            // Advances to the next order while any remain, setting ZSP_FLAGA1 to "3" for it as
            // formReady did for the first. Example: three orders with one failure end with counter
            // 3 and fail count 1, so the toast reports 2 and 1.
            if (confirmOrderCounter < ordersTOconfirmData.size()) {
                Vector data = new Vector();
                SimpleFormItem item = new SimpleFormItem();
                item.setTableName("ZLECENIE_SP");
                item.setFieldName("ZSP_FLAGA1");
                item.setValue("3");
                data.add(item);
                saveCurrentOrder(data);
            } else {
                progressSavingDialog.dismiss();
                // [COUNT1] becomes the successes and [COUNT2] the failures.
                String resultMessage = getString(R.string.confirm_all_orders_result_message).replace("[COUNT1]", "" + (confirmOrderCounter - confirmOrderFailCounter)).replace("[COUNT2]", "" + confirmOrderFailCounter);
                Toast.makeText(parentActivity, resultMessage, Toast.LENGTH_LONG).show();

                (new GetListTask()).execute("", "KLI_NAZWA");

            }
        } else {
            // Outside unconfirmed-orders mode only the saving dialog is closed; a zero code clears
            // the id list and reloads, any other code keeps the list as it is.
            progressSavingDialog.dismiss();
            if (resultCode == 0) {
                Toast.makeText(parentActivity, R.string.message_form_save_ok, Toast.LENGTH_SHORT).show();
                customersToShow = null;
                (new GetListTask()).execute("", "KLI_NAZWA");

            } else {
                Toast.makeText(parentActivity, R.string.message_form_save_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /********************************************************************/
    // Customers list loading
    //

    public class GetListTask extends AsyncTask<String, Void, Void> {

        // Customers list
        private Vector<String[]> customers;

        /**
         * Shows the shared dialog again; it may still be open from onCreate.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }


        /**
         * values[0] is the name search text and values[1] the ORDER BY column; both must be
         * non-null because equals is called on them.
         */
        @Override
        protected Void doInBackground(final String... values) {
            customers = new Vector<String[]>();

            // Customers drawed list
            List<String> customersIdList = null;

            String customersIdStr = "";
            Map<String, String> orderCount = null;
            // DPCF lists exactly the ids held by the fragment.
            if (mode == MODE_DPCF) {
                customersIdList = customersToShow;
            } else if (mode == MODE_UNCORFIRMED_ORDERS) {
                // Unconfirmed mode lists customers having orders with zsp_flaga1 = 1 in the date
                // range and keeps each one's order count.
                Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "umconfirmed order dates " + ordersDateBegin + " " + ordersDateEnd);
                Cursor cursor1 = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("SELECT ZSP_ID_KLIENT, count(ZSP_ID_KLIENT) FROM ZLECENIE_SP "  +
                        "where zsp_flaga1=1 and DATE(ZSP_DATA_WYSTAW) >=? and DATE(ZSP_DATA_WYSTAW)<=? " +
                        "group by zsp_id_klient order by zsp_id_klient", new String[]{
                        ordersDateBegin,
                        ordersDateEnd});
                customersIdList = new ArrayList<>();
                orderCount = new HashMap<>();
                while (cursor1.moveToNext()) {
                    Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "umconfirmed order customerId " + cursor1.getString(0));
                    customersIdList.add(cursor1.getString(0));
                    orderCount.put(cursor1.getString(0), cursor1.getString(1));
                }
                cursor1.close();
            }  else if (mode == MODE_CHOOSE_SUBSTITUE) {
                // Substitute candidates are taken from CustomersList with the id list and the
                // forbidden id.
                customersIdList = CustomersList.getInstance().getSubstituteCustomers(customersToShow, forbidenCustomerId);
            } else {
                customersIdList = CustomersList.getInstance().getCustomersToShow(customersToShow);
            }

            // Joins ids with commas for the IN list, e.g. [12, 40, 7] gives "12,40,7".
            for (int i = 0; i < customersIdList.size(); i++) {
                if (i > 0) {
                    customersIdStr = customersIdStr + ",";
                }
                customersIdStr = customersIdStr + customersIdList.get(i);
            }


            // KLI_ID is selected twice; index 4 holds the id and getColumnIndex below finds a
            // KLI_ID column by name.
            String query = "select KLI_NAZWA, KLI_MIEJSCOWOSC, KLI_ULICA, KLI_NRDOMU, KLI_ID, KLI_IS_DELETED, KLI_ID " +
                    "from KLIENT where KLI_ID IN (" +
                    customersIdStr +
                    ")";
            if (!values[0].equals("")) {
                // Wraps the text in % for a substring match and doubles any double quote so it
                // stays inside the quoted literal; e.g. Ab"c becomes "%Ab""c%".
                query+= " and KLI_NAZWA like \"%"+values[0].replace("\"", "\"\"")+"%\"";
            }
            if (!values[1].equals("")) {
                // The column name goes into the SQL as given; LOCALIZED is Android's locale-aware
                // collation.
                query+= " order by "+values[1]+" collate LOCALIZED";
            }
            Timber.i("Query to get customers: %s", query);

            // A SQLiteException is logged and the rows read so far are still shown.
            try {

                Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);
                Timber.i("Query to get customers returned records: %s", cursor.getCount());

                while (cursor.moveToNext()) {


                    String rows[] = new String[5];
                    String name = cursor.getString(0);
                    // An empty name is replaced with a label built from the customer id.
                    if (name.equals("")) {
                        name = "SFA ID: " + cursor.getString(4);
                    }
                    rows[0] = name;
                    String street = cursor.getString(2);
                    // Null or the text "null" counts as empty, so a missing street and house 5 in
                    // city X give "X,  5".
                    if (street == null || street.equalsIgnoreCase("null")) {
                        street = "";
                    }
                    String houseNo = cursor.getString(3);
                    if (houseNo == null || houseNo.equalsIgnoreCase("null")) {
                        houseNo = "";
                    }
                    rows[1] = cursor.getString(1)+", "+street+" "+houseNo;
                    rows[2] = cursor.getString(4);
                    // The text colour comes from a registry key keyed by KLI_IS_DELETED, the
                    // background from CustomerBackgroundColorPreparer; getView splits the pair at
                    // the comma.
                    rows[3] = SysRegistryUtils.getInstance().getStringRegistryValue("customers_list_item_color_text_status_" + cursor.getString(5), "000000") + "," +
                            CustomerBackgroundColorPreparer.getBackgroundColor(cursor.getString(cursor.getColumnIndex("KLI_ID")));

                    customers.add(rows);
                    // Each reload in multi mode writes false for every loaded id, so a search or
                    // sort drops earlier checks on those rows.
                    if (mode == MODE_CHOOSE_MULTI) {
                        multiSelectionIds.put(rows[2], false);
                    }
                    if (mode == MODE_UNCORFIRMED_ORDERS && orderCount != null) {
                        rows[4] = orderCount.get(cursor.getString(4));
                    }
                }

                cursor.close();

            } catch (SQLiteException e) {
                Bpower2Logs.Companion.e(CustomersListFragment.class.getSimpleName(), e.getMessage());
            }

            return null;
        }


        /**
         * Runs on the UI thread; returns early when the host is gone or finishing.
         */
        protected void onPostExecute(final Void result) {

            if (parentActivity == null || parentActivity.isFinishing()) {
                return;
            }

            // In distance mode the raw rows are kept and filtered, and the filter sets the adapter
            // itself.
            if (secondMode == MODE_FILTER_BY_DISTANCE) {
                customersListNoDistanceFilter = customers;
                filterCustomersByVisitTimeAndDistance(filterMaxDistance, filterMaxDateLong);
            } else {
                customersAdapter.setData(customers);
                customersAdapter.notifyDataSetChanged();
            }

            // The "X" in the title string is replaced with the row count; DPCF keeps its title.
            if (mode == MODE_UNCORFIRMED_ORDERS) {
                parentActivity.getSupportActionBar().setTitle(getContext().getString(R.string.app_name) + " - " + getContext().getString(R.string.customers_list_orders_title_bar).replace("X", customersAdapter.getCount() + ""));
            } else if (mode != MODE_DPCF) {
                parentActivity.getSupportActionBar().setTitle(getContext().getString(R.string.app_name) + " - " + getContext().getString(R.string.customers_list_title_bar).replace("X", customersAdapter.getCount() + ""));
            }
            // The count read here can be the pre-filter count when the distance filter is still
            // waiting for a location.
            CustomersList.getInstance().setNumberOfCustomersOnScreen(customersAdapter.getCount());
            progressDialog.dismiss();
        }


    }

    /**
     * Show dialog that sorts the customers list by one parameter.
     */
    private void showOrderDialog() {
        // The option order must match the index-to-column mapping in sortList.
        CharSequence[] sortParams = {
                getString(R.string.customers_order_name),
                getString(R.string.customers_order_city),
                getString(R.string.customers_order_street)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(R.string.customers_order_title);
        // Picking an option stores its index, closes the dialog and reloads at once; there is no
        // OK step.
        builder.setSingleChoiceItems(sortParams, currentOrderIndex, (DialogInterface dialog, int id) -> {
            currentOrderIndex = id;
            dialog.dismiss();
            sortList();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Call the list task and sort the list by the given parameter.
     * Uses the current order index.
     */
    private void sortList() {
        String orderBy;
        // Any index other than 1 or 2 sorts by name; the search text is not reused.
        switch (currentOrderIndex) {
            case 0:
            default:
                orderBy = "KLI_NAZWA";
                break;

            case 1:
                orderBy = "KLI_MIEJSCOWOSC";
                break;

            case 2:
                orderBy = "KLI_ULICA";
                break;
        }
        (new GetListTask()).execute("", orderBy);
    }

    /**
     * show dialog that asks for confirmation of substitution customer selection.
     */
    private void showSubstituteClientConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        // The dialog cannot be cancelled by back or outside taps; only Yes or No closes it.
        builder.setMessage(parentActivity.getString(R.string.confirm_substitute_client_question))
                .setCancelable(false)
                .setPositiveButton(parentActivity.getString(R.string.button_yes_label), (final DialogInterface dialog, int id) -> {
                    dialog.cancel();
                    // Yes returns the chosen id on the host's own intent, tells the listener once
                    // with the row name at checkedPosition, and finishes.
                    Intent intentResult = parentActivity.getIntent();
                    intentResult.putExtra(SELECTED_CUSTOMER_ID, selectedCustomerId);
                    parentActivity.setResult(Activity.RESULT_OK, intentResult);
                    if (customerSelectedListener != null) {
                        customerSelectedListener.customerSelected(selectedCustomerId, customersAdapter.getItem(checkedPosition)[0]);
                        customerSelectedListener = null;
                    }
                    parentActivity.finish();
                })
                .setNegativeButton(getString(R.string.button_no_label), (final DialogInterface dialog, final int id) -> dialog.cancel());
        builder.create().show();
    }

    /**
     * Show dialog that asks for customer DPCF category value.
     */
    private void showValueDialog(final List<String> customers, String value) {

        final Dialog dialog = new Dialog(parentActivity);
        dialog.setContentView(R.layout.dpcf_customer_value_dialog);
        dialog.setTitle(getString(R.string.dpcf_value_dialog_title));

        // Widens the dialog window to full width.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
        final EditText textField0 = (EditText) dialog.findViewById(R.id.dpcfValueDialogTextView);
        if (value != null) {
            textField0.setText(value);
        }
        Button okDialogButton = (Button) dialog.findViewById(R.id.dpcfValueDialogOkButton);

        okDialogButton.setOnClickListener((final View view) -> {
            String txt = textField0.getText().toString();
            // OK with empty text does nothing and leaves the dialog open; otherwise the value is
            // stored for every given customer. The list is not reloaded afterwards.
            if (! txt.equals("")) {
                CustomersList.getInstance().onDPCFListSet(customers, txt);
                dialog.dismiss();
            }
        });
        // Read-only screens can view the value but cannot save it.
        if (screenNoEditable) {
            okDialogButton.setEnabled(false);
        }

        Button cancelDialogButton = (Button) dialog.findViewById(R.id.dpcfValueDialogCancelButton);
        cancelDialogButton.setOnClickListener((final View view) -> {
            dialog.dismiss();});
        dialog.show();
    }

    private void showOnBackConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        // Yes closes the host screen and No only closes the dialog.
        builder.setMessage(R.string.goBackToWorkScheduleConfirmation)
                .setNegativeButton(getString(R.string.button_no_label), (final DialogInterface dialog, final int id) -> dialog.cancel())
                .setPositiveButton(getString(R.string.button_yes_label), (final DialogInterface dialog, final int id) -> parentActivity.finish())
                .show();
    }

    /**
     * Saves the current order's PRODINFO_ZS data keyed by PIZ_ID_ZLECENIE_SP, using indexes 1 and
     * 0 of the current row and its proinfo id; confirm-all mode is set on the task.
     */
    @Override
    public void newRowSaved(int rowId) {

        Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "newRowSaved " + confirmOrderCounter);
        int proinfoId = Integer.parseInt(ordersTOconfirmData.get(confirmOrderCounter)[2]);

        FormSaveTask formSaveTask = new FormSaveTask(this, 3,
                "PRODINFO_ZS", "PIZ_ID_ZLECENIE_SP", ordersTOconfirmData.get(confirmOrderCounter)[1],
                ordersTOconfirmData.get(confirmOrderCounter)[0], proinfoId);
        formSaveTask.setConfirmAllMode(true);
        formSaveTask.execute();

    }

    /**
     * Starts the save chain at the first order; confirmOrderFailCounter was reset in the
     * confirm_all handler.
     */
    @Override
    public void formReady(Vector<SimpleFormItem> formItems) {
        confirmOrderCounter = 0;
        Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "formReady OrderId " + ordersTOconfirmData.get(confirmOrderCounter)[0] + " uin " + ordersTOconfirmData.get(confirmOrderCounter)[1]);
        proinfoItems = formItems;

        Vector data = new Vector();
        SimpleFormItem item = new SimpleFormItem();
        item.setTableName("ZLECENIE_SP");
        item.setFieldName("ZSP_FLAGA1");
        item.setValue("3");
        data.add(item);
        saveCurrentOrder(data);

    }

    /** Confirms the current order, or counts it as failed (-7) when its basket can't be loaded. */
    private void saveCurrentOrder(Vector data) {
        // The order is saved only when its products could be loaded into ProductsList; otherwise
        // it is counted as failed and the chain moves on through savingResult.
        if (setProductsFromProinfo()) {
            // Updates the ZLECENIE_SP row whose ZSP_ID is the current order id, with the items
            // passed in.
            FormSaveTask formSaveTask = new FormSaveTask(this, 0,  Integer.parseInt(ordersTOconfirmData.get(confirmOrderCounter)[0]), "ZLECENIE_SP", "ZSP_ID");
            formSaveTask.setConfirmAllMode(true);
            formSaveTask.setActivity(parentActivity);
            formSaveTask.execute(data);
        } else {
            savingResult(-7);
        }
    }

    /**
     * Joins the current order's PIZ_TXT rows in cursor order and parses them into a basket with
     * proinfoItems. It returns false as soon as a product key has no index in ProductsList,
     * leaving the basket unset; otherwise it stores the basket with setScreenFormValues.
     */
    private boolean setProductsFromProinfo() {// get proinfo values from database
        StringBuilder dataReady = new StringBuilder();
        // The order id and UIN id are put into the query text as they stand.
        String query = "select PIZ_TXT from PRODINFO_ZS where PIZ_ID_ZLECENIE_SP = " +
                ordersTOconfirmData.get(confirmOrderCounter)[0] +
                " and PIZ_ID_UIN = " +
                ordersTOconfirmData.get(confirmOrderCounter)[1];
        Cursor cursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery(query, null);

        while (cursor.moveToNext()) {
            dataReady.append(cursor.getString(0));
        }
        cursor.close();

        Bpower2Logs.Companion.i(CustomersListFragment.class.getSimpleName(), "dataReady " + dataReady);

        Map newBasket = ProdInfoParser.changeProdInfoDataToReadableForm(dataReady, Integer.parseInt(ordersTOconfirmData.get(confirmOrderCounter)[2]), proinfoItems);
        Iterator it = newBasket.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // Every product in the basket must be known to ProductsList before anything is set.
            String indexInArr = ProductsList.getInstance().getProductIdToIndex().get(String.valueOf(key));
            if (indexInArr == null) {
                return false;
            }
        }
        Bpower2Logs.Companion.i(CustomersList.class.getSimpleName(), "dataReady " + newBasket.size());
        ProductsList.getInstance().setScreenFormValues(newBasket);
        return true;
    }

    /**
     * A grant of GPS permission, checked on the first result only, reloads the list, which runs
     * the distance filter again in distance mode.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String[] permissions, @NotNull int[] grantResults) {

        if (requestCode == SFALocationManager.REQUEST_GPS_PERMISSION_LOCATION_ENABLE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                (new GetListTask()).execute("", "KLI_NAZWA");
            }
        }
    }
}
