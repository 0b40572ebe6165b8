/*
 * Turns the result of a voucher-permission report query for one scanned barcode product into a
 * VoucherAfterParseAction callback. An allowed voucher is added at once. A refused one is handled
 * by the mode given at construction: a warning that still adds, a yes/no question, or an error
 * that adds nothing. A cancelled query is reported as an error for the barcode.
 */
package pl.sellero.sfa.system;

import android.content.Context;
import android.content.DialogInterface;

import pl.sellero.sfa.R;
import pl.sellero.sfa.data.BarcodeProduct;

public class VouchersSqlListener implements ReportsGeneratorTask.ReportsGeneratorTaskListener {

    Context ctx;
    /**
     * Chooses how a refused voucher is handled; only 1, 2 and 3 are acted on.
     */
    int mode;
    VoucherAfterParseAction successAction;
    BarcodeProduct barcodeProduct;

    public VouchersSqlListener(Context ctx, BarcodeProduct barcodeProduct, int mode, VoucherAfterParseAction succes) {
        this.ctx = ctx;
        this.mode = mode;
        successAction = succes;
        this.barcodeProduct = barcodeProduct;
    }

    @Override
    public void reportGenerated(String reportName, String reportType, int reportId, String voucherAllowedText) {
        // Only the exact text "1" allows the voucher; null, "0" or any other text takes the
        // refused path. The report name, type and id are ignored.
        if (voucherAllowedText != null && voucherAllowedText.equals("1")) {
            successAction.addProduct(barcodeProduct);
        } else {
            showVoucherNotAssignedMsg();
        }
    }

    @Override
    public void reportGenerationCancelled() {
        successAction.onVoucherQueryError(barcodeProduct.getBarcode());
    }

    private void showVoucherNotAssignedMsg() {
        // For any mode other than 1, 2 or 3 no dialog is shown and no callback fires, so the
        // caller hears nothing about this barcode.
        switch (mode) {
            case 3:
                showWarningAndAdd();
                break;
            case 1:
                showAddCoucherQuestion();
                break;
            case 2:
                showNotAssignedError();
                break;
        }
    }

    private void showAddCoucherQuestion() {
        String msg = ctx.getString(R.string.add_not_assigned_voucher_question, (barcodeProduct.getProductName()), barcodeProduct.getBarcode());
        DialogFactory.getYesNoAlertDialog(ctx, msg,
                1, new DialogFactoryListener() {
                    @Override
                    public void dialogButtonPressed(int i, int button) {
                        // Any non-positive button, including neutral, skips the product but still
                        // reports the parse as finished.
                        if(button == DialogInterface.BUTTON_POSITIVE)
                            successAction.addProduct(barcodeProduct);
                        else
                            successAction.onParseSuccess();

                    }
                }).show();
    }

    //the product is added whichever button was selected
    private void showWarningAndAdd() {
        String msg = ctx.getString(R.string.voucher_not_assigned_warning, (barcodeProduct.getProductName()), barcodeProduct.getBarcode());
        DialogFactory.getAlertDialog(ctx, msg, 1,
                new DialogFactoryListener() {
                    @Override
                    public void dialogButtonPressed(int i, int i1) {
                        successAction.addProduct(barcodeProduct);
                    }
                }).show();
    }

    private void showNotAssignedError() {
        String msg = ctx.getString(R.string.voucher_not_assigned_eror, barcodeProduct.getProductName(), barcodeProduct.getBarcode());
        DialogFactory.getAlertDialog(ctx, msg, 1,
                new DialogFactoryListener() {
                    @Override
                    public void dialogButtonPressed(int i, int i1) {

                        // Whichever button is pressed, the product is not added and the parse is
                        // reported as finished.
                        successAction.onParseSuccess();
                    }
                }).show();
    }
}
