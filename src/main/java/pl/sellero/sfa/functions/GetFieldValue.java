/*
 * Looks up a form field by the integer id given in params and returns its value parsed as a
 * BigDecimal. A non-numeric id, a failed lookup or a non-numeric value is caught, printed to
 * standard error and returned as zero. As a result, a stored zero and an error look the same to
 * callers.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class GetFieldValue extends SfiFunction {

    public GetFieldValue(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException, DependancyException {
        BigDecimal result = BigDecimal.valueOf(0);

        try {
            int filedId = Integer.parseInt(params.trim());
            result = new BigDecimal(currentItem.getFormDataAccess().getFormFieldById(filedId).getValue());
        } catch (Exception e) {
            System.err.println("GetFieldValue function ex " + e.getMessage());
        }

        return result;
    }
}
