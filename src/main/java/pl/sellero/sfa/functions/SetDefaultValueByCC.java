/*
 * Sets the item's default value when a customer field holds an expected value. The arguments,
 * split on commas and trimmed, are the field name, the expected value and the default to apply.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.CustomersList;
import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SetDefaultValueByCC extends SfiFunction {

    public SetDefaultValueByCC(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argStringWithoutFunctionPrefix) throws SfiFunctionParsingException, DependancyException {
        final String[] args = argStringWithoutFunctionPrefix.split(",");
        for (int i = 0; i < args.length; ++i) {
            args[i] = args[i].trim();
        }
        // Fewer than three arguments leaves the item unchanged; extra arguments are ignored.
        if (args.length > 2) {
            String itemValue = CustomersList.getInstance().getCustomerFieldValue(dependency.customerId, args[0]);
            // Exact, case-sensitive comparison. With "f, A, 5" the default becomes "5" only when
            // the customer's field f is "A".
            if (itemValue.equals(args[1])) {
                currentItem.setDefaultValue(args[2]);
            }
        }

        return BigDecimal.valueOf(0);
    }
}
