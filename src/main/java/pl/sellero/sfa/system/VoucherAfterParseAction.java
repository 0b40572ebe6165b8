/*
 * Callbacks through which a voucher barcode check reports its outcome.
 */
package pl.sellero.sfa.system;

import pl.sellero.sfa.data.BarcodeProduct;

public interface VoucherAfterParseAction {
    void addProduct(BarcodeProduct barcodeProduct);

    void onParseSuccess();

    void onVoucherQueryError(String barcode);
}
