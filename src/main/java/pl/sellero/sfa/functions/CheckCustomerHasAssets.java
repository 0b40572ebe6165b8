/*
 * Setup step for the customer assets check. It saves the arguments on the shared dependency,
 * schedules checkCustomerHasAssetsNow() to run when the form closes, and returns 0 in the
 * meantime.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckCustomerHasAssets extends SfiFunction {
    public CheckCustomerHasAssets(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionArgsString) throws SfiFunctionParsingException {
        getDependency().argString = functionArgsString;
        getDependency().actionOnClose = "checkCustomerHasAssetsNow()";
        return BigDecimal.valueOf(0);
    }
}
