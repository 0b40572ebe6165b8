/*
 * Divides the first argument by each following argument in turn. Each argument is either a nested
 * function, evaluated recursively through SfiFunctionFactory, or a numeric literal. For example,
 * arguments 100, 4, 2 give 100/4 = 25, then 25/2 = 12.5. A zero divisor anywhere returns 0 instead
 * of throwing.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class DivideFunction extends SfiFunction {

    public DivideFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String functionString) throws SfiFunctionParsingException, DependancyException {
        String[] args = SfiFunctionParser.getArgs(functionString);
        BigDecimal result = null;

        if (args.length < 2) {
            throw new SfiFunctionParsingException("Wrong number of arguments: " + args.length + " for DivideFunction");
        }

        for (String arg : args) {
            SfiFunction operand = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), arg);
            BigDecimal value;
            if (operand != null) {
                value = operand.executeFunction(SfiFunctionParser.getArgString(arg));
            } else {
                // A non-numeric literal makes new BigDecimal throw NumberFormatException.
                value = new BigDecimal(arg.trim());
            }

            if (result == null) {
                result = value;
            } else {
                // Comparing doubleValue catches zeros of any scale, such as 0.00.
                if (value.doubleValue() == 0) {
                    return BigDecimal.valueOf(0);
                }
                try {
                    // The scale is the item's getLen2() plus 10, rounded half up. With len2 = 2,
                    // 10/3 gives 3.333333333333 (12 decimals).
                    result = result.divide(value, currentItem.getLen2() + 10, BigDecimal.ROUND_HALF_UP);
                } catch (ArithmeticException e) {
                    return BigDecimal.valueOf(0);
                }
            }
        }
        return result;
    }
}
