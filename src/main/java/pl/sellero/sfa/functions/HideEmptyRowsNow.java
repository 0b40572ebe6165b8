package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

/**
 * Runs when the item's table is created: the form's grids show only the rows in which at least
 * one of the fields listed by hideEmptyRows (ids in the dependency's argString) has a value.
 */
public class HideEmptyRowsNow extends SfiFunction {

    public HideEmptyRowsNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    /**
     * The argString passed in is not used. A field id that is not a number throws
     * NumberFormatException. Always returns zero.
     */
    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException, DependancyException {
        String[] args = SfiFunctionParser.getArgs(getDependency().argString);
        int[] fieldIds = new int[args.length];
        for (int i = 0; i < args.length; i++) {
            fieldIds[i] = Integer.parseInt(args[i]);
        }
        getCurrentItem().getNewFormAccesss().hideEmptyRowsInTable(fieldIds);
        return BigDecimal.ZERO;
    }
}
