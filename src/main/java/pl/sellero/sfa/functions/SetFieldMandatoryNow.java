/*
 * Accepts any argument string, leaves the item and the dependency untouched, and returns null.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SetFieldMandatoryNow extends SfiFunction
{

    public SetFieldMandatoryNow(SimpleFormItem currentItem, SfiDependency dependency)
    {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException
    {
        // Callers that use the result as a number get null, not the zero that SetFieldMandatory
        // returns.
        return null;
    }
}
