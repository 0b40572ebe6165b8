/*
 * Stores the argument string and registers showValueDependantLabelNow() for both value change and
 * view creation, so the label is evaluated when the view first appears and again after each edit;
 * returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

/**
 * Pokazuje labela tylko gdy wartość wpisana w polu pasuje do rekordów w tabeli REPO_ELEMENT_WARUNEK_UI
 */
public class ShowValueDependantLabel extends SfiFunction {

    public ShowValueDependantLabel(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args)
            throws SfiFunctionParsingException, DependancyException {

        this.getDependency().argString = args;
        this.getDependency().actionOnValueChanged = "showValueDependantLabelNow()";
        this.getDependency().actionOnViewCreated = "showValueDependantLabelNow()";

        return BigDecimal.ZERO;
    }


}
