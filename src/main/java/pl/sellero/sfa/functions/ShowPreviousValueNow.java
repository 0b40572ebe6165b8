/*
 * Shows the item's own previous-visit value as the hint of its enclosing TextInputLayout. If the
 * form view's direct parent is any other kind of view, nothing changes; the result is zero.
 */
package pl.sellero.sfa.functions;

import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;
import pl.sellero.sfa.functions.exception.DependancyException;
import pl.sellero.sfa.functions.exception.SfiFunctionParsingException;

public class ShowPreviousValueNow extends SfiFunction {

    public ShowPreviousValueNow(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    @Override
    public BigDecimal executeFunction(String args) throws SfiFunctionParsingException, DependancyException {
        if(currentItem.getFormView().getParent() instanceof TextInputLayout) {
            ((TextInputLayout) currentItem.getFormView().getParent()).setHint(currentItem.getPrevVisitValue());
        }
        return BigDecimal.valueOf(0L);
    }
}
