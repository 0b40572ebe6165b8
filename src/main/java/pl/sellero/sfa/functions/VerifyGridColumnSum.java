/*
 * Registers grid sum verification. It keeps the argument in the dependency, prints it to standard
 * error, and points the value-changed, before-save and on-request actions at
 * verifyGridColumnSumNow(). The check itself is left to those actions, and this call returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class VerifyGridColumnSum extends SfiFunction {
    public VerifyGridColumnSum(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String arg) throws SfiFunctionParsingException, DependancyException {
        getDependency().argString = arg;
        System.err.println("VerifyGridColumnSum executeFunction "+arg);
        getDependency().actionOnValueChanged = "verifyGridColumnSumNow"+"()";
        getDependency().actionBeforeSave = "verifyGridColumnSumNow"+"()";
        getDependency().actionOnRequest = "verifyGridColumnSumNow"+"()";
        return BigDecimal.valueOf(0);
    }
}
