/*
 * Defers a QR-based serial number lookup. It stores the arguments as argString and sets both the
 * focus-lost action and the on-request action to findAssetSerialNumberByQRNow(). It returns zero
 * without looking anything up.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class FindAssetSerialNumberByQr extends SfiFunction {

	public FindAssetSerialNumberByQr(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String context) throws SfiFunctionParsingException, DependancyException {
		getDependency().actionOnFocusLost = "findAssetSerialNumberByQRNow()";
        // Both triggers run the same deferred call, so either can start the lookup.
        getDependency().actionOnRequest = "findAssetSerialNumberByQRNow()";
        getDependency().argString = context;
		return BigDecimal.valueOf(0);
	}
}
