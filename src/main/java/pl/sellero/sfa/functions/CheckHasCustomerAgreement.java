/*
 * Setup step for the customer agreement check. It saves the arguments on the dependency, registers
 * checkHasCustomerAgreementNow() to run whenever the item's value changes, and returns 0 in the
 * meantime.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckHasCustomerAgreement extends SfiFunction {
    public CheckHasCustomerAgreement(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionArgsString) throws SfiFunctionParsingException, DependancyException {

        getDependency().actionOnValueChanged = "checkHasCustomerAgreementNow()";
        getDependency().argString = functionArgsString;
        return BigDecimal.valueOf(0);
    }
}
