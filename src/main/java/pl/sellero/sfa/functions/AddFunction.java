/*
 * Sums two or more formula arguments, each either a nested function call that is evaluated
 * recursively through SfiFunctionFactory or a plain numeric literal.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class AddFunction extends SfiFunction {

	public AddFunction(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String argString)
			throws SfiFunctionParsingException, DependancyException {
		String[] args = SfiFunctionParser.getArgs(argString);
		// Fewer than two arguments is a parsing error: add(5) throws, while add(1, 2, 3) gives 6.
		if (args.length < 2)
		{
			throw new SfiFunctionParsingException("Wrong number of arguments: "+args.length+" for AddFunction");
		}
		BigDecimal result = BigDecimal.valueOf(0);
		
		for (String arg : args)
		{
			// A non-null factory result means the argument is itself a call; otherwise the trimmed
			// text must parse as a BigDecimal, and text such as "abc" throws
			// NumberFormatException.
			SfiFunction f = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), arg);
			if (f != null){
				result = result.add(f.executeFunction(SfiFunctionParser.getArgString(arg)));
			}
			else
			{
				result = result.add(new BigDecimal(arg.trim()));
			}
		}
		
		return result;
	}

}
