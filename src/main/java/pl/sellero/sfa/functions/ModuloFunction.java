/*
 * Returns the remainder of dividing the first argument by the second. Each argument is a form
 * function that is executed, or a plain number if SfiFunctionFactory gives no function for it.
 * Exactly two arguments are accepted.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class ModuloFunction extends SfiFunction {

	public ModuloFunction(SimpleFormItem item, SfiDependency dependency) {
		super(item, dependency);
	}

	@Override
	public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {
        // arg1 and arg2 - numbers of values or functions resulting in values
		String[] args = SfiFunctionParser.getArgs(argString);

        if (args.length != 2) {
        	throw new SfiFunctionParsingException("Wrong number of arguments: " + args.length + " for IfFunction");
        }

        BigDecimal dividend;
        SfiFunction sfiFuncion1 = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), args[0]);

        if (sfiFuncion1 != null) {
        	dividend = sfiFuncion1.executeFunction(SfiFunctionParser.getArgString(args[0]));
		} else {
			dividend = new BigDecimal(args[0].trim());
		}

        BigDecimal divisor;
        SfiFunction sfiFuncion2 = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), args[1]);

        if (sfiFuncion2 != null) {
        	divisor = sfiFuncion2.executeFunction(SfiFunctionParser.getArgString(args[1]));
		} else {
			divisor = new BigDecimal(args[1].trim());
		}
        
		// BigDecimal.remainder keeps the sign of the dividend, so -7 and 3 give -1, and 7 and -3
		// give 1; a zero divisor throws ArithmeticException.
		return dividend.remainder(divisor);
	}

}
