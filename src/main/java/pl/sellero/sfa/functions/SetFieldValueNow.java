/*
 * Runs the assignment deferred by SetFieldValue. It takes the single argument stored in the
 * dependency's argString, writes the resulting text into the current item and refreshes the item's
 * view.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.FormUtils;

public class SetFieldValueNow extends SfiFunction {
	
	public SetFieldValueNow(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {
		// The method's own argString parameter is not read. Exactly one argument is required, or a
		// parsing exception is thrown.
		String[] args = SfiFunctionParser.getArgs(getDependency().argString);
		if (args.length != 1)
			throw new SfiFunctionParsingException("Wrong number of arguments: " + args.length + " for SetFieldValue");
		SfiFunction getSimpleFieldValue = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), args[0]);

		String value;
		// If the argument names a function the factory knows, that function runs on its inner
		// argument string. Its result is rounded half-up to the item's len2 scale, so 2.345 with
		// len2 of 2 gives "2.35". Otherwise the trimmed argument text is stored as it is.
		if (getSimpleFieldValue != null)
			value = getSimpleFieldValue.executeFunction(SfiFunctionParser.getArgString(args[0])).setScale(currentItem.getLen2(), RoundingMode.HALF_UP).toString();
		else
			value = args[0].trim();
		getCurrentItem().setNewValue(value);
		FormUtils.updateFormView(getCurrentItem());
		return BigDecimal.valueOf(0);
	}

}
