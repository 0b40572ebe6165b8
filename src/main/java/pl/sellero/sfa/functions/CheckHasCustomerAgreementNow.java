/*
 * Runs the customer agreement check only when the current form item's value matches one of the
 * comma-separated options in dependency.argString, which CheckHasCustomerAgreementOnSave stores
 * along with this check as the close action. The check reads a numeric customer field whose number
 * comes from the system registry and throws NoCustomerContractException unless that value is 1;
 * otherwise zero is returned.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.CustomersListUtils;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.data.SysRegistryUtils;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.NoCustomerContractException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckHasCustomerAgreementNow extends SfiFunction {

	public CheckHasCustomerAgreementNow(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String functionArgument) throws SfiFunctionParsingException, DependancyException {
		// Each option is trimmed before comparison, so an argString of "A, B" with item value "B"
		// triggers the check; when nothing matches, the check is skipped.
		for (String optionValue : dependency.argString.split(",")) {
			if (optionValue.trim().equals(currentItem.getValue())) {
				checkCustomerAgreement();
				return new BigDecimal(0L);
			}
		}

		return new BigDecimal(0L);
	}

	private void checkCustomerAgreement() throws DependancyException {
		// When the registry has no entry, the field number falls back to "0".
		String customerCardAgreementSignedFieldNumber = SysRegistryUtils.getInstance().getStringRegistryValue("customer_card_agreement_signed_field_no", "0");
		long agreementValue = CustomersListUtils.getClientNumericFieldValue(dependency.customerId, customerCardAgreementSignedFieldNumber);
		// Only exactly 1 counts as a signed agreement; 0 or any other value throws.
		if (agreementValue != 1) {
			throw new NoCustomerContractException();
		}
	}
}
