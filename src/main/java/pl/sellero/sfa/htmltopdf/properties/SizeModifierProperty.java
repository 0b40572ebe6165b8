/*
 * Turns a size string into an integer that never goes above a reference value, for the width and
 * height properties.
 */
package pl.sellero.sfa.htmltopdf.properties;

public abstract class SizeModifierProperty extends PositionModifierProperty {
    public SizeModifierProperty(String propertyValue) {
        super(propertyValue);
    }

    /**
     * Returns 0 when the number is missing or not an int, because parseInt throws and the
     * exception is caught; callers read 0 as no change.
     */
    protected int getNewValue(String propertyValue, int oldValue) {
        int newPropertyValue = 0;
        String[] valueAndModifier = getValueAndModifier(propertyValue);

        if (valueAndModifier != null) {
            try {
                int value = Integer.parseInt(valueAndModifier[0]);
                String proportion = valueAndModifier[1];
                switch (proportion) {
                    case "%":
                        newPropertyValue = getValueFromPercentage(value, oldValue);
                        break;
                    case "px":
                        // Pixel values are doubled before the cap: with an old value of 100,
                        // "30px" gives 60 and "80px" gives 100.
                        newPropertyValue = getAbsoluteValue(value, 2, oldValue);
                        break;
                    default:
                        // Any other unit, or none, is used as is, so "30" gives 30.
                        newPropertyValue = getAbsoluteValue(value, 1, oldValue);
                }


            } catch (Exception ex) {
                System.err.println("Width property getNewWidth ex " + ex.getMessage());
            }
        }
        return newPropertyValue;
    }

    protected int getValueFromPercentage(int value, int oldValue) {
        // Percentages above 100 count as 100: 150% of 400 gives 400, and 25% of 400 gives 100.
        return oldValue * (value > 100 ? 100 : value) / 100;
    }

    protected int getAbsoluteValue(int value, int defaultUnit, int oldValue) {
        value = value * defaultUnit;
        if (value > oldValue) {
            value = oldValue;
        }
        return value;
    }
}
