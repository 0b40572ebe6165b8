/*
 * Puts a preset action string on the shared SfiDependency as its on-value-changed action and
 * ignores the argument string. setActionToSet must be called before execution, or null is stored.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class OnValueChangedActionSetter extends SfiFunction
{
    private String actionToSet;

    public OnValueChangedActionSetter(SimpleFormItem currentItem, SfiDependency dependency)
    {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argStringWithoutFunctionPrefix) throws SfiFunctionParsingException, DependancyException
    {
        final SfiDependency dependency = getDependency();
        // Overwrites any earlier action, and every function sharing this dependency object sees
        // the new value.
        dependency.actionOnValueChanged = actionToSet;

        return BigDecimal.valueOf(0);
    }

    public void setActionToSet(String actionToSet)
    {
        this.actionToSet = actionToSet;
    }
}
