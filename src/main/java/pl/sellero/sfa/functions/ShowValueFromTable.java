/*
 * Stores the argument string on the dependency and registers showValueFromTableNow() only as the
 * view-created action, so the table value is shown once when the view appears rather than after
 * each edit; returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

/**
 * Pokazuje wartość na labelu zwaną z warości zależnej.
 */
public class ShowValueFromTable extends SfiFunction {

    public ShowValueFromTable(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {

        getDependency().actionOnViewCreated = "showValueFromTableNow()";
        getDependency().argString = args;

        return BigDecimal.ZERO;
    }
}
