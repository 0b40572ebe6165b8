/*
 * Dependency exception that carries a CustomerAssetsFunctionData object so a handler can read it
 * back through its getter; no message to show is set, so getMessageToShow returns null.
 */
package pl.sellero.sfa.functions.exception;

import pl.sellero.sfa.data.CustomerAssetsFunctionData;

public class CustomerAssetsException extends DependancyException {
    private CustomerAssetsFunctionData customerAssetsFunctionData;

    public CustomerAssetsException(CustomerAssetsFunctionData customerAssetsFunctionData) {
        this.customerAssetsFunctionData = customerAssetsFunctionData;
    }

    public CustomerAssetsFunctionData getCustomerAssetsFunctionData() {
        return customerAssetsFunctionData;
    }

}
