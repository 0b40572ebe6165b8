/*
 * executeFunction ignores its argument string and returns null rather than a number. It does not
 * touch the current item or the dependency.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class ExecuteSqlNow extends SfiFunction {

	public ExecuteSqlNow(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {
		// Callers that read the result as a BigDecimal receive null here, not zero.
		return null;
	}

}
