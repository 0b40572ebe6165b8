/*
 * Registers a deferred dictionary filter. It stores the raw argument string on the dependency and
 * sets the value-changed action to filterDictionaryItemsNow(), whose class later reads that
 * argString back. It returns zero and filters nothing itself.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class FilterDictionaryItems extends SfiFunction {

	public FilterDictionaryItems(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String context) throws SfiFunctionParsingException, DependancyException {
		getDependency().actionOnValueChanged = "filterDictionaryItemsNow()";
		getDependency().argString = context;
		return BigDecimal.ZERO;
	}
}
