/*
 * A form-script function that copies nothing itself. It sets its dependency's on-request action to
 * copyAndHighlightDifferencesNow(), replacing any earlier one, and returns 0.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CopyAndHighlightFunction extends SfiFunction {

    public CopyAndHighlightFunction(SimpleFormItem f, SfiDependency parent) {
        super(f, parent);
    }

    @Override
    public BigDecimal executeFunction(String param) throws SfiFunctionParsingException {
        getDependency().actionOnRequest="copyAndHighlightDifferencesNow()";
        return BigDecimal.valueOf(0);
    }
}
