/*
 * Handles the result of a barcode scan. It reads the scanned text, looks up active products whose
 * unit barcode matches in the local database, and branches on the number of hits: an alert for
 * none, price preparation for one, and a chooser list for several. Prices are prepared on a
 * background thread while a progress dialog is shown. Then a PrintDataAlertDialog opens on the UI
 * thread, so the Context must be an Activity. Build it from the activity-result values and
 * customer id, then call processBarcodeData.
 */
package pl.sellero.sfa.zebra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.Nullable;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

import pl.sellero.sfa.R;
import pl.sellero.sfa.SFARuntime;
import pl.sellero.sfa.zebra.model.ProductPriceInfo;

public class ZebraProductBarcodeInterpreter {
    /**
     * Request code that marks this scan among activity results.
     */
    public static final int ZEBRA_PRODUCT_BARCODE_REQUEST_CODE = 102;
    private Context context;
    private int resultCode;
    @Nullable
    private Intent data;
    private String customerId;

    public ZebraProductBarcodeInterpreter(Context context, int resultCode, @Nullable Intent data, String customerId) {
        this.context = context;
        this.resultCode = resultCode;
        this.data = data;
        this.customerId = customerId;
    }

    public void processBarcodeData() {
        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);

        String scannedCode = result.getContents();
        // A missing or empty scan result shows the same alert as a barcode with no product.
        if (scannedCode == null || scannedCode.isEmpty()) {
            showNotFindProductAlertDialog();
            return;
        }
        // Example: a barcode shared by two active products yields two entries and opens the
        // chooser instead of the price step.
        List<ProductData> productDataList = getProductDataList(scannedCode);
        if (productDataList.size() == 0) {
            showNotFindProductAlertDialog();
        } else if (productDataList.size() == 1) {
            showCustomAlertDialog(productDataList.get(0), scannedCode);
        } else {
            showSelectProductAlertDialog(productDataList, scannedCode);
        }
    }

    private List<ProductData> getProductDataList(String scannedCode) {
        List<ProductData> productDataList = new ArrayList<>();
        SQLiteDatabase db = SFARuntime.getInstance().getSfaDb().getReadableDatabase();
        // The barcode is bound as a parameter. The join returns one row per matching unit, so the
        // same product can appear more than once when several of its units share the barcode.
        String query = "SELECT t.TJD_ID_TOW3, p.TO3_NAZWA, p.TO3_OPIS FROM TOW3_JEDNOSTKA t JOIN TOWAR3 p ON t.TJD_ID_TOW3 = p.TO3_ID WHERE t.TJD_BARCODE = ? AND p.TO3_AKTYW = 1";
        Cursor cursor = db.rawQuery(query, new String[]{scannedCode});

        while (cursor.moveToNext()) {
            String productId = cursor.getString(cursor.getColumnIndex("TJD_ID_TOW3"));
            String productName = cursor.getString(cursor.getColumnIndex("TO3_NAZWA"));
            String productDescription = cursor.getString(cursor.getColumnIndex("TO3_OPIS"));
            productDataList.add(new ProductData(productId, productName, productDescription));
        }
        cursor.close();
        return productDataList;
    }

    private void showSelectProductAlertDialog(List<ProductData> productDataList, String scannedCode) {
        List<String> productLabels = new ArrayList<>();
        for (ProductData productData : productDataList) {
            // The labels are built in list order, which lets the click index map straight back to
            // productDataList.
            productLabels.add(productData.getLabel() + " " + productData.getDescription());
        }

        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.select_product_label))
                .setItems(productLabels.toArray(new String[0]), (dialog, which) -> {
                    ProductData selectedProduct = productDataList.get(which);
                    showCustomAlertDialog(selectedProduct, scannedCode);
                })
                .setNegativeButton(context.getString(R.string.button_cancel_label), (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }

    private void showCustomAlertDialog(ProductData productData, String scannedCode) {
        // The indeterminate progress dialog is shown before the worker starts and is dismissed
        // only on the UI thread.
        ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.data_process_preparing), true);
        new Thread(() -> {
            // Price preparation runs off the UI thread because it may query the database.
            ProductInfoPreparer productInfoPreparer = new ProductInfoPreparer(customerId, productData.getId());
            ProductPriceInfo productPriceInfo = productInfoPreparer.getProductPriceInfo();

            ((Activity) context).runOnUiThread(() -> {
                progressDialog.dismiss();
                // A product whose price data cannot be prepared is reported like an unknown
                // barcode.
                if (productPriceInfo == null) {
                    showNotFindProductAlertDialog();
                    return;
                }
                PrintDataAlertDialog createPrintDataAlertDialog =
                        new PrintDataAlertDialog(context, productPriceInfo, scannedCode, customerId);
                createPrintDataAlertDialog.showCustomAlertDialog();
            });
        }).start();
    }

    private void showNotFindProductAlertDialog() {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.not_find_product_label))
                .setPositiveButton(context.getString(R.string.button_ok_label), (dialog, which) -> {
                    dialog.dismiss();
                })
                .show();
    }
}
