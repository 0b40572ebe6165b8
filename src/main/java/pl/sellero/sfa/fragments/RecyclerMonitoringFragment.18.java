package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.data.BarcodeProduct;
import pl.sellero.sfa.data.PriceTextView;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.ReportDataSingleton;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.data.VisitFormPriceData;
import pl.sellero.sfa.functions.SfiDependency;
import pl.sellero.sfa.interfaces.FormDataAccess;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.presentation.newform.FormUtils;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.system.VoucherAfterParseAction;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener, View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        SimpleFormItem.SimpleFormItemListener, DialogFactoryListener, AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {

    private final static String TAG = RecyclerMonitoringFragment.class.getSimpleName();

    /**
     * Static, so the flag is shared by every instance of this fragment and outlives any single
     * one.
     */
    public static boolean dataHasChanged = false;
    private boolean firstStart = true;
    private boolean notEditable = false;
    private boolean showInactiveProdMessage = true;
    boolean hasTargetField = false;
    private int customerId;
    private int formId;
    private int visitId;
    private String focusedProductId;
    private int focusedFieldId;

    private int stockType = -1;
    int docType = 0;
    // key is productId, value is values Map
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    private Map<String, String> vouchersStatus;
    private Map<String, String> vouchersOrigin;
    private Vector<SimpleFormItem> formItems;
    private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;
    private MenuItem loadSummaryVisperaMenuItem;
    private MainRecyclerAdapter mainRecyclerAdapter;

    private SparseArray<List<SimpleFormItem>> columnObservers;
    private SparseArray<Map<Integer, List<SimpleFormItem>>> formItemObservers;

    private String rowIdToDisabled;
    Vector<String[]> products;
    private SparseArray<Map<Integer, List<SfiDependency>>> singleRowDependency; // key poziom1 - row, key poziom2 - field

    private final List<VisitFormPriceData> visitFormPriceDataList = new ArrayList<>();
    private final List<PriceTextView> priceTextViewList = new ArrayList<>();
    Activity mActivity = null;
    public View fragmentView = null;
    int lastVisitCellWidth = 0;
    private MonitoringDataAccess monitoringDataAccess = new MonitoringDataAccess();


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
     * The cell width follows lastVisitCellWidth. Gravity 16 is Gravity.CENTER_VERTICAL. The 4dp
     * padding scales with density, e.g. 8px at density 2.0.
     */
    private TextView getPriceTextView(String text) {
        TextView tw = new TextView(mActivity);
        tw.setText(text);
        tw.setLayoutParams(new LinearLayout.LayoutParams(lastVisitCellWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        tw.setBackgroundResource(R.drawable.table_cell_bg);
        tw.setGravity(16);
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

    // akcje po sparsowaniu pełnego kodu jednossocznikowego.
    abstract class VoucherAfterParseStandardAction implements VoucherAfterParseAction {
        boolean scanMode;

        public VoucherAfterParseStandardAction(boolean scanMode) {
            this.scanMode = scanMode;
        }

        // wywołanie podstawowe - czyli dodanie produktu do listy.
        @Override
        public void addProduct(BarcodeProduct product) {
            new LoadVoucherDataTask(this).execute(product);
        }

        @Override
        public void onVoucherQueryError(String msg) {
            // scanMode is passed on so the error message matches how the code was entered.
            showScaningErrorMsg(7, msg, null, scanMode);
        }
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
}
