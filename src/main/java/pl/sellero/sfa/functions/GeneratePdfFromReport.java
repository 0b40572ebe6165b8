/*
 * Defers PDF generation until after the form data is saved. executeFunction stores the report
 * arguments as argString and sets the after-save action to generatePdfFromReportNow(). It returns
 * zero and produces no PDF itself.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class GeneratePdfFromReport extends SfiFunction {

	public GeneratePdfFromReport(SimpleFormItem currentItem, SfiDependency dependency) {
		super(currentItem, dependency);
	}

	@Override
	public BigDecimal executeFunction(String context) throws SfiFunctionParsingException, DependancyException {

		getDependency().argString = context;
        // Setting this action, rather than running the generation now, ties it to the save.
        getDependency().actionAfterDataSaved = "generatePdfFromReportNow()";
        
		return BigDecimal.ZERO;
	}
}
