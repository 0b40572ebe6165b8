/*
 * Compares the current item's value with the value of another field on the same form, whose
 * numeric id is taken from dependency.argString, ignoring letter case. It throws
 * DifferenceFieldsValueException when either field or value is missing or when the values differ,
 * and returns zero otherwise.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.DifferenceFieldsValueException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckIfFieldsAreEqualOnSaveNow extends SfiFunction {

	public CheckIfFieldsAreEqualOnSaveNow(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String functionArgument) throws SfiFunctionParsingException, DependancyException {
		SimpleFormItem firstItem = currentItem;
		// The trimmed argString must be an integer, so " 12 " gives field id 12; a non-numeric
		// string throws NumberFormatException.
		SimpleFormItem secondItem = firstItem.getFormDataAccess().getFormFieldById(Integer.parseInt(dependency.argString.trim()));

		if (isSimpleFormItemValueNotOk(firstItem)
				|| isSimpleFormItemValueNotOk(secondItem)) {
			// If no field has that id, the second label passed to the exception is null.
			throw new DifferenceFieldsValueException(firstItem.getLabel(), secondItem == null ? null : secondItem.getLabel());
		}

		// Both values are lowercased, so "Abc" and "aBC" count as equal.
		String firstValue = firstItem.getValue().toLowerCase();
		String secondValue = secondItem.getValue().toLowerCase();

		if (!firstValue.equals(secondValue)) {
			throw new DifferenceFieldsValueException(firstItem.getLabel(), secondItem.getLabel());
		}

		return BigDecimal.ZERO;
	}

	private boolean isSimpleFormItemValueNotOk(SimpleFormItem item) {
		return item == null || item.getValue() == null;
	}
}
