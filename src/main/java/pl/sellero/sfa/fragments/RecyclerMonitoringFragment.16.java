package pl.sellero.sfa.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.adapters.row.ShelfAvailabilityItem;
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

public class RecyclerMonitoringFragment extends BaseSupportFragment implements SimpleFormBuilderTaskListener,
        View.OnClickListener, VisitFormDataTaskListener, AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener, SimpleFormItem.SimpleFormItemListener, DialogFactoryListener,
        AuditMonitoringScreen.MonitoringIterface, NewFormDataTask.FormDataTaskListener {
    private static final String TAG;

    /**
     * Static, so the flag is shared by every instance of this fragment.
     */
    public static boolean dataHasChanged;
    /**
     * product id -> batch id -> field number -> value.
     */
    Hashtable<Integer, Hashtable<String, Hashtable<Integer, String>>> uiData = null;
    Activity mActivity = null;

    private int merchantId;
    private int customerId;
    private int orderId;
    private int visitId;
    private int formId;

    private Date startDate;
    private String storeDocId;

    private int dataFormId;
    private Vector<SimpleFormItem> dataFormItems;
    private Map<String, Vector<Hashtable<Integer, String>>> visibleScreenFormValues;
    private Vector<SimpleFormItem> formItems;
    private Hashtable<String, Vector<SimpleFormItem>> monitoringFormItems;

    private Map<String, List<ShelfAvailabilityItem>> shelfAvailabilityMap;

    private Dialog searchDialog;
    Vector<String[]> products;
    private boolean showVoucherDialog = false;

    /**
     * Flattens uiData into one list per product id, one entry per batch; returns null when uiData
     * is null. The field tables are modified in place and put into the result as the same objects,
     * so later edits to the result also change uiData.
     */
    private Map<String, Vector<Hashtable<Integer, String>>> readUiData(Vector<SimpleFormItem> fields) {
        Map<String, Vector<Hashtable<Integer, String>>> data = null;

        if (uiData != null) {
            data = new LinkedHashMap<>();
            for (Map.Entry<Integer, Hashtable<String, Hashtable<Integer, String>>> entry : uiData.entrySet()) {
                Integer productId = entry.getKey();
                for (Map.Entry<String, Hashtable<Integer, String>> batchFieldsEntry : entry.getValue().entrySet()) {
                    Hashtable<Integer, String> fieldsEntry = batchFieldsEntry.getValue();
                    String batchId = batchFieldsEntry.getKey();
                    for (int j = 0; j < fields.size(); j++) {
                        // Field 3 and fields above 97 always get a key, with "" when the row had
                        // none, so later lookups of these fields never see null.
                        if (fields.get(j).getFieldNum() == 3 || fields.get(j).getFieldNum() > 97) {
                            SimpleFormItem formItem = fields.get(j);
                            if (fieldsEntry.get(formItem.getFieldNum()) == null) {
                                fieldsEntry.put(formItem.getFieldNum(), "");
                            }
                        }
                    }
                    String barCode = fieldsEntry.get(104);
                    // For non-barcode stock types an empty field 104 takes the batch id. Batch "0"
                    // is the key readOrderUiData uses for a missing batch, so it is never copied.
                    if (isNotBarcodeOrCardCodeStockType() && (barCode == null || barCode.length() == 0) && batchId != null && !batchId.equals("0")) {
                        fieldsEntry.put(104, batchId);
                    }
                    // Batches of one product are appended in Hashtable iteration order, which has
                    // no defined sequence.
                    Vector<Hashtable<Integer, String>> field_table = data.get(String.valueOf(productId));
                    if (field_table == null) {
                        field_table = new Vector<>();
                    }
                    field_table.add(fieldsEntry);
                    data.put(String.valueOf(productId), field_table);
                }
            }
        }
        return data;
    }

    /**
     * Loads order lines into uiData as product id -> batch id -> field number -> value. Returns
     * true only when rows exist; uiData is replaced only then, and an exception clears uiData and
     * returns false.
     */
    private boolean readOrderUiData() {
        boolean result = false;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

            cursor = db.rawQuery("select * from ZLECENIE_SP_POZ zsp where ZSZ_ID_ZSP = ?", new String[]{String.valueOf(orderId)});
            if (cursor.getCount() > 0) {
                Bpower2Logs.Companion.i(TAG, "readOrderUiData data found");

                uiData = new Hashtable<>();
                while (cursor.moveToNext()) {
                    Integer productId = cursor.getInt(cursor.getColumnIndex("ZSZ_ID_TOW3"));

                    Hashtable<String, Hashtable<Integer, String>> ui_batch_table = uiData.get(productId);
                    if (ui_batch_table == null) {
                        ui_batch_table = new Hashtable<>();
                        uiData.put(productId, ui_batch_table);
                    }

                    String batch_id = cursor.getString(cursor.getColumnIndex("ZSZ_ID_PARTIA"));
                    // A SQL NULL or the text "null" both become batch "0", so rows without a batch
                    // share one table per product.
                    if (batch_id == null || batch_id.compareToIgnoreCase("null") == 0) {
                        batch_id = "0";
                    }

                    Hashtable<Integer, String> ui_table = ui_batch_table.get(batch_id);
                    if (ui_table == null) {
                        ui_table = new Hashtable<>();
                        ui_batch_table.put(batch_id, ui_table);
                    }

                    // The first typed column that is neither NULL nor the text "null" wins, in the
                    // order INT, DEC, DATE, TXT, SLO. If none qualifies the value is "". A later
                    // row with the same product, batch and field overwrites an earlier one.
                    String value = "";
                    if (!cursor.isNull(cursor.getColumnIndex("ZSZ_INT")) && !cursor.getString(cursor.getColumnIndex("ZSZ_INT")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("ZSZ_INT"));
                    else if (!cursor.isNull(cursor.getColumnIndex("ZSZ_DEC")) && !cursor.getString(cursor.getColumnIndex("ZSZ_DEC")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("ZSZ_DEC"));
                    else if (!cursor.isNull(cursor.getColumnIndex("ZSZ_DATE")) && !cursor.getString(cursor.getColumnIndex("ZSZ_DATE")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("ZSZ_DATE"));
                    else if (!cursor.isNull(cursor.getColumnIndex("ZSZ_TXT")) && !cursor.getString(cursor.getColumnIndex("ZSZ_TXT")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("ZSZ_TXT"));
                    else if (!cursor.isNull(cursor.getColumnIndex("ZSZ_SLO")) && !cursor.getString(cursor.getColumnIndex("ZSZ_SLO")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("ZSZ_SLO"));

                    ui_table.put(cursor.getInt(cursor.getColumnIndex("ZSZ_FIELD_NUM")), value);
                }

                result = true;
            }

            cursor.close();

        } catch (Exception ex) {
            Bpower2Logs.Companion.e(TAG, "readOrderUiData ex " + ex.getMessage());
            uiData = null;

            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

        return result;
    }

    /**
     * Same shape as readOrderUiData, read from store document lines. A missing or literal "null"
     * batch is not turned into "0" here.
     */
    private boolean readStoreDocUiData() {
        boolean result = false;
        Cursor cursor = null;
        Bpower2Logs.Companion.i(TAG, "readStoreDocUiData storeDocId: " + storeDocId);
        try {
            SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();

            cursor = db.rawQuery("select * from DOKUMENT_MAG_POZ zsp where DMP_ID_DOK_MAG = ?", new String[]{String.valueOf(storeDocId)});
            if (cursor.getCount() > 0) {
                Bpower2Logs.Companion.i(TAG, "readStoreDocUiData data found");

                uiData = new Hashtable<>();
                Map<String, String> barcodeBatchIdMap = new HashMap<>();
                while (cursor.moveToNext()) {
                    Integer productId = cursor.getInt(cursor.getColumnIndex("DMP_ID_TOW3"));
                    Bpower2Logs.Companion.i(TAG, "readStoreDocUiData productId " + productId);

                    Hashtable<String, Hashtable<Integer, String>> ui_batch_table = uiData.get(productId);
                    if (ui_batch_table == null) {
                        ui_batch_table = new Hashtable<>();
                        uiData.put(productId, ui_batch_table);
                    }

                    String batch_id = cursor.getString(cursor.getColumnIndex("DMP_ID_PARTIA"));
                    if (isBarcodeOrCardCodeStockType()) {
                        // the batch key of a position is the text stored in its field 106
                        String pozycja = cursor.getString(cursor.getColumnIndex("DMP_POZYCJA"));
                        // Caches the field-106 lookup per product and position. For example,
                        // product 12 at position 3 uses the key "12-3", so the extra query runs
                        // once per position and not once per field row.
                        String mapKey = productId + "-" + pozycja;
                        batch_id = barcodeBatchIdMap.get(mapKey);
                        if (batch_id == null) {
                            Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                                    .rawQuery("select DMP_TXT from DOKUMENT_MAG_POZ where DMP_ID_DOK_MAG = ? and DMP_FIELD_NUM = ? and DMP_POZYCJA = ? and DMP_ID_TOW3 = ?",
                                            new String[]{String.valueOf(storeDocId), String.valueOf(106), pozycja, String.valueOf(productId)});
                            if (c.moveToFirst()) {
                                batch_id = c.getString(0);
                                barcodeBatchIdMap.put(mapKey, batch_id);

                            }
                            c.close();
                        }

                    }
                    Hashtable<Integer, String> ui_table = ui_batch_table.get(batch_id);
                    if (ui_table == null) {
                        ui_table = new Hashtable<>();
                        ui_batch_table.put(batch_id, ui_table);
                    }

                    String value = "";
                    // DEC is read as a double, so a stored 5 becomes "5.0", unlike
                    // readOrderUiData, which keeps the raw string.
                    if (!cursor.isNull(cursor.getColumnIndex("DMP_INT")) && !cursor.getString(cursor.getColumnIndex("DMP_INT")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("DMP_INT"));
                    else if (!cursor.isNull(cursor.getColumnIndex("DMP_DEC")) && !cursor.getString(cursor.getColumnIndex("DMP_DEC")).equalsIgnoreCase("null"))
                        value = cursor.getDouble(cursor.getColumnIndex("DMP_DEC")) + "";
                    else if (!cursor.isNull(cursor.getColumnIndex("DMP_DATE")) && !cursor.getString(cursor.getColumnIndex("DMP_DATE")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("DMP_DATE"));
                    else if (!cursor.isNull(cursor.getColumnIndex("DMP_TXT")) && !cursor.getString(cursor.getColumnIndex("DMP_TXT")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("DMP_TXT"));
                    else if (!cursor.isNull(cursor.getColumnIndex("DMP_SLO")) && !cursor.getString(cursor.getColumnIndex("DMP_SLO")).equalsIgnoreCase("null"))
                        value = cursor.getString(cursor.getColumnIndex("DMP_SLO"));

                    Integer fieldNum = cursor.getInt(cursor.getColumnIndex("DMP_FIELD_NUM"));
                    ui_table.put(fieldNum, value);
                    Bpower2Logs.Companion.i(
                            TAG,
                            "readStoreDocUiData productId " + productId + " batchId " + batch_id + " fieldNum " + fieldNum + " value " + value);
                }

                result = true;
            }

            cursor.close();

        } catch (Exception ex) {
            Bpower2Logs.Companion.e(TAG, "readStoreDocUiData ex " + ex.getMessage());
            uiData = null;

            if (cursor != null && !cursor.isClosed())
                cursor.close();

        }

        return result;
    }

    /**
     * The per-form registry key takes precedence. The global key is read only when the per-form
     * value is absent (-1), and it defaults to 0, which copies nothing.
     */
    private void copyAllFormValues() {
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        String todaysDate = dtf.format(new Date());
        Cursor c;
        int lastVisitId = 0;
        int copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode_uin" + formId, -1);
        if (copyMode == -1) {
            copyMode = SysRegistryUtils.getInstance().getRegistryValue("form_last_visit_copy_mode", 0);
        }
        //copyMode = 0 - nie kopiuj
        //copyMode = 1 - kopiuj ostatnia
        //copyMode = 2 - kopiuj ostatnia z formularzem
        if (copyMode == 1) {
            // Visit dates are compared as zero-padded yyyy-MM-dd strings, so text order matches
            // date order and visits from today are excluded.
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery("select wiz_id from WIZYTA WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? order by WIZ_DZIEN desc limit 1", new String[]{customerId + "", repId, todaysDate});
            if (c.moveToFirst()) {
                lastVisitId = c.getInt(0);
            }
            c.close();
            // Mode 1 looks only at the single latest earlier visit. If that visit has no result
            // for this form, nothing is copied, even when an older visit has one.
            if (lastVisitId != 0) {
                c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                        .rawQuery("select UMW_ID from UI_MERCH_WYNIK WHERE UMW_ID_WIZYTA = ? and UMW_ID_UIN = ? ", new String[]{lastVisitId + "", formId + ""});
                if (c.getCount() == 0)
                    lastVisitId = 0;
                c.close();
            }
        } else if (copyMode == 2) {
            // Mode 2 picks the latest earlier visit that does have a result for this form.
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                    .rawQuery("select WIZ_ID from UI_MERCH_WYNIK JOIN WIZYTA on UMW_ID_WIZYTA = WIZ_ID WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? and UMW_ID_UIN = ? order by WIZ_DZIEN desc limit 1",
                            new String[]{customerId + "", repId, todaysDate, formId + ""});
            if (c.moveToFirst()) {
                lastVisitId = c.getInt(0);
            }
            c.close();
        }

        // Any other mode, or no matching visit, leaves lastVisitId at 0 and only shows the toast.
        // dataHasChanged is set before the task starts.
        if (lastVisitId != 0) {
            showProgress();
            dataHasChanged = true;
            (new VisitFormDataTask(getContext(), 3, this, lastVisitId, formId, customerId, startDate, merchantId)).execute(0);
        } else
            Toast.makeText(mActivity, R.string.no_previous_form_data, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies one field from the latest earlier visit of this customer by this rep, whatever form
     * that visit used. Returns true only if at least one row was copied.
     */
    private boolean getLastVisitData(int fieldNum) {
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        String todaysDate = dtf.format(new Date());
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select wiz_id from WIZYTA WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? order by WIZ_DZIEN desc limit 1", new String[]{customerId + "", repId, todaysDate});
        String lastVisitId = null;
        if (c.moveToFirst()) {
            lastVisitId = c.getString(0);
        }
        c.close();
        boolean result = false;
        if (lastVisitId != null) {
            c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select up.* from UI_MERCH_WYNIK_POZ up JOIN UI_MERCH_WYNIK on UMP_ID_WYNIK = UMW_ID and UMW_ID_UIN = ? and UMP_FIELD_NUM = ? and UMW_ID_WIZYTA = ?", new String[]{formId + "", fieldNum + "", lastVisitId});
            while (c.moveToNext()) {
                String productId = c.getString(c.getColumnIndex("UMP_ID_TOW3"));
                String value = VisitFormDataTask.getUpmValue(c);
                if (visibleScreenFormValues.get(productId) == null) {
                    addProductToVisibleForm(productId);
                }
                // Only the first batch entry of a product receives the value. Products missing
                // from the screen are added first, so this lookup cannot miss.
                visibleScreenFormValues.get(productId).get(0).put(fieldNum, value);
                if (monitoringFormItems.get(productId) != null) {
                    for (SimpleFormItem item : monitoringFormItems.get(productId)) {
                        if (item.getFieldNum() == fieldNum) {
                            item.setValue(value);
                        }
                    }
                }
                result = true;
            }
            c.close();
        }

        return result;
    }

    /**
     * Like getLastVisitData, but it picks the latest earlier visit that has a result for this
     * form. Returns true whenever such a result exists, even when it holds no rows for fieldNum.
     */
    private boolean getPreviousVisitData(int fieldNum) {
        SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd");
        String repId = SFARuntime.getInstance().getSfaPersistence().getString("rep_id", "");
        String todaysDate = dtf.format(new Date());
        boolean result = false;
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase()
                .rawQuery("select UMW_ID from UI_MERCH_WYNIK JOIN WIZYTA on UMW_ID_WIZYTA = WIZ_ID WHERE WIZ_ID_KLIENT = ? and WIZ_ID_REP = ? and WIZ_DZIEN < ? and UMW_ID_UIN = ? order by WIZ_DZIEN desc limit 1",
                        new String[]{customerId + "", repId, todaysDate, formId + ""});
        if (c.moveToFirst()) {
            String lastRowId = c.getString(0);
            Cursor rows = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select * from UI_MERCH_WYNIK_POZ WHERE UMP_ID_WYNIK = ? and UMP_FIELD_NUM = ?", new String[]{lastRowId, fieldNum + ""});
            while (rows.moveToNext()) {
                String productId = rows.getString(rows.getColumnIndex("UMP_ID_TOW3"));
                String value = VisitFormDataTask.getUpmValue(rows);
                if (visibleScreenFormValues.get(productId) == null) {
                    addProductToVisibleForm(productId);
                }
                visibleScreenFormValues.get(productId).get(0).put(fieldNum, value);
                if (monitoringFormItems.get(productId) != null) {
                    for (SimpleFormItem nextItem : monitoringFormItems.get(productId)) {
                        if (nextItem.getFieldNum() == fieldNum) {
                            nextItem.setValue(value);
                        }
                    }
                }
            }
            rows.close();
            result = true;
        }

        c.close();
        return result;
    }

    /**
     * Creates, or replaces, a single-entry value list for the product, with one key per field of
     * the active field set. formItems is used when dataFormId is 0, otherwise dataFormItems.
     */
    private void addProductToVisibleForm(String productId) {
        Vector<SimpleFormItem> lcFormItems = dataFormId == 0 ? formItems : dataFormItems;
        Hashtable<Integer, String> newContent = new Hashtable<>();
        for (int i = 0; i < lcFormItems.size(); i++) {

            String itemValue = "";
            String productValue = "";
            if (lcFormItems.get(i).getType() == 12) {
                String idx = (String) ProductsList.getInstance().getProductIdToIndex().get(productId);
                if (idx != null) {
                    try {
                        productValue = products.get(Integer.parseInt(idx))[3];
                    } catch (Exception ex1) {
                        productValue = "";
                    }
                }
            }

            // Field 3 holds the product id only when ProductsList knows the product; in every
            // other case it and all other fields start as "".
            if (lcFormItems.get(i).getFieldNum() == 3) {
                itemValue = ProductsList.getInstance().getProductIdToIndex().get(productId) != null ? productId : productValue;
            }

            newContent.put(lcFormItems.get(i).getFieldNum(), itemValue);
        }

        Vector<Hashtable<Integer, String>> values = new Vector<>();
        values.add(newContent);

        visibleScreenFormValues.put(productId, values);
    }

    /**
     * Marks shelf availability only for products and shelves already in shelfAvailabilityMap;
     * other rows are ignored. UMS_INT equal to 1 means available, and any other value clears the
     * flag.
     */
    private void readShelfDetailsData() {
        Bpower2Logs.Companion.i(TAG, "readShelfDetailsData visitId " + visitId + " " + formId);
        Cursor c = SFARuntime.getInstance().getSfaDb().getReadableDatabase().rawQuery("select UMS_ID_TOW3, UMS_INT, " +
                "UMS_ID_SZPO from UI_MERCH_WYNIK uf join UI_MERCH_WYNIK_POZ_SZPO ums on UMW_ID = UMS_ID_WYNIK " +
                "where UMW_ID_WIZYTA = ? and UMW_ID_UIN  = ?", new String[]{visitId + "", formId + ""});
        while (c.moveToNext()) {
            String productId = c.getString(0);
            String shelfId = c.getString(2);
            if (shelfAvailabilityMap.get(productId) != null) {
                for (ShelfAvailabilityItem saItem : shelfAvailabilityMap.get(productId)) {
                    if (shelfId.equals(saItem.shelfId)) {
                        saItem.available = c.getInt(1) == 1;
                        System.out.println("saItem.shelfId " + saItem.shelfId + " pId " + productId + " " + saItem.available);
                    }
                }
            }

        }
        c.close();
    }

    /**
     * A new search dialog is built for each code and replaces the previous one in searchDialog
     * before it is shown.
     */
    public void showDialogOnScanResults(String code) {
        buildSearchDialog(code);
        searchDialog.show();
    }

    private void showVoucherDialog() {

        // One less than the number of rows in products, so an empty list passes -1.
        int quantity = products.size() - 1;
        VoucherTargetDialog voucherDialog = new VoucherTargetDialog();
        voucherDialog.showVouchersTargetDialog(false, quantity, 1);
    }


    /**
     * Routes results by request code; codes not listed are ignored. Code 2001 is handled whatever
     * resultCode and data hold.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        switch (reqCode) {
            case 200:
                handleGetFormSignatureResult(resultCode, data);
                break;
            case 1113: {
                handleSubFormResult(data);
                break;
            }
            case 1111: {
                handleScanResult(resultCode, data);
                break;
            }
            case 1112: {
                handlePlanogramsRequestResult(resultCode, data);
                break;
            }
            case 1114: {
                handleGenerateFormReportResult(resultCode, data);
                break;
            }
            case 456:
                handleScanAppForFormResult(resultCode, data);
                break;
            case 2001:
                handleScanCardCode();
                break;
            case 1115:
                handleScanVouchersResult(resultCode, data);
                break;

        }
    }

    private void handleScanAppForFormResult(int resultCode, Intent data) {

        // Canceled or failed scans leave the field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            String barcode = result.getContents();
            updateFieldWithScanValue(barcode);
        }
    }
}
