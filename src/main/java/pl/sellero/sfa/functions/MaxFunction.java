/*
 * Returns the largest of two or more arguments. Each argument is either a form function, which is
 * executed, or a plain number when SfiFunctionFactory returns no function for it. The arguments
 * are evaluated left to right and every one of them runs, so all function side effects fire; for 3
 * and GetValue(x) with x holding 7, the result is 7.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class MaxFunction extends SfiFunction {

	public MaxFunction(SimpleFormItem item, SfiDependency dependency) {
		super(item, dependency);
	}

	@Override
	public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {
		String[] args = SfiFunctionParser.getArgs(argString);

        if (args.length < 2) {
        	throw new SfiFunctionParsingException("Wrong number of arguments: " + args.length + " for DivideFunction");
        }

        BigDecimal max = null;
        for (String arg : args) {
        	SfiFunction func = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), arg);
        	BigDecimal currValue;

        	if (func != null) {
        		currValue = func.executeFunction(SfiFunctionParser.getArgString(arg));
        	} else {
        		currValue = new BigDecimal(arg.trim());
        	}
        	// Only a strictly larger value replaces the current maximum, so among equal values the
        	// first is kept.
        	if (max == null || currValue.compareTo(max) > 0) {
        		max = currValue;
			}
        }
        
		return max;
	}

}
