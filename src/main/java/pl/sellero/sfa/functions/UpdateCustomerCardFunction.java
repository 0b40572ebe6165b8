/*
 * Moves a customer card update to form close by setting the dependency's actionOnClose to
 * UpdateCustomerCardFieldNow(). It writes nothing itself and returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class UpdateCustomerCardFunction extends SfiFunction {
    public UpdateCustomerCardFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String arg) throws SfiFunctionParsingException {
        getDependency().actionOnClose = "UpdateCustomerCardFieldNow" + "()";
        return BigDecimal.valueOf(0);
    }
}
