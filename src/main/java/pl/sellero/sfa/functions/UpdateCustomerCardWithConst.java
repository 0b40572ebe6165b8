/*
 * Keeps its argument as a constant in the dependency's argString and sets
 * updateCustomerCardFieldConstNow() as the on-close action, which can then use that constant
 * instead of the item's value. Returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class UpdateCustomerCardWithConst extends SfiFunction {

    public UpdateCustomerCardWithConst(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String arg) throws SfiFunctionParsingException, DependancyException {
        getDependency().argString = arg;
        getDependency().actionOnClose = "updateCustomerCardFieldConstNow" + "()";

        return BigDecimal.valueOf(0);
    }
}
