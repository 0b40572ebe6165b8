/*
 * Registers checkAndMarkValueLimitsNow() both for value changes and for view creation, and saves
 * the function argument (colours and hint flag) in argString for those later calls.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckValueLimits extends SfiFunction {

	public CheckValueLimits(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String functionArgument) throws SfiFunctionParsingException, DependancyException {
		dependency.argString = functionArgument;
		dependency.actionOnValueChanged = "checkAndMarkValueLimitsNow()";
		dependency.actionOnViewCreated = "checkAndMarkValueLimitsNow()";
		return new BigDecimal(0L);
	}
}
