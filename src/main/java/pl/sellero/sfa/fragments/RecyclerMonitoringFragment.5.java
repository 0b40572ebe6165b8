package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.QRCodeScanner;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.customercard.CustomerCardScreen;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.presentation.storedocsummary.StoreDocSummaryActivity;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.screens.MonitoringHeaderScreen;
import pl.sellero.sfa.screens.ReportScreen;
import pl.sellero.sfa.screens.SignaturePreviewScreen;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.system.DialogFactory;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;
import pl.sellero.sfa.utils.vispera.ExecuteDependenciesAction;
import pl.sellero.sfa.utils.vispera.SharkBlueResponseHandler;
import pl.sellero.sfa.utils.vispera.VisperaLauncher;

import timber.log.Timber;

/**
 * Monitoring grid fragment. It hosts the product form and starts Shark Blue runs, in the
 * foreground or in the background, for the current visit.
 */
public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener,
        View.OnClickListener, VisitFormDataTaskListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener,
        DialogFactoryListener, AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {

    private static final String TAG;
    /**
     * Static, so one value is shared by every instance of this fragment. calculateDataHasChanged()
     * sets it before a Shark Blue launch, and removing products sets it to true.
     */
    public static boolean dataHasChanged;
    private static boolean showReport = false;
    private String storeDocId;
    private List<String[]> availableUoms;

    /**
     * Flag determines if summary was displeyed from click on menu
     */
    private boolean showSummaryClick = false;

    /**
     * Key is the product code (products[i][0]). An entry with first == false and second == true is
     * still pending: refreshFormView() sets its availability field to "1" and then stores (true,
     * true), so each report is applied only once.
     */
    private final Map<String, Pair<Boolean, Boolean>> productAvailabilityMap =  new HashMap<>();

    // data structures bonding all products list with the form itself
    private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;    // key: itemCode; descriptions of products and their ui ids
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    // keys: product code, values: list of Hashtable<Integer, String> (fields ids and new values)

    Vector<String[]> products;
    private Hashtable<String, Boolean> selectedProducts;

    private String signaturePath = null;
    Set<String> vouchersInUse = new HashSet<>();
    Activity mActivity = null;
    private MainRecyclerAdapter mainRecyclerAdapter;
    private FixedColumnAdapter fixedColumnAdapter;
    public View fragmentView = null;

    private int visitId;
    private int customerId;
    private int formId;
    private int prevVisitId;

    /**
     * 1 runs Shark Blue in the foreground. Any other value uses the background service and its
     * shared state.
     */
    private int visperaMode = 1;

    private boolean isDataFromBlueShark = false;
    private ActivityResultLauncher<Intent> activityResultLauncher;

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
                                VisperaLauncher.launchSharkBlue(getLifecycleActivity(), responseHandler, () -> {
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

                    VisperaLauncher.launchSharkBlue(getLifecycleActivity(), responseHandler, () -> {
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
                                VisperaLauncher.blueSharkFetch(getLifecycleActivity(), responseHandler);
                                break;
                            case R.id.launch_vispera_app:
                            case R.id.launch_vispera_app_offline:
                                VisperaLauncher.launchSharkBlue(getLifecycleActivity(), responseHandler);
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
                    VisperaLauncher.blueSharkFetch(getLifecycleActivity(), responseHandler);
                    break;
                case R.id.launch_vispera_app:
                case R.id.launch_vispera_app_offline:
                    VisperaLauncher.launchSharkBlue(getLifecycleActivity(), responseHandler);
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
        Intent intent = new Intent(getLifecycleActivity(), ReportScreen.class);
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
        getLifecycleActivity().startActivityForResult(intent, 222);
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
        if (getLifecycleActivity() instanceof MonitoringHeaderScreen) {
            MonitoringHeaderScreen headerScreen = (MonitoringHeaderScreen) getLifecycleActivity();
            headerScreen.triggerOptionInSecondGrid(item);
        }

        return handleSelectedMenuItem(item);
    }

    private boolean isNotNullFormItemListValue(List<SimpleFormItem> list) {
        return list.size() >= 2 && list.get(1) != null;
    }

    private void startScanAppForField() {
        // The scan result comes back under request code 456.
        QRCodeScanner.openInFragment(this, getContext(), 456);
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
            visibleScreenFormValues.get(product[0]).get(0).put(215, uom);
            if (monitoringFormItems.get(product[0]) != null) {
                // find the uom item
                for (SimpleFormItem item : monitoringFormItems.get(product[0]))
                    if (item.getFieldNum() == 215) {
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

}
