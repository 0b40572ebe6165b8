/*
 * Defers the cloud SQL check. It stores the raw arguments on the shared dependency and registers
 * checkBp2CloudAPIWithSQLNow() as the action to run when the form closes. It returns null, so it
 * yields no value of its own.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckBp2CloudApiWithSql extends SfiFunction {

    public CheckBp2CloudApiWithSql(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionArgsString) throws SfiFunctionParsingException, DependancyException {
        getDependency().argString = functionArgsString;
        getDependency().actionOnClose = "checkBp2CloudAPIWithSQLNow()";
        return null;
    }
}
