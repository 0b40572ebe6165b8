/*
 * Defers a table lookup as SetTableValue does, but schedules setValueNow(), whose four arguments
 * include an explicit value to match.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SetValue extends SfiFunction {

    public SetValue(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {
        // SetValueNow reads these arguments once data has loaded; this call itself only returns
        // zero.
        getDependency().argString = args;
        getDependency().actionAfterDataLoaded = "setValueNow()";
        return BigDecimal.ZERO;
    }
}
