/*
 * Defers the last-visit copy to view creation. It sets argString to "checkSavedData", so
 * CopyFormValuesFromLastVisitNow skips forms that already hold saved data, sets
 * actionOnViewCreated to that function, and returns 0.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CopyValuesFromLastVisit extends SfiFunction {

    public CopyValuesFromLastVisit(SimpleFormItem f, SfiDependency parent) {
        super(f, parent);
    }

    @Override
    public BigDecimal executeFunction(String param) throws SfiFunctionParsingException {
        getDependency().argString = "checkSavedData";
        getDependency().actionOnViewCreated="copyFormValuesFromLastVisitNow()";
        return BigDecimal.valueOf(0);
    }
}
