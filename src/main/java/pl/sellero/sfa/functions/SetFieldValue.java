/*
 * Defers a field assignment. It records setFieldValueNow() as the on-request action and stores the
 * raw arguments on the shared dependency, then returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SetFieldValue extends SfiFunction {

    public SetFieldValue(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {
        // Both writes must go together, because SetFieldValueNow reads its argument from argString
        // and not from its own parameter.
        getDependency().actionOnRequest = "setFieldValueNow()";
        getDependency().argString = argString;
        return BigDecimal.valueOf(0);
    }

}
