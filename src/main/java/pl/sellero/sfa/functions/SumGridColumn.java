/*
 * Registers grid column summing on the item's dependency. It keeps the argument string and points
 * the value-changed, before-save and on-request actions at sumGridColumnNow(). It also marks the
 * dependency's row as disabled in the monitoring data access. The summing itself is left to those
 * actions, and this call returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SumGridColumn extends SfiFunction {


    private static final String FUNCTION_CHAR = "()";

    public SumGridColumn(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String arg) throws SfiFunctionParsingException, DependancyException {
        getDependency().argString = arg;
        getDependency().actionOnValueChanged = "sumGridColumnNow" + FUNCTION_CHAR;
        getDependency().actionBeforeSave = "sumGridColumnNow" + FUNCTION_CHAR;
        getDependency().actionOnRequest = "sumGridColumnNow" + FUNCTION_CHAR;
        currentItem.getMonitoringDataAccess().setIdOfRowToDisabled(String.valueOf(getDependency().rowId));

        return BigDecimal.ZERO;
    }

}
