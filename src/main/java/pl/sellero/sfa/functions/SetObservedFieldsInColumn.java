/*
 * Registers the current item as an observer of table cells, pairing each comma-separated integer
 * ID with the item's own column ID.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class SetObservedFieldsInColumn extends SfiFunction {

	public SetObservedFieldsInColumn(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {
		String [] ids = args.split(",");
		// Each parsed ID goes in the second argument and the column ID in the third.
		// SetObservedFieldsInRow instead fixes the second argument to the row ID.
		for (String idStr : ids)
			currentItem.getFormDataAccess().registerObserverInTable(currentItem, Integer.parseInt(idStr.trim()), currentItem.getColId());
		return BigDecimal.valueOf(0);
	}

}
