/*
 * Registers the current item as a column observer on two monitoring data sources. The ID lists
 * come from the groups that ZeroMonitoringValuesNow.getFields returns.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;
import java.util.List;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SetObserverForGridColumn extends SfiFunction {

	public SetObserverForGridColumn(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String argString) throws SfiFunctionParsingException, DependancyException {		
		// The first group's comma-separated IDs go to the monitoring data access. An empty list
		// registers nothing.
		List<String> list = ZeroMonitoringValuesNow.getFields(argString);
		if (list.size() > 0)
			for (String idStr : list.get(0).split(","))
				currentItem.getMonitoringDataAccess().registerObserverForColumn(currentItem, Integer.parseInt(idStr.trim()));

		// A second group, if present, goes to the additional monitoring data access. Groups after
		// the second are not read.
		if (list.size() > 1)
			for (String idStr : list.get(1).split(","))
				currentItem.getAdditionalMonitoringDataAccess().registerObserverForColumn(currentItem, Integer.parseInt(idStr.trim()));
		return BigDecimal.valueOf(0);
	}

}
