/*
 * Registers showPreviousValueNow() only as the view-created action, so the previous-visit hint is
 * set once when the view appears and is not refreshed after edits; returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class ShowPreviousValue extends SfiFunction {

    public ShowPreviousValue(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {
        getDependency().actionOnViewCreated = "showPreviousValueNow()";

        return BigDecimal.valueOf(0L);
    }
}
