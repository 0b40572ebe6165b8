/*
 * Returns the current item's row id as a BigDecimal; params is ignored, and nothing here catches
 * errors.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class GetRowObjectId extends SfiFunction {

    public GetRowObjectId(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException, DependancyException {
        return new BigDecimal(currentItem.getRowId());
    }
}
