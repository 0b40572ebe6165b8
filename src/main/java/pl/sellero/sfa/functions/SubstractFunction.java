/*
 * Evaluates a left-to-right subtraction of two or more arguments, each either a nested form
 * function or a decimal literal.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SubstractFunction extends SfiFunction {

    public SubstractFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String arg) throws SfiFunctionParsingException, DependancyException {
        String args[] = SfiFunctionParser.getArgs(arg);
        if (args.length < 2) {
            throw new SfiFunctionParsingException("Wrong number of arguments: " + args.length
                    + " for DivideFunction");
        }
        // The first argument seeds the accumulator and each later one is subtracted from it, so
        // arguments 10, 3 and 2 give 10 - 3 - 2 = 5.
        BigDecimal accumulator = null;
        for (String ar : args) {
            // When the factory returns a function, it is evaluated recursively with its own
            // argument string; otherwise the trimmed text must parse as a BigDecimal, and a
            // non-numeric literal throws NumberFormatException.
            SfiFunction f = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), ar);
            BigDecimal value;
            if (f != null) {
                value = f.executeFunction(SfiFunctionParser.getArgString(ar));
            } else {
                value = new BigDecimal(ar.trim());
            }
            if (accumulator == null) {
                accumulator = value;
            } else {
                accumulator = accumulator.subtract(value);
            }
        }
                return accumulator;
    }

}
