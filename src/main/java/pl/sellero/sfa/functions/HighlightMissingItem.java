/*
 * Stores params on the shared dependency and registers "highlightMissingItemFromListingNow()" as
 * both the value-changed and view-created action. It returns zero and does no highlighting itself.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class HighlightMissingItem extends SfiFunction {

    public HighlightMissingItem(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException, DependancyException {
        getDependency().argString = params;
        getDependency().actionOnValueChanged = "highlightMissingItemFromListingNow()";
        getDependency().actionOnViewCreated = "highlightMissingItemFromListingNow()";
        return BigDecimal.valueOf(0);
    }
}
