/*
 * Writes the constant held in the dependency's argString into a customer card field, except for
 * the technical customer.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.CustomerCardUpdateData;
import pl.sellero.sfa.data.CustomersListUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.functions.exception.UpdateNewCustomerFieldException;

public class UpdateCustomerCardWithConstNow extends SfiFunction {
    public UpdateCustomerCardWithConstNow(SimpleFormItem currentItem,
                                          SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String arg)
            throws SfiFunctionParsingException, DependancyException {

        // The technical customer id comes from the registry, with "0" as the default. When it
        // equals the dependency's customerId, nothing is written; instead an
        // UpdateNewCustomerFieldException is thrown that carries the field id and the value to
        // whoever catches it.
        String techCustomerId = SysRegistryUtils.getInstance().getStringRegistryValue("system_technical_customer_id", "0");
        if (techCustomerId.equals(getDependency().customerId)) {
            throw new UpdateNewCustomerFieldException(new CustomerCardUpdateData(
                    getDependency().dependentFieldId, getDependency().argString));
        } else {
            CustomersListUtils.updateCustomerFieldById(
                    getDependency().customerId,
                    getDependency().dependentFieldId,
                    getDependency().argString);
        }

        return BigDecimal.valueOf(0);
    }

}
