/*
 * Setup step for dependent value limits. It stores the arguments on the dependency and registers
 * checkAndMarkDependentValueLimitsNow() for both value changes and view creation, so the check
 * runs when the view is built and again after edits. It returns 0.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckDependentValueLimits extends SfiFunction {

	public CheckDependentValueLimits(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String functionArgsString) throws SfiFunctionParsingException, DependancyException {
		
		getDependency().argString = functionArgsString;
		getDependency().actionOnValueChanged = "checkAndMarkDependentValueLimitsNow()";
		getDependency().actionOnViewCreated = "checkAndMarkDependentValueLimitsNow()";
		
		return BigDecimal.valueOf(0);
	}

}
