/*
 * Dependency exception carrying a CustomerCardUpdateData object for its handler; the field is
 * declared after the constructor but is assigned in it, and no message to show is set.
 */
package pl.sellero.sfa.functions.exception;

import pl.sellero.sfa.data.CustomerCardUpdateData;

public class UpdateNewCustomerFieldException extends DependancyException {
    public UpdateNewCustomerFieldException(CustomerCardUpdateData customerCardUpdateData) {
        this.customerCardUpdateData = customerCardUpdateData;
    }

    private CustomerCardUpdateData customerCardUpdateData;

    public CustomerCardUpdateData getCustomerCardUpdateData() {
        return customerCardUpdateData;
    }
}
