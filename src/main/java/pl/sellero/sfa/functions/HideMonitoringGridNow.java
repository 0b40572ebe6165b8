/*
 * Shows or hides the monitoring grid based on the current item's value. The comma-separated
 * argString saved on the dependency is checked entry by entry, and a match on any entry hides the
 * grid. Returns null.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class HideMonitoringGridNow extends SfiFunction {

    public HideMonitoringGridNow(SimpleFormItem currentItem, SfiDependency dependency){
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException, DependancyException {
        hideMonitoringGrid(getDependency().argString, getCurrentItem());
        return null;
    }

    /**
     * For argString "A, null, B" the entries become "A", "", "B". An item value of "" or "B" hides
     * the grid, while "C" shows it. Matching uses case-sensitive equals.
     */
    private static void hideMonitoringGrid(String paramsFromSfs, SimpleFormItem node) {
        String[] values = paramsFromSfs.split(",");

        boolean showMonitoringGrid = true;
        for(String val : values) {
            val = val.trim();
            if(val.equalsIgnoreCase("null"))
                val = "";
            if(val.equals(node.getValue())) {
                showMonitoringGrid = false;
                break;
            }
        }
        // showGrid is called on every run with true or false, so a grid hidden earlier is shown
        // again once the value leaves the list.
        node.getNewFormAccesss().showGrid(showMonitoringGrid);
    }
}
