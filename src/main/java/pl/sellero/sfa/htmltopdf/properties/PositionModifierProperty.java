/*
 * Base for properties whose value is a number followed by a unit; subclasses use its helper to
 * split the value.
 */
package pl.sellero.sfa.htmltopdf.properties;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PositionModifierProperty extends Property {

    public PositionModifierProperty(String propertyValue) {
        super(propertyValue);
    }

    protected String[] getValueAndModifier(String propertyValue) {
        String[] result = null;
        propertyValue = propertyValue.trim();
        // For "50 px" the groups are "50" and "px"; for "auto" the first group is empty. Because
        // the pattern can match an empty string, find succeeds on any input.
        Pattern p = Pattern.compile("(\\d*)\\s*(.*)");
        Matcher m = p.matcher(propertyValue);
        if (m.find()) {
            result = new String[2];
            result[0] = m.group(1);
            result[1] = m.group(2);
        }
        return result;
    }


}
