/*
 * Shows or clears a hint on the dependent field from the three-part string stored on the
 * dependency. The first part is the trigger value; the other two are passed to
 * ShowValueFromTableNow to build the message.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class ShowDependentValueFromTableNow extends SfiFunction {

    public  ShowDependentValueFromTableNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {

        String pattern = ",\\s*";
        // Splits on commas and any whitespace after them: "5, A, B" gives ["5", "A", "B"].
        String[] parameters = getDependency().argString.split(pattern);
        // Any count other than three throws an unchecked IllegalArgumentException, not one of the
        // declared exceptions.
        if (parameters.length != 3) {
            throw new IllegalArgumentException("ShowValueFromTableNow wrong number of args " + parameters.length);
        }
        if (parameters[0].equals(currentItem.getValue())) {
            String message = ShowValueFromTableNow.getHintMessage(parameters[1], parameters[2]);
            // A null message leaves the existing hint unchanged instead of clearing it.
            if (message != null) {
                ShowValueFromTableNow.addHintLabel(getDependency().dependentField, message);
            }
        } else {
            // hide hint label
            ShowValueFromTableNow.addHintLabel(getDependency().dependentField, "");
        }

        return BigDecimal.ZERO;
    }
}
