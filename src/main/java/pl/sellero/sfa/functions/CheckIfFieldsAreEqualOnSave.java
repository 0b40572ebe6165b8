/*
 * Defers the field-equality check until the form closes by saving the argument (the other field's
 * id) in the dependency and registering checkIfFieldsAreEqualOnSaveNow() as the close action.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class CheckIfFieldsAreEqualOnSave extends SfiFunction{

	/**
	 * Appended to the function name to form the call text stored as the close action.
	 */
	private final static String FUNCTION_CHAR = "()";

	public CheckIfFieldsAreEqualOnSave(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String functionArgument) throws SfiFunctionParsingException, DependancyException {
		dependency.argString = functionArgument;
		dependency.actionOnClose = "checkIfFieldsAreEqualOnSaveNow" + FUNCTION_CHAR;

		return BigDecimal.ZERO;
	}
}
