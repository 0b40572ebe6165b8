/*
 * Loads one value from a table and returns it as a number. The params hold four comma-separated
 * arguments: the first three are trimmed and passed to SetValueNow.loadValueFromTable, and the
 * fourth supplies the where value.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class GetValue extends SfiFunction {

    public GetValue(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException, DependancyException {
        // The split is on plain commas, so a nested function in the fourth argument cannot carry
        // commas of its own without changing the count.
        String[] args = params.split(",");
        if (args.length != 4) {
            throw new IllegalArgumentException("GetValue executeFunction wrong number of args. Recieved " + args.length + " instead of expected 3");
        }

        // If the fourth argument names a known function, that function is evaluated on its
        // argument string. Otherwise the fourth argument must be a literal number, or a
        // NumberFormatException leaves this method.
        SfiFunction function = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), args[3]);
        //column value as BigDecimal
        BigDecimal whereValue = function != null ? function.executeFunction(SfiFunctionParser.getArgString(args[3])) : new BigDecimal(args[3].trim());
        String result = SetValueNow.loadValueFromTable(args[0].trim(), args[1].trim(), args[2].trim(), whereValue.toString());

        BigDecimal resultBigDecimal = BigDecimal.ZERO;
        // A loaded value that is not numeric is logged and returns zero.
        try{
            resultBigDecimal = new BigDecimal(result);
        }catch (NumberFormatException e){
            Bpower2Logs.Companion.e("GetValue", "parsing valueFromTable exception " + e.getMessage());
        }

        return resultBigDecimal;
    }
}
