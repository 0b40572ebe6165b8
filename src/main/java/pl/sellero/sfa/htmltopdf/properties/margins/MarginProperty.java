/*
 * Base for the margin properties; it turns the property's text into an integer margin that
 * subclasses push into the printer.
 */
package pl.sellero.sfa.htmltopdf.properties.margins;

import pl.sellero.sfa.htmltopdf.properties.PositionModifierProperty;

public abstract class MarginProperty extends PositionModifierProperty {

    public MarginProperty(String propertyValue) {
        super(propertyValue);
    }

    /**
     * Splits the value with getValueAndModifier into a number and a unit. When the split gives
     * "10" and "px", the result is 20; with any other unit the number is used as it is.
     */
    protected int getMarginValue() {
        String[] valueSplitted = getValueAndModifier(propertyValue);
        int marginValue = 0;

        // The result stays 0 in several cases: a null split, a number that is not an integer, a
        // null unit (a switch on null throws) or an array with fewer than two items. Each of these
        // is caught below.
        if (valueSplitted != null) {
            try {
                int value = Integer.parseInt(valueSplitted[0]);
                String modifier = valueSplitted[1];

                switch (modifier) {
                    case "px":
                        marginValue = getAbsoluteValue(value, 2);
                        break;
                    default:
                        marginValue = getAbsoluteValue(value, 1);
                        break;
                }

            } catch (Exception e) {
                System.err.println("Width property getNewWidth ex " + e.getMessage());
            }
        }
        return marginValue;
    }

    private int getAbsoluteValue(int value, int defaultUnit) {
        return value * defaultUnit;
    }
}
