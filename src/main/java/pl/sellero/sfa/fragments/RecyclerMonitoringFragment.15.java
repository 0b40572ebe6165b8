package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
import pl.sellero.sfa.data.ProdInfoParser;
import pl.sellero.sfa.data.ProductsList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.presentation.base.BaseSupportFragment;
import pl.sellero.sfa.screens.AuditMonitoringScreen;
import pl.sellero.sfa.system.DialogFactoryListener;
import pl.sellero.sfa.system.NewFormDataTask;
import pl.sellero.sfa.system.SimpleFormBuilderTaskListener;
import pl.sellero.sfa.system.VisitFormDataTask;
import pl.sellero.sfa.system.VisitFormDataTaskListener;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

/**
 * Monitoring form screen that keeps per-product form values in memory, checks them before the form
 * may close, and turns them into rows for saving; it is wired as the listener for its own
 * spinners, check boxes, dialogs and form tasks.
 */
public class RecyclerMonitoringFragment extends BaseSupportFragment implements
        SimpleFormBuilderTaskListener, View.OnClickListener,

        VisitFormDataTaskListener,
        AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
        SimpleFormItem.SimpleFormItemListener, DialogFactoryListener, AuditMonitoringScreen.MonitoringIterface,
        NewFormDataTask.FormDataTaskListener {
    private static final String TAG;

    Activity mActivity = null;
    private int customerId;
    private int formId;
    Vector<String[]> products;
    private Vector<SimpleFormItem> formItems;
    private Spinner filterTwoSpinner;
    private Hashtable<String, String> productDiscounts;
    private Map<String, List<ShelfAvailabilityItem>> shelfAvailabilityMap;

    /**
     * Maps a product id to its rows of values keyed by field number. Row 0 is the one read when a
     * single value per product is needed; more rows appear for batches of the same product.
     */
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;

    /**
     * When above 0, quantities are summed in this field instead of the default quantity field.
     */
    private int specialQuantityFieldNum = 0;
    private boolean hasOldQuantityFieldNum = false;
    private boolean isGlobalStoreDoc = false;

    /**
     * Returns false and shows a toast on the first offending row when a required reason is
     * missing, so the form must stay open. Two independent checks run in order, and the second
     * runs only if the first passed.
     */
    private boolean checkJoinedFieldEditing() {

        boolean canClose = true;
        int reasonFieldNum = 0;
        int usedFieldNum = 0;
        String checkedProduct = null;
        int checkedRow = -1;

        // First check: on shelves flagged as needing a reason, every product needs a reason unless
        // its "used" field holds "1". A reason that still equals the field's default value counts
        // as not given.
        if ((SysRegistryUtils.getInstance()
                .getRegistryValue("szablon_polki_wymagalnosc_powodu_uinum" + formId, 0) == 1)) {

            usedFieldNum = SysRegistryUtils.getInstance().getRegistryValue(
                    "szablon_polki_pole_nr_uinum" + formId, 0);
            reasonFieldNum = SysRegistryUtils.getInstance().getRegistryValue(
                    "szablon_polki_pole_nr_powod_uinum" + formId, 0);
            SimpleFormItem itemReason = null;
            // If several form items share the reason field number, the last one wins.
            for (int i = 0; i < formItems.size(); i++) {
                if (formItems.get(i).getFieldNum() == reasonFieldNum) {
                    itemReason = formItems.get(i);
                }
            }

            Vector<String> selectedList = ProductsList.getInstance()
                    .getCurrentlySetShelves();
            if (selectedList != null) {
                canClose = true;
                for (String selectedId : selectedList) {

                    Bpower2Logs.Companion.i(TAG, "Checking shelf ID:" + selectedId);
                    if (!ProductsList.getInstance()
                            .getShelfById(selectedId).isMandatoryReason())
                        continue;
                    for (String prodId : ProductsList.getInstance()
                            .getShelfById(selectedId).getShelfProductsList()) {
                        checkedProduct = prodId;
                        Hashtable<Integer, String> tempData = null;
                        // A product with no entry in the map throws here; that is caught and
                        // treated the same as a product with no values, which blocks closing.
                        try {

                            tempData = visibleScreenFormValues.get(checkedProduct).get(0);
                        } catch (Exception e) {
                            Bpower2Logs.Companion.i(TAG, "Checked prod has no value");

                        }
                        if (tempData == null) {
                            canClose = false;
                            break;
                        } else {
                            // With no reason field configured, only the presence of values is
                            // checked.
                            if (itemReason == null) {
                                continue;
                            }
                            if (tempData.get(usedFieldNum) == null
                                    || !tempData.get(usedFieldNum).equals("1")) {
                                if (tempData.get(reasonFieldNum) == null
                                        || !tempData.get(reasonFieldNum).equals(itemReason.getDefaultValue())) {
                                    canClose = false;
                                    break;
                                }
                            }
                        }
                    }
                    // The offending product is looked up among the rows shown. If it is not shown,
                    // nothing can be scrolled to, so this shelf is let through and the next shelf
                    // is checked.
                    if (!canClose) {

                        for (int a = 0; a < products.size(); a++) {
                            if (checkedProduct.equals(products.get(a)[0])) {
                                checkedRow = a;
                                break;
                            }
                        }
                        if (checkedRow != -1) {
                            scrollToPostion(checkedRow);
                            Bpower2Logs.Companion.i(TAG, "The winner is prod ID:" + checkedProduct + " at position:" + checkedRow + " shelfId " + selectedId);
                            Toast.makeText(
                                    mActivity,
                                    getString(R.string.monitoring_needed_empty_field_first_part)
                                            + " \"" + products.get(checkedRow)[1]
                                            + "\" "
                                            + getString(R.string.monitoring_needed_empty_field_second_part)
                                            + " \"" + itemReason.getLabel() + "\".",
                                    Toast.LENGTH_LONG).show();

                            // Stops at the first failing shelf so only one toast appears.
                            break;
                        } else {
                            canClose = true;
                            continue;
                        }

                    }
                }
            }
        }
        // rows whose checked fields hold the configured values need a reason to be set
        if (canClose && SysRegistryUtils.getInstance().getRegistryValue(
                "form_row_reason_required_uin" + formId, 0) == 1) {
            // The two lists are paired by position: field number k must hold value k. Example:
            // "5,7" with "0,1" means field 5 empty or 0 and field 7 equal to 1. A parse error
            // leaves the lists with different sizes, and then the whole check is skipped.
            Vector<Integer> fieldsNoCheck = new Vector<>();
            Vector<String> fieldsEqual = new Vector<>();
            try {
                String tempString = SysRegistryUtils.getInstance()
                        .getStringRegistryValue("form_row_reason_fields_no_check_uin" + formId, "");
                if (tempString != null && !tempString.equals("")) {
                    String[] data = tempString.split(",");
                    for (String str : data) {

                        fieldsNoCheck.add(Integer.parseInt(str.trim()));
                    }
                }
                tempString = SysRegistryUtils.getInstance()
                        .getStringRegistryValue("form_row_reason_fields_equal_uin" + formId, "");
                if (tempString != null && !tempString.equals("")) {
                    String[] data = tempString.split(",");
                    for (String str : data) {
                        fieldsEqual.add(str.trim());
                    }
                }
            } catch (Exception e) {

            }
            int reasonMandatoryNum = SysRegistryUtils.getInstance()
                    .getRegistryValue("form_row_reason_fields_no_mandatory_uin"
                            + formId, 0);
            SimpleFormItem itemOfNoMandatory = null;
            for (int i = 0; i < formItems.size(); i++) {
                if (formItems.get(i).getFieldNum() == reasonMandatoryNum) {
                    itemOfNoMandatory = formItems.get(i);
                }
            }
            if (fieldsNoCheck.size() > 0 && fieldsEqual.size() > 0 && fieldsNoCheck.size() == fieldsEqual.size()) {

                String checkedProdId = null;
                checkedRow = -1;

                for (int a = 0; a < products.size(); a++) {
                    checkedProdId = products.get(a)[0];
                    checkedRow = a;
                    Hashtable<Integer, String> tempData = null;
                    try {
                        tempData = visibleScreenFormValues.get(checkedProdId).get(0);
                    } catch (Exception e) {
                        Bpower2Logs.Companion.i(TAG, "Checked prod has no value");
                    }

                    // A row needs a reason only if every listed field matches its value. A missing
                    // field matches an expected "" or "0" and nothing else, so a row with no
                    // values at all needs a reason only when every expected value is empty or 0.
                    boolean needReasonCheckInThisRow = false;
                    if (tempData == null) {
                        needReasonCheckInThisRow = true;
                        for (int k = 0; k < fieldsNoCheck.size(); k++) {
                            if (needReasonCheckInThisRow) {
                                if (fieldsEqual.get(k).equals("") || fieldsEqual.get(k).equals("0")) {
                                    needReasonCheckInThisRow = true;
                                } else {
                                    needReasonCheckInThisRow = false;
                                }
                            }
                        }
                    } else {
                        needReasonCheckInThisRow = true;
                        for (int k = 0; k < fieldsNoCheck.size(); k++) {
                            if (needReasonCheckInThisRow) {
                                if (tempData.get(fieldsNoCheck.get(k)) != null || !(fieldsEqual.get(k).equals("") || fieldsEqual.get(k).equals("0"))) {
                                    if ((tempData.get(fieldsNoCheck.get(k)) != null && tempData.get(fieldsNoCheck.get(k)).equals(fieldsEqual.get(k)))) {
                                        needReasonCheckInThisRow = true;
                                    } else {
                                        needReasonCheckInThisRow = false;
                                    }
                                }
                            }
                        }
                    }
                    // As in the first check, a reason equal to the item's default value counts as
                    // missing.
                    if (needReasonCheckInThisRow && itemOfNoMandatory != null) {
                        if (tempData == null || tempData.get(reasonMandatoryNum) == null) {
                            canClose = false;
                            break;
                        } else {

                            if (tempData.get(reasonMandatoryNum).equals(
                                    itemOfNoMandatory.getDefaultValue())) {
                                canClose = false;
                                break;
                            }
                        }
                    }

                }
                // After the break, checkedRow is the failing row; if the loop ended without a
                // failure, canClose stays true and nothing is shown.
                if (!canClose) {
                    if (checkedRow > -1) {
                        scrollToPostion(checkedRow);
                    }
                    Bpower2Logs.Companion.i(TAG, "The winner is prod ID:null at position:" + checkedRow);
                    Toast.makeText(
                            mActivity,
                            getString(R.string.monitoring_needed_empty_field_first_part)
                                    + " \"" + products.get(checkedRow)[1]
                                    + "\" "
                                    + getString(R.string.monitoring_needed_empty_field_second_part)
                                    + " \"" + itemOfNoMandatory.getLabel() + "\".",
                            Toast.LENGTH_LONG).show();

                }
            }
        }
        return canClose;
    }

    /**
     * filterTwoIndex is compared with the item id in column 0, not with a list position. The
     * spinner selects the position of the matching id, or the first item if no id matches. Column
     * 1 holds the label.
     */
    private void rebuildFilterTwoSpinner(int filterOneIndex, int filterTwoIndex) {

        String filterOneId = ((String[]) ProductsList.getInstance().getFilterOneItems()
                .get(filterOneIndex))[0];
        Vector<String[]> productsGroupItems = ProductsList.getInstance()
                .getFilterTwoData(filterOneId);
        Vector<String> filterTwoValues = new Vector<>();
        int newFilterIndex = 0;
        for (int a = 0; a < productsGroupItems.size(); a++) {
            filterTwoValues.add(productsGroupItems.get(a)[1]);
            if (productsGroupItems.get(a)[0].equals(filterTwoIndex + "")) {
                newFilterIndex = a;
            }
        }

        ArrayAdapter<String> filterTwoArrayAdapter = new ArrayAdapter<>(
                mActivity, android.R.layout.simple_spinner_item,
                filterTwoValues);
        filterTwoArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterTwoSpinner.setAdapter(filterTwoArrayAdapter);
        filterTwoSpinner.setSelection(newFilterIndex);
        filterTwoSpinner.setEnabled(true);
    }

    /**
     * An id with a dash carries a batch after it: "123-45" looks up batch "45". Only the part
     * between the first and second dash is used. An id without a dash means batch "0".
     */
    private Hashtable<Integer, String> getProductData(String productId) {

        if (productId.indexOf("-") > -1) {
            return getProductData(productId,
                    productId.split("-")[1].trim());
        } else {
            return getProductData(productId, "0");
        }

    }

    private Hashtable<Integer, String> getProductData(String productId, String batchId) {

        productId = ProdInfoParser.cleanProductIdToProdinfoForm(productId);

        // For barcode or card-code stock (except global store documents), the batch is matched
        // against field 106 of each row, and a miss returns null rather than falling back to row
        // 0.
        if (isBarcodeOrCardCodeStockType() && !isGlobalStoreDoc) {
            Vector<Hashtable<Integer, String>> tempList = visibleScreenFormValues.get(productId);
            if (tempList != null) {
                for (Hashtable<Integer, String> product : tempList) {
                    if (batchId.equals(product.get(106))) {
                        return product;
                    }
                }
            }
            return null;
        } else {
            // Goes to the branch below when the product has several rows, or when a real batch was
            // given and row 0 carries field 104.
            if (visibleScreenFormValues != null && visibleScreenFormValues.get(productId) != null && (visibleScreenFormValues.get(productId).size() > 1 || (!batchId.equals("") && !batchId.equals("0") && visibleScreenFormValues.get(productId).get(0) != null && visibleScreenFormValues.get(productId).get(0).get(104) != null))) {
                // A real batch (not "" or "0") selects the row whose field 104 equals it; no match
                // returns null.
                if (!batchId.equals("") && !batchId.equals("0") && visibleScreenFormValues.get(productId).get(0) != null && visibleScreenFormValues.get(productId).get(0).get(104) != null) {
                    Hashtable<Integer, String> tempData;

                    for (int a = 0; a < visibleScreenFormValues.get(productId).size(); a++) {
                        if (visibleScreenFormValues.get(productId).get(a).get(104).equals(batchId)) {
                            tempData = visibleScreenFormValues.get(productId).get(a);
                            Bpower2Logs.Companion.i(RecyclerMonitoringFragment.class.getSimpleName(), "found product with batch number id:" + batchId);
                            return tempData;
                        }

                    }

                    return null;
                } else {
                    // With no batch, rows are merged into a clone of row 0, so the stored row 0
                    // keeps its own quantity. For example, rows holding "3" and "5" in the special
                    // quantity field return a copy holding "8".
                    Hashtable<Integer, String> tempData;
                    tempData = (Hashtable<Integer, String>) visibleScreenFormValues.get(productId).get(0).clone();
                    int allProdInPisces = 0;
                    int allProdInPiscesOld = 0;
                    Hashtable<Integer, String> tempData2 = null;
                    for (int a = 0; a < visibleScreenFormValues.get(productId).size(); a++) {
                        tempData2 = visibleScreenFormValues.get(productId).get(a);
                        if (specialQuantityFieldNum > 0) {
                            try {
                                // Non-numeric or missing values are skipped, so they do not abort
                                // the sum.
                                allProdInPisces = allProdInPisces + Integer.parseInt(tempData2.get(specialQuantityFieldNum));
                            } catch (NumberFormatException e) {
                            }
                        } else {
                            if (tempData2.contains(101) && !tempData2.get(101).equals("")) {
                                allProdInPisces = allProdInPisces + Integer.parseInt(tempData2.get(101));
                            }
                        }
                        if (hasOldQuantityFieldNum && tempData2.get(103) != null && !tempData2.get(103).equals("")) {

                            allProdInPiscesOld = allProdInPiscesOld + Integer.parseInt(tempData2.get(103));
                        }
                    }
                    // Totals are written only when above 0, so a zero total keeps row 0's own
                    // value.
                    if (allProdInPisces > 0) {
                        if (specialQuantityFieldNum > 0) {
                            tempData.put(specialQuantityFieldNum, String.valueOf(allProdInPisces));
                        } else {

                            tempData.put(101, String.valueOf(allProdInPisces));
                        }

                    }
                    if (allProdInPiscesOld > 0) {

                        tempData.put(103, String.valueOf(allProdInPiscesOld));
                    }
                    return tempData;
                }

            } else {
                // A single row is returned as stored, not as a copy, so changes to it change the
                // map.
                if (visibleScreenFormValues != null && visibleScreenFormValues.get(productId) != null) {
                    return visibleScreenFormValues.get(productId).get(0);
                } else {
                    return null;
                }
            }
        }

    }

    /**
     * Fills productDiscounts for the given products. A product that already has a discount,
     * whether from an earlier call or an earlier cursor row, keeps it.
     */
    public void getDiscountForProducts(Vector<String[]> products) {
        // get discounts for products
        if (products == null || products.size() == 0) {
            return;
        }
        StringBuilder productsAsString = new StringBuilder("");
        // Holds the distinct ids still without a group discount; ids are removed as group
        // discounts are found.
        List<String> gtt_t3_ids = new ArrayList<>();

        for (String[] product : products) {
            productsAsString.append(product[0] + " ,");
            if (!gtt_t3_ids.contains(product[0])) {
                gtt_t3_ids.add(product[0]);
            }
        }

        // Drops the trailing comma: ids 7 and 9 give "7 ,9 ".
        String productsAsString2 = productsAsString.substring(0, productsAsString.length() - 1);
        String query = null;
        SimpleDateFormat prodinfoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date visitDate = new Date();
        // Ids and customerId are placed unquoted into the SQL. Both date bounds are strict, so a
        // discount starting or ending on the visit date is not matched.
        query = "select RBT_RABAT_MIN, GTT_ID_T3 from RABAT join GT3_T3 on "
                + "GTT_ID_GRUPA_T3 = RBT_ID_ZB_TOW where RBT_ENUM_MIEJSCE"
                + " = 2 and RBT_ENUM_TYP = 1 and RBT_ID_ZB_KLI = " + customerId
                + " and GTT_ID_T3 IN(" + productsAsString2 + ") and RBT_AKTYW = 1 "
                + " and RBT_DATA_OD < '" + prodinfoDateFormat.format(visitDate)
                + "' and RBT_DATA_DO > '" + prodinfoDateFormat.format(visitDate)
                + "' order by RBT_SORT";

        SQLiteDatabase dbRabat = SFARuntime.getInstance().getSfaDb()
                .getReadableDatabase();
        Cursor tempCursor = dbRabat.rawQuery(query, null);
        while (tempCursor.moveToNext()) {
            String tempDiscount = null;
            // Rows come ordered by RBT_SORT, so the first row per product wins.
            if (productDiscounts.get(tempCursor.getString(1)) == null) {
                tempDiscount = tempCursor.getString(0);
                productDiscounts.put(tempCursor.getString(1), tempDiscount);
                gtt_t3_ids.remove(tempCursor.getString(1));
            }


        }
        tempCursor.close();
        tempCursor = null;
        // products without a group discount fall back to the customer discount
        // not limited to products (RBT_ENUM_TOW = 0)
        String queryDiscount = "select RBT_RABAT_MIN from RABAT where RBT_ENUM_MIEJSCE"
                + " = 2 and RBT_ENUM_TYP = 1 and RBT_AKTYW = 1 and RBT_ID_ZB_KLI = "
                + customerId
                + " and RBT_ENUM_TOW = 0 "
                + " and RBT_DATA_OD < '"
                + prodinfoDateFormat.format(visitDate)
                + "' and RBT_DATA_DO > '"
                + prodinfoDateFormat.format(visitDate)
                + "' order by RBT_SORT";

        tempCursor = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery(queryDiscount, null);
        String temp = null;
        // Only the first customer-wide discount by RBT_SORT is used, and it is applied to every
        // product left without a discount.
        if (tempCursor.moveToNext()) {
            temp = tempCursor.getString(0);
        }
        tempCursor.close();
        if (temp != null) {
            for (String product : gtt_t3_ids) {
                if (productDiscounts.get(product) == null) {

                    productDiscounts.put(product, temp);
                }
            }
        }
    }

    /**
     * Same lookup as above for one product, without caching: the first group discount by RBT_SORT,
     * else the first customer-wide one, else null.
     */
    public String getDiscountForProduct(String productID) {
        String discount = null;


        SimpleDateFormat prodinfoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date visitDate = new Date();
        String query = "select RBT_RABAT_MIN, RBT_SORT from RABAT join GT3_T3 on "
                + "GTT_ID_GRUPA_T3 = RBT_ID_ZB_TOW where RBT_ENUM_MIEJSCE"
                + " = 2 and RBT_ENUM_TYP = 1 and RBT_ID_ZB_KLI = " + customerId
                + " and GTT_ID_T3 = " + productID + " and RBT_AKTYW = 1 "
                + " and RBT_DATA_OD < '" + prodinfoDateFormat.format(visitDate)
                + "' and RBT_DATA_DO > '" + prodinfoDateFormat.format(visitDate)
                + "' order by RBT_SORT";

        SQLiteDatabase dbRabat = SFARuntime.getInstance().getSfaDb()
                .getReadableDatabase();
        Cursor tempCursor = dbRabat.rawQuery(query, null);

        while (tempCursor.moveToNext()) {

            discount = tempCursor.getString(0);
            break;


        }
        tempCursor.close();

        if (discount == null) {
            // fall back to the customer discount not limited to products
            // (RBT_ENUM_TOW = 0)
            String queryDiscount = "select RBT_RABAT_MIN, RBT_SORT from RABAT where RBT_ENUM_MIEJSCE"
                    + " = 2 and RBT_ENUM_TYP = 1 and RBT_AKTYW = 1 and RBT_ID_ZB_KLI = "
                    + customerId
                    + " and RBT_ENUM_TOW = 0 "
                    + " and RBT_DATA_OD < '"
                    + prodinfoDateFormat.format(visitDate)
                    + "' and RBT_DATA_DO > '"
                    + prodinfoDateFormat.format(visitDate)
                    + "' order by RBT_SORT";

            tempCursor = SFARuntime.getInstance().getSfaDb()
                    .getReadableDatabase().rawQuery(queryDiscount, null);

            while (tempCursor.moveToNext()) {
                discount = tempCursor.getString(0);
                break;


            }
            tempCursor.close();


        }
        return discount;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In portrait the window pans over the keyboard. In landscape it resizes, and the keyboard
        // is asked to stay visible and is toggled.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mActivity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mActivity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            InputMethodManager imm = (InputMethodManager) mActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }

    }

    @Override
    public void dialogButtonPressed(int dialogId, int buttonId) {

        // -1 is DialogInterface.BUTTON_POSITIVE, so only the positive button acts; any other
        // button, or an unknown dialog id, does nothing.
        if (dialogId == 1001 && buttonId == -1) {
            new CheckMandatoryForInverseTask(mActivity).execute();
        }
        if (dialogId == 999 && buttonId == -1) {
            copyAllFormValues();
        }
    }

    /**
     * Builds one ContentValues per product row and form item. Returns null only if an input is
     * null. UMP_POZYCJA and UMP_ID_TOW3 both get the product id, so several rows of one product
     * give records with the same keys.
     */
    private List<ContentValues> prepareUiData(Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues, Vector<SimpleFormItem> sourceFormItems, int productsQtyOrWorth, int productsQty, boolean prepareForProdInfo) {
        String productKey;
        Vector<Hashtable<Integer, String>> productDataVector;
        Hashtable<Integer, String> productData;
        List<ContentValues> xmlData = new ArrayList<>();
        if (sourceFormItems == null || visibleScreenFormValues == null) {
            Bpower2Logs.Companion.i(TAG, "sourceFormItems is null");
            return null;
        }
        for (Iterator<String> iter = visibleScreenFormValues.keySet().iterator(); iter.hasNext(); ) {
            productKey = iter.next();
            //  keys is productId
            productDataVector = visibleScreenFormValues.get(productKey);
            for (int i = 0; i < productDataVector.size(); i++) {
                productData = productDataVector.get(i);
                for (int j = 0; j < sourceFormItems.size(); j++) {
                    // Only items numbered above 97 are saved.
                    if (sourceFormItems.get(j).getFieldNum() > 97) {

                        SimpleFormItem tempItem = sourceFormItems.get(j);
                        String tempValue = productData.get(tempItem.getFieldNum());
                        if (tempItem.getFieldNum() == 98) {
                            // field 98 is always saved as 0
                            tempValue = "0";
                        }
                        String productionCode = productData.get(100204);
                        // Type 29 values are reformatted from the production code only when saving
                        // for product info and the row has a production code.
                        if (prepareForProdInfo && tempItem.getType() == 29 && productionCode != null) {
                            tempValue = ProdInfoParser.prepareDataForSaving(productsQtyOrWorth, productsQty, tempValue, productionCode, tempItem.getDefaultValue(), tempItem.getType());
                        }
                        ContentValues data = new ContentValues();
                        data.put("UMP_FIELD_NUM", String.valueOf(tempItem.getFieldNum()));
                        data.put("UMP_POZYCJA", productKey);
                        data.put("UMP_ID_TOW3", productKey);
                        // The target column depends on the item type, so each record fills one
                        // typed value column.
                        String typeName = VisitFormDataTask.getUiFormWynikTypeName(tempItem.getType());

                        // Empty text is stored as null rather than "".
                        if (tempValue != null && tempValue.length() == 0) {
                            tempValue = null;
                        }
                        data.put(typeName, tempValue);
                        xmlData.add(data);
                    }
                }
            }
        }
        return xmlData;
    }

    /**
     * One record per shelf-availability entry for each type 34 item and each product in
     * visibleScreenFormValues. Products without shelf entries give no records, and several type 34
     * items repeat the same entries under their own field numbers.
     */
    public List<ContentValues> prepareShelvesUiData() {
        String productKey;
        List<ContentValues> xmlData = new ArrayList<ContentValues>();

        for (Iterator<String> iter = visibleScreenFormValues.keySet().iterator(); iter.hasNext(); ) {
            productKey = iter.next();
            // keys is productId
            for (int i = 0; i < formItems.size(); i++) {
                SimpleFormItem tempItem = formItems.get(i);
                if (tempItem.getType() == 34) {
                    if (shelfAvailabilityMap.get(productKey) != null) {
                        for (ShelfAvailabilityItem item : shelfAvailabilityMap.get(productKey)) {
                            ContentValues data = new ContentValues();
                            data.put("UMS_INT", item.available);
                            data.put("UMS_ID_SZPO", item.shelfId);
                            data.put("UMS_ID_TOW3", productKey);
                            data.put("UMS_FIELD_NUM", tempItem.getFieldNum());
                            data.put("UMS_POZYCJA", productKey);
                            xmlData.add(data);

                        }
                    }

                }
            }

        }
        return xmlData;
    }

}
