/*
 * Gives the current item a starting value taken from the dependency's argString, refreshes its
 * view and returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.FormUtils;

public class SetFieldValueOnStart extends SfiFunction {

	public SetFieldValueOnStart(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String userVaryAction) throws SfiFunctionParsingException, DependancyException {
		// The value is set only when a new-form access object exists and reports no saved data, so
		// saved values are never overwritten. The userVaryAction parameter is not read.
		if (currentItem.getNewFormAccesss() != null && !currentItem.getNewFormAccesss().savedDataExists()) {
			getCurrentItem().setNewValue(this.dependency.argString);
			FormUtils.updateFormView(getCurrentItem());
		}
		return BigDecimal.ZERO;
	}

}
