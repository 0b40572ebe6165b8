/*
 * Form function that records its argument in the shared SfiDependency and registers
 * "zeroMonitoringValuesNow()" as the action run when the value changes; ZeroMonitoringValuesNow
 * later reads that argument as argString. Zero is returned as this function's own result.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class ZeroMonitoringValues extends SfiFunction {

    public ZeroMonitoringValues(SimpleFormItem itemWithFunction, SfiDependency dependency) {
        super(itemWithFunction, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argument) throws SfiFunctionParsingException, DependancyException {
        getDependency().argString = argument;
        getDependency().actionOnValueChanged = "zeroMonitoringValuesNow()";

        return BigDecimal.ZERO;
    }
}
