/*
 * Sets up the dependency so that showDependentPreviousValueNow() is stored both as the
 * value-change action and as the view-created action; the hint is therefore checked when the view
 * first appears and again after each edit.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class ShowDependantPreviousValue extends SfiFunction {

    public ShowDependantPreviousValue(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    /**
     * Registers showDependentPreviousValueNow() to run when the value changes and when the view is created.
     */
    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {

        getDependency().actionOnValueChanged = "showDependentPreviousValueNow()";
        getDependency().actionOnViewCreated = "showDependentPreviousValueNow()";

        // Zero is not a status; the visible work happens only when the stored actions run.
        return BigDecimal.valueOf(0L);
    }
}
