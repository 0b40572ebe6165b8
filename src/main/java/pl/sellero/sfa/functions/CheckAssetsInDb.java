/*
 * Evaluates to 1 when CustomerFormUtils.checkAssetsInDb reports assets for the dependency's
 * customer, and to 0 otherwise. The argument string is ignored.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.CustomerFormUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckAssetsInDb extends SfiFunction {

    public CheckAssetsInDb(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionArgsString) throws SfiFunctionParsingException, DependancyException {
        // The customer id is read from the shared dependency, not from the function arguments.
        boolean hasAssetsInDb = CustomerFormUtils.checkAssetsInDb(getDependency().customerId);
        return hasAssetsInDb ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}
