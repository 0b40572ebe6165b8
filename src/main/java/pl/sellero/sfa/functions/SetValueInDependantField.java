/*
 * Defers a conditional assignment to another field. It stores the arguments, schedules
 * setValueInAnotherFieldNow() for when this item's value changes, and returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SetValueInDependantField extends SfiFunction {

    public SetValueInDependantField(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {
        // SetValueInDependantFieldNow later parses argString as a filter list followed by a value
        // for a match and a value for no match.
        getDependency().argString = args;
        getDependency().actionOnValueChanged = "setValueInAnotherFieldNow()";
        return BigDecimal.ZERO;
    }

}
