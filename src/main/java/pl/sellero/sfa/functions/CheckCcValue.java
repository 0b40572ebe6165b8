/*
 * Compares a customer field with an expected value. The arguments are "fieldName,expected". The
 * field is looked up for the dependency's customer. The result is 1 when the trimmed expected text
 * matches it case-insensitively, and 0 otherwise.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckCcValue extends SfiFunction {

	public CheckCcValue(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String functionArgsString) throws SfiFunctionParsingException, DependancyException {
		
		String[] args = functionArgsString.split(",");
		// Exactly two parts are required, so a comma inside the expected value makes this throw.
		if (args.length != 2) {
            throw new IllegalArgumentException("CheckCcValue args length != 2");
        }
		
		String attrValue = CustomersList.getInstance().getCustomerFieldValue( getDependency().customerId, args[0] );
		
		return args[1].trim().equalsIgnoreCase(attrValue) ? BigDecimal.ONE : BigDecimal.ZERO;
	}

}
