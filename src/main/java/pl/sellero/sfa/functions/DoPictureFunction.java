/*
 * Defers taking a picture until the user clicks. executeFunction sets the dependency's click
 * action to doPictureNow() and registers the dependency as a click-dependant field of the current
 * item, then returns zero.
 */
package pl.sellero.sfa.functions;

import java.math.BigDecimal;

import pl.sellero.sfa.data.SimpleFormItem;

public class DoPictureFunction extends SfiFunction {

    public DoPictureFunction(SimpleFormItem currentItem, SfiDependency dependency) {
        super(currentItem, dependency);
    }

    /*
     * (non-Javadoc)
     * @see
     * pl.sellero.sfa.functions.SfiFunction#executeFunction(java.lang.String)
     */
    @Override
    public BigDecimal executeFunction(String context) {

        // The action is set before the dependency is registered, so it already carries the action
        // when added.
        getDependency().actionOnClick = "doPictureNow()";
        getCurrentItem().addOnClickDependantField(getDependency());
        return BigDecimal.valueOf(0);
    }

}
