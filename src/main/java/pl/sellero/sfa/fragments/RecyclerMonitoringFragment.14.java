package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
import pl.sellero.sfa.data.ProductsShelf;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.FormLauncher;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.screens.OrderScreen;
import pl.sellero.sfa.services.SharkBlueRunningServiceSharedData;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;
import pl.sellero.sfa.utils.vispera.BlueSharkOfflineVisitData;

import timber.log.Timber;

public class RecyclerMonitoringFragment extends BaseSupportFragment
        implements
        SimpleFormBuilderTaskListener,
        View.OnClickListener,
        VisitFormDataTaskListener,
        AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        SimpleFormItem.SimpleFormItemListener,
        DialogFactoryListener,
        AuditMonitoringScreen.MonitoringIterface,
        NewFormDataTask.FormDataTaskListener {

    private static final String TAG;

    Activity mActivity = null;
    public View fragmentView = null;

    private MainRecyclerAdapter mainRecyclerAdapter;
    private FixedColumnAdapter fixedColumnAdapter;
    private Vector<String[]> brandsSpinnerValues;
    private Vector<SimpleFormItem> formItems;

    Vector<String[]> products;

    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    private int screenMode;
    private int visitId;
    private int customerId;

    private int formId;

    private Spinner filterOneSpinner;
    private Spinner filterTwoSpinner;
    private Spinner brandsSpinner;

    private boolean ignoreOnItemSelected;

    private boolean useListings;

    private int collectiveListingFieldNum;

    private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;
    private Map<String, List<ShelfAvailabilityItem>> shelfAvailabilityMap;

    /**
     * product id -> field number -> observing items
     */
    private SparseArray<Map<Integer, List<SimpleFormItem>>> formItemObservers;


    /**
     * field number -> observing items
     */
    private SparseArray<List<SimpleFormItem>> columnObservers;

    private int shelfSelectedPos = -1;

    private String supplierId = null;
    private Map<String, String> ecodData;
    List<ProductsShelf> orderShelves;
    private int tableColumnWidth;

    private boolean isUomChangeAvailable = false;
    private ProgressDialog progressDialog;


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
                if (item.getFieldNum() == 215) {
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
                    if (entry.getKey() != 215 && entry.getKey() != 3) {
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
}
