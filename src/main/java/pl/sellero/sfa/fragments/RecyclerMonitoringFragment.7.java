package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.common.perfmonitoring.trace.PerformanceTrace;
import pl.sellero.sfa.data.BarcodeProduct;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.FormLauncher;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.ReportsGeneratorTask;
import pl.sellero.sfa.system.SimpleFormBuilderTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.system.VoucherAfterParseAction;
import pl.sellero.sfa.system.VouchersSqlListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.visit.VisitContainerTable;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;
import pl.sellero.sfa.utils.vispera.ExecuteDependenciesAction;

import timber.log.Timber;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener, View.OnClickListener, VisitFormDataTaskListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener,
        AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {
	
	private final static String TAG;

	private int visitId;
	private int customerId;
	private int formId;
	private int dataFormId;
	private int screenMode;	

    /**
     * Static, so it is shared by every instance of the fragment and outlives any one of them.
     */
    public static boolean dataHasChanged = false;
    private boolean showLastVisitData = false;
    private boolean showPriceCNN = false;
    private boolean showPriceWPP = false;
    private boolean showPricePW = false;
    private boolean notEditable = false;
    private boolean disableDepActions = false;
    boolean hasTargetField = false;

	private PerformanceTrace trace;

	private FixedColumnAdapter fixedColumnAdapter;
    private MainRecyclerAdapter mainRecyclerAdapter;

    /**
     * Keyed by product id, taken from slot 0 of each products row.
     */
    private final Map<String, Pair<Boolean, Boolean>> productAvailabilityMap = new HashMap<>();
    Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> uiData = null;
    int docType = 0;
    Set<String> vouchersInUse = new HashSet<>();
    Map<String, Integer> voucherProdCount = new HashMap<>();

	private int tableColumnWidth;
	private LinearLayout.LayoutParams fieldParams;
    private Vector<SimpleFormItem> dataFormItems;
    private Vector<SimpleFormItem> formItems;
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;


    Vector<String[]> products;

    Activity mActivity = null;

    private boolean isDataFromBlueShark = false;
    private boolean  isNotProcessBlueSharkData = true;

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
                        new VouchersSqlListener(getLifecycleActivity(), barcodeProduct, validateAmount, afterParseAction), 3,
                        params, getLifecycleActivity());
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
            item.put(215, computedProductData[3]);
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
        // other than 301, or a read-only screen.
        return !FormLauncher.getInstance().isLaunchForm() || !SharkBlueRunningServiceSharedData.getInstance().isEmpty() || formId != 301 || notEditable;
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
}
