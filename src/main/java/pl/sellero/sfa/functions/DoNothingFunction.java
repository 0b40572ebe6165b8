/*
 * Performs no action: executeFunction ignores its argument, leaves the current item and the
 * dependency untouched and always returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class DoNothingFunction extends SfiFunction {

    public DoNothingFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    /*
     * (non-Javadoc)
     * @see
     * pl.sellero.sfa.functions.SfiFunction#executeFunction(java.lang.String)
     */
    @Override
    public BigDecimal executeFunction(String context) throws SfiFunctionParsingException {

        // When this function is the condition inside filterDictionaryItemsNow, a zero result
        // selects that call's fourth argument and does not break execution.
        return BigDecimal.valueOf(0);
    }

}
