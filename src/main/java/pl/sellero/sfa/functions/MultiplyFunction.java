/*
 * Multiplies two or more arguments. Each argument is either a nested function, which
 * SfiFunctionFactory resolves and this method evaluates recursively, or a decimal literal.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class MultiplyFunction extends SfiFunction
{

    public MultiplyFunction(SimpleFormItem currentItem, SfiDependency dependency)
    {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionString) throws SfiFunctionParsingException, DependancyException
    {
        final String[] args = SfiFunctionParser.getArgs(functionString);
        // Fewer than two arguments is rejected before any evaluation.
        if (args.length < 2)
        {
            throw new SfiFunctionParsingException("Wrong number of arguments: " + args.length + " for MultiplyFunction");
        }

        //**** dwa lub więcej argument powoduje mnożenie ich przez siebie
        BigDecimal result = null;
        for (String arg : args)
        {
            // The factory returns null for an argument that is not a function call, and that text
            // is then parsed as a BigDecimal; non-numeric text throws NumberFormatException.
            final SfiFunction function = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), arg);
            final BigDecimal val;

            if (function != null)
            {
                final String functionParameters = SfiFunctionParser.getArgString(arg);
                val = function.executeFunction(functionParameters);
            }
            else
            {
                val = new BigDecimal(arg.trim());
            }

            // The first value seeds the product. For "2, 3.5, 4" the steps are 2, then 7.0, then
            // 28.0; BigDecimal adds scales, so the result has scale 1.
            if (result == null)
            {
                result = val;
            }
            else
            {
                result = result.multiply(val);
            }
        }

        return result;
    }
}
