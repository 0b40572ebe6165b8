/*
 * Runs the lookup deferred by SetTableValue, writes the value it finds into the current item and
 * refreshes the item's view.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.presentation.newform.FormUtils;

public class SetTableValueNow extends SfiFunction {

    public SetTableValueNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {
        // The parts are table, condition column and selected column. Any other count throws
        // IllegalArgumentException.
        String[] ss = getDependency().argString.split(",");
        if (ss.length != 3)
            throw new IllegalArgumentException("SetTableValue executeFunction wrong number of args. Recieved " + ss.length + " instead of expected 3");
        String value;
        // The item's row ID is the value matched, so "T, id, name" on row 5 selects name from T
        // where id = 5. With no match the item gets an empty string.
        value = SetValueNow.loadValueFromTable(ss[0].trim(), ss[1].trim(), ss[2].trim(), "" + currentItem.getRowId());
        currentItem.setNewValue(value);
        FormUtils.updateFormView(currentItem);
        return BigDecimal.ZERO;
    }

}
