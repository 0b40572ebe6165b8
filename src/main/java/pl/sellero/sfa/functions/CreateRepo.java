/*
 * Defers repository creation. It stores the raw argument string on the shared dependency and sets
 * createRepoNow() as the close action, so CreateRepoNow runs later. It returns null because it
 * produces no value.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CreateRepo extends SfiFunction{
    public CreateRepo(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {
        getDependency().argString = args;
        getDependency().actionOnClose = "createRepoNow()";
        return null;
    }
}
