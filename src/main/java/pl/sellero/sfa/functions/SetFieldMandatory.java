/*
 * Evaluates a condition function and marks the current item mandatory or optional from one of two
 * flags, then refreshes its label. The arguments are the condition, the flag used when the
 * condition is positive and the flag used otherwise.
 */
package pl.sellero.sfa.functions;

import android.widget.TextView;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SetFieldMandatory extends SfiFunction
{

    public SetFieldMandatory(SimpleFormItem currentItem, SfiDependency dependency)
    {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException
    {
        //keep the function argument string in the dependency
        getDependency().argString = argString;

        // The arguments are parsed from the copy stored on the dependency, so they match the
        // string just saved.
        final String[] args = SfiFunctionParser.getArgs(getDependency().argString);
        final SfiFunction dependencyIf = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), args[0]);
        // If the first argument is not a function, nothing changes, and zero is still returned.
        if (dependencyIf != null)
        {
            final String ifFunctionParameters = SfiFunctionParser.getArgString(args[0]);
            final BigDecimal result = dependencyIf.executeFunction(ifFunctionParameters);

            // intValue truncates, so a result of 0.9 counts as not positive. With "cond, 1, 0" the
            // item becomes mandatory only when cond is 1 or more.
            if (result.intValue() > 0)
            {
                setFieldMandatory(Integer.parseInt(args[1].trim()) > 0);
            }
            else
            {
                setFieldMandatory(Integer.parseInt(args[2].trim()) > 0);
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * The label view is cast to TextView, so any other view type throws ClassCastException; the
     * text is reset from getLabel() after the flag changes.
     */
    private void setFieldMandatory(boolean isMandatory)
    {
        getCurrentItem().setMandatory(isMandatory);
        ((TextView) getCurrentItem().getLabelView()).setText(getCurrentItem().getLabel());
    }
}
