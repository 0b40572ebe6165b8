/*
 * Defers the all-assets check: it stores the argument string on the dependency and sets
 * checkAllAssetsIncludedNow() as the close action, returning zero at once.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckAllAssetsIncluded extends SfiFunction {
    public CheckAllAssetsIncluded(SimpleFormItem currentItem,
                                  SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argString)
            throws SfiFunctionParsingException, DependancyException {
        // CheckAllAssetsIncludedNow reads dependency.argString as a comma-separated list of form
        // field ids.
        getDependency().argString = argString;
        getDependency().actionOnClose = "checkAllAssetsIncludedNow()";

        return BigDecimal.valueOf(0);
    }

}
