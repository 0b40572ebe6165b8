/*
 * Evaluates its first argument, either a nested function or a decimal literal, and rounds the
 * value to the number of decimal places given by the second argument, always away from zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class RoundUpFunction extends SfiFunction {

    public RoundUpFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argStringWithoutFunctionPrefix) throws SfiFunctionParsingException, DependancyException {
        final String[] args = SfiFunctionParser.getArgs(argStringWithoutFunctionPrefix);
        // Exactly two arguments are required: the value and the scale.
        if (args.length != 2) {
            throw new SfiFunctionParsingException("Wrong number of arguments: " + args.length + " for AddFunction");
        }
        final SfiFunction function = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), args[0]);
        final BigDecimal val;
        if (function != null) {
            final String functionParameters = SfiFunctionParser.getArgString(args[0]);
            val = function.executeFunction(functionParameters);
        } else {
            val = new BigDecimal(args[0].trim());
        }
        // RoundingMode.UP rounds away from zero: 2.341 at scale 2 gives 2.35, and -2.341 gives
        // -2.35. A negative scale rounds to tens, hundreds and so on.
        return val.setScale(Integer.parseInt(args[1]), RoundingMode.UP);
    }
}
