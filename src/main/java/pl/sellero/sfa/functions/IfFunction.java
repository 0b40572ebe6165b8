/*
 * Evaluates a conditional over other form functions. The first argument is a comparison whose left
 * side is a function, and its outcome picks the second or third argument, which SfiFunctionFactory
 * builds and which is then executed for its side effects. The operators are tried in the order
 * "==", ">", "<", so the first one found in the expression decides how it is split. The returned
 * value is always zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class IfFunction extends SfiFunction {

    public IfFunction(SimpleFormItem item, SfiDependency dependency) {
        super(item, dependency);
    }

    @Override
    public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {
        String[] args = SfiFunctionParser.getArgs(argString);
        if (args.length != 3) {
            throw new SfiFunctionParsingException("Wrong number of arguments: " + args.length + " for IfFunction");
        }
        Bpower2Logs.Companion.i("IfFunction", "args: " + args[0] + " " + args[1] + " " + args[2]);
        boolean res = true;

        //comparison function format IfFunction(CmpFunction,TrueFunction,FalseFunction);
        // eg. IfFunction(GetValue(id60200)==2015,ShowHide(id66200;showsection(id66200s)),ShowHide(id66200;hidesection(id66200s)));
        if (args[0].contains("==")) {
            String[] cmpArgs = args[0].split("==");
            SfiFunction cmpFunction;
            cmpFunction = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), cmpArgs[0]);
            BigDecimal resultVal = cmpFunction.executeFunction(SfiFunctionParser.getArgString(cmpArgs[0]));
            // Equality is textual: the function's BigDecimal is turned into a string and compared
            // with the trimmed right side. For GetValue(id60200)==2015, a result of 2015 matches,
            // but a result that prints as 2015.0 does not.
            res = cmpArgs[1].trim().equals(resultVal.toString());
        } else if (args[0].contains(">")) {
            String[] cmpArgs = args[0].split(">"); //eg. Statistics(visperaSharkBlueAggregate(wz_id,BASKET_SIZE))>0
            SfiFunction cmpFunction;
            BigDecimal resultVal;
            cmpFunction = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), cmpArgs[0]);
            resultVal = cmpFunction.executeFunction(SfiFunctionParser.getArgString(cmpArgs[0]));
            // Greater-than and less-than compare numerically via compareTo, so the right side must
            // parse as a BigDecimal; for example, a result of 3 with ">0" gives true.
            res = resultVal.compareTo(new BigDecimal(cmpArgs[1].trim())) > 0;
        } else if (args[0].contains("<")) {
            String[] cmpArgs = args[0].split("<");
            SfiFunction cmpFunction;
            BigDecimal resultVal;
            cmpFunction = SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), cmpArgs[0]);
            resultVal = cmpFunction.executeFunction(SfiFunctionParser.getArgString(cmpArgs[0]));
            res = resultVal.compareTo(new BigDecimal(cmpArgs[1].trim())) < 0;
        } else {
            throw new SfiFunctionParsingException("First argument for IfFunction is expected to be comparison expression");
        }

        Bpower2Logs.Companion.i("IfFunction ", "executeFunction res " + res);
        // Only the chosen branch runs, and its result is discarded.
        if (res) {
            SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), args[1]).executeFunction(SfiFunctionParser.getArgString(args[1]));
        } else {
            SfiFunctionFactory.getFunction(getCurrentItem(), getDependency(), args[2]).executeFunction(SfiFunctionParser.getArgString(args[2]));
        }

        return BigDecimal.valueOf(0);
    }
}
