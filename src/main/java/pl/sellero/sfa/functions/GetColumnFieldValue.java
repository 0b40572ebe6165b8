/*
 * Reads a table field for the current item's column and returns its value as a BigDecimal. The
 * trimmed params are parsed as the id passed first to getFormTableField, and the column id is
 * passed second. A bad id, a failed lookup or a non-numeric value is printed to standard error and
 * yields zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class GetColumnFieldValue extends SfiFunction {

    public GetColumnFieldValue(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException, DependancyException {
        BigDecimal result = BigDecimal.valueOf(0);

        try {
            int filedId = Integer.parseInt(params.trim());
            result = new BigDecimal(currentItem.getFormDataAccess().getFormTableField(filedId, currentItem.getColId()).getValue());
        } catch (Exception e) {
            System.err.print("GetFieldValue function ex " + e.getMessage());
        }

        return result;
    }
}
