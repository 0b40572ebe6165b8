/*
 * Performs no check itself. It schedules SelectCustomerExchangeNow() to run on form close by
 * writing that call into the shared dependency's close action, and returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SelectCustomerExchange extends SfiFunction {

    public SelectCustomerExchange(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argStringWithoutFunctionPrefix) throws SfiFunctionParsingException, DependancyException {
        SfiDependency dependency = getDependency();
        // Replaces any close action set earlier on the same dependency.
        dependency.actionOnClose = "SelectCustomerExchangeNow()";
        return BigDecimal.valueOf(0);
    }

}
