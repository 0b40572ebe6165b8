/*
 * Defers the agreement check until the form closes by storing the function argument as the option
 * list and naming checkHasCustomerAgreementNow() as the close action, both of which
 * CheckHasCustomerAgreementNow later reads from the same dependency object.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckHasCustomerAgreementOnSave extends SfiFunction {

	public CheckHasCustomerAgreementOnSave(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String functionArgument)
			throws SfiFunctionParsingException, DependancyException {
		// Overwrites any close action set earlier on this dependency.
		dependency.actionOnClose = "checkHasCustomerAgreementNow()";
		dependency.argString = functionArgument;
		return new BigDecimal(0L);
	}
}
