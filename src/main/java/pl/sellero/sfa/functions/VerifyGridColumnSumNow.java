/*
 * Checks a form field's number against the sum of monitored grid columns and throws
 * SumTooHighException when the sum is larger. executeFunction splits the dependency argument into
 * a severity and a field list and resolves column labels for the message. It then calls
 * verifyColumnSum, which adds getColumnSum results for the main grid and the additional grid. A
 * flag on the form access object lets one check be skipped, and the flag is cleared after every
 * pass that does not throw.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;
import java.util.List;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.fragments.RecyclerMonitoringFragment;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;
import pl.sellero.sfa.functions.exception.SumTooHighException;

public class VerifyGridColumnSumNow extends SfiFunction {
	public VerifyGridColumnSumNow(SimpleFormItem currentItem,
			SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String formField) throws SfiFunctionParsingException, DependancyException {
		System.err.println("VerifyGridColumnSumNow executeFunction "
				+ this.getDependency().argString);

		// The argument must contain a comma. Text before the first comma is the severity and the
		// rest is the field list. Without a comma, indexOf returns -1 and substring throws.
		int indexOfComma = this.getDependency().argString.indexOf(',');
		
		String severityString = this.getDependency().argString.substring(0,
				indexOfComma).trim();		
		
		List<String> targetFields = ZeroMonitoringValuesNow.getFields(this.getDependency().argString
				.substring(indexOfComma + 1,
						this.getDependency().argString.length()).trim());
		
		String targetFieldsNames  = ZeroMonitoringValuesNow.getColumnNames(targetFields,
				currentItem.getMonitoringDataAccess(),
				currentItem.getAdditionalMonitoringDataAccess());

		
		// An empty field value skips the check, so nothing is parsed. Example: a value of 10
		// against column sums of 6 and 5 gives 11, so the exception is thrown, and a severity of
		// "1" passes true as its first argument.
		if (!currentItem.getValue().trim().isEmpty() && !currentItem.getNewFormAccesss().isIgnoreSumTooHigh() && !verifyColumnSum(targetFields))	{
			throw new SumTooHighException(
					severityString.equals("1"),
					targetFieldsNames,
					currentItem.getLabel().replaceAll(" \\(\\*\\)", ""));
		}
		// Reached only when nothing was thrown, so a set ignore flag suppresses exactly one check.
		currentItem.getNewFormAccesss().setIgnoreSumTooHigh(false);


		// The result is always zero; the function takes effect only through the exception.
		return BigDecimal.ZERO;
	}

	private boolean verifyColumnSum(List<String> byFiledIds) {
		int result = 0;

		// only the main grid (first entry) and the additional grid (second entry) are summed
		for (int i = 0; i < byFiledIds.size() && i < 2; i++) {
			int columnSum = 0;
			if (i == 0) {
				columnSum = getColumnSum(byFiledIds.get(i),
						currentItem.getMonitoringDataAccess());
			} else {
				columnSum = getColumnSum(byFiledIds.get(i),
						currentItem.getAdditionalMonitoringDataAccess());
			}
			
			result += columnSum;
		}
		
		// The value is parsed after trimming. Any non-integer text throws NumberFormatException.
		int mainFieldValue = Integer.parseInt(currentItem.getValue().trim());

		// An equal sum passes; only a total above the value fails.
		return mainFieldValue >= result;
	}

	private static int getColumnSum(String monitoredColumn,
			RecyclerMonitoringFragment.MonitoringDataAccess monitoringDataAccess) {
		int result = 0;

		// monitored column might contain multiple column ids
		String[] extractedColumnIds = monitoredColumn.trim().split(",");
		for (String singleColumnId : extractedColumnIds) {
			result += monitoringDataAccess.sumColumnValues(Integer
					.parseInt(singleColumnId.trim()));
		}

		return result;
	}
	
	/**
	 * Builds a quoted, comma-separated list of labels such as "A", "B", skipping ids that have no
	 * form field.
	 */
	public static String getColumnsNames(String monitoredColumn,
			RecyclerMonitoringFragment.MonitoringDataAccess monitoringDataAccess) {
		
		StringBuilder sbRms = new StringBuilder();
		
		// monitored column might contain multiple column ids
		String[] extractedColumnIds = monitoredColumn.trim().split(",");
		
		for (String singleColumnId : extractedColumnIds) {
			SimpleFormItem itemRms = monitoringDataAccess.getFormFieldById(Integer
					.parseInt(singleColumnId.trim()));

			if (itemRms != null) {	
				sbRms.append("\"");
				sbRms.append(itemRms.getLabel());
				sbRms.append("\"");
				sbRms.append(", "); 
				}

		}

		// Drops the final ", " separator. When no label was found, the result is an empty string.
		return sbRms.length() > 0 ? sbRms.substring(0, sbRms.length() - 2): "";
	}

}
