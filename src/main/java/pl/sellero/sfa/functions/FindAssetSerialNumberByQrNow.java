/*
 * Runs the deferred QR lookup set up by FindAssetSerialNumberByQr. It parses the saved argString,
 * not context, and fills the dependent field through AssetsUtils with the selector 2. It returns
 * zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class FindAssetSerialNumberByQrNow extends SfiFunction {

	public FindAssetSerialNumberByQrNow(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String context) throws SfiFunctionParsingException, DependancyException {
		String[] args = getDependency().argString.split(",\\s*");
		boolean stopAutocomplete = false;
		// For argString "1, 1", autocomplete is stopped and the customer-scoped lookup runs. With
		// "1" alone, args has one element and autocomplete stays on.
		if(args.length > 1 && args[1].equals("1")) {
			stopAutocomplete = true;
		}
		// A first value of exactly "1" scopes the lookup to dependency.customerId. Any other value
		// uses the general lookup.
		if(args[0].equals("1")) {			
			AssetsUtils.setCustomerAssetDataFromQr(2, currentItem, dependency.dependentField, dependency.customerId , stopAutocomplete);
		}else {
			AssetsUtils.setAssetDataFromQr(2, currentItem, dependency.dependentField, stopAutocomplete);
		}
		return BigDecimal.valueOf(0);
	}
}
