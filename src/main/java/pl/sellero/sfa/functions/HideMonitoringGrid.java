/*
 * Stores params on the shared dependency and registers "hideMonitoringGridNow()" as the action for
 * both value changes and view creation. It returns null rather than a number and changes nothing
 * on screen itself.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class HideMonitoringGrid extends SfiFunction {

    public HideMonitoringGrid(SimpleFormItem currentItem, SfiDependency dependency){
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String params) throws SfiFunctionParsingException, DependancyException {
        getDependency().argString = params;
        getDependency().actionOnValueChanged = "hideMonitoringGridNow()";
        getDependency().actionOnViewCreated = "hideMonitoringGridNow()";

        return null;
    }
}
