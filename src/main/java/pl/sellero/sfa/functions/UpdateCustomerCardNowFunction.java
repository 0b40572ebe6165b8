/*
 * Writes the current item's value through CustomersListUtils into the customer field named by the
 * dependency's dependentFieldId, for the dependency's customerId. The arg parameter is ignored and
 * the result is zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.CustomersListUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class UpdateCustomerCardNowFunction extends SfiFunction {

    public UpdateCustomerCardNowFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String arg) throws SfiFunctionParsingException {
        CustomersListUtils.updateCustomerFieldById(
                getDependency().customerId,
                getDependency().dependentFieldId,
                getCurrentItem().getValue());

        return BigDecimal.valueOf(0);
    }

}
