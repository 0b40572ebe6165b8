/*
 * Stores the raw argument string on the dependency and registers showDependentValueFromTableNow()
 * as the value-change action only, so the label is updated after edits but not when the view is
 * created; returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

/**
 * Pokazuje wartość na labelu zwaną z warości zależnej.
 */
public class ShowDependentValueFromTable extends SfiFunction {

    public ShowDependentValueFromTable(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {
        getDependency().actionOnValueChanged = "showDependentValueFromTableNow()";
        getDependency().argString = args;
        return BigDecimal.ZERO;
    }
}
