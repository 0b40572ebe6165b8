/*
 * Pre-fills the current item with an asset number from the customer's data when the view is
 * created. It works like FindAssetCoolerNumber, but passes the selector 2 to
 * getAssetNumberByCustomer. If a number is found, it schedules setFieldValueOnStartAppNamespace()
 * with that number and returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class FindAssetSerialNumber extends SfiFunction {

	public FindAssetSerialNumber(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String context) throws SfiFunctionParsingException, DependancyException {
		String[] args = context.split(",\\s*");
		// With context "1, 1", args is ["1", "1"]. The lookup gets "1", the selector 2 and the
		// client id as text.
		String assetNum = AssetsUtils.getAssetNumberByCustomer(args[0], 2, "" + currentItem.getNewFormAccesss().getClientWithAssetId());
		// A null, empty or "null" result leaves the dependency unchanged.
		if(assetNum != null && !assetNum.equalsIgnoreCase("null") && assetNum.length() > 0) {
			getDependency().argString = assetNum;
            getDependency().actionOnViewCreated = "setFieldValueOnStartAppNamespace()";
            // The second argument "1" makes the item read-only.
            if(args.length > 1 && args[1].equals("1")) {
            	currentItem.setEditable(false);
            }
		}
		return BigDecimal.valueOf(0);
	}
}
