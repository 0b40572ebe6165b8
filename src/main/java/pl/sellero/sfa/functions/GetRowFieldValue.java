/*
 * Reads a table field in the current item's row and returns its value as a BigDecimal. The row id
 * is passed first to getFormTableField, and the trimmed params, parsed as an integer, are passed
 * second. Any exception is printed to standard error and turns the result into zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class GetRowFieldValue extends SfiFunction {

    public GetRowFieldValue(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException, DependancyException {
        BigDecimal result = BigDecimal.valueOf(0);

        try {
            int filedId = Integer.parseInt(params.trim());
            result = new BigDecimal(currentItem.getFormDataAccess().getFormTableField(currentItem.getRowId(), filedId).getValue());
        } catch (Exception e) {
            System.err.print("GetFieldValue function ex " + e.getMessage());
        }

        return result;
    }
}
