/*
 * Stores params on the shared dependency and names "hideEmptyRowsNow()" as its action on table
 * creation. It returns zero without hiding anything itself.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class HideEmptyRows extends SfiFunction {

    public HideEmptyRows(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException, DependancyException {
        getDependency().argString = params;
        getDependency().actionOnTableCreation = "hideEmptyRowsNow()";
        return BigDecimal.ZERO;
    }
}
