/*
 * Base for table attributes. It holds the TableAccess that subclasses write to and parses the
 * property text into an integer.
 */
package pl.sellero.sfa.htmltopdf.properties.table;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.sellero.sfa.htmltopdf.properties.Property;
import pl.sellero.sfa.htmltopdf.tags.TableAccess;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public abstract class TableProperty extends Property {

    protected TableAccess tableAccess;

    public TableProperty(String propertyValue, TableAccess table) {
        super(propertyValue);
        tableAccess = table;
    }

    /**
     * Trims propertyValue in place, then reads its leading digits: " 2px " gives 2. A value
     * starting with a non-digit such as "-3" matches with an empty group, so parseInt throws, the
     * error is logged and 0 is returned.
     */
    protected int getDimenValue() {
        propertyValue = propertyValue.trim();
        Pattern p = Pattern.compile("(\\d*).*");
        Matcher m = p.matcher(propertyValue);

        int dimenVal = 0;

        if (m.find()) {
            try {
                dimenVal = Integer.parseInt(m.group(1));
            } catch (Exception e) {
                Bpower2Logs.Companion.e("TableProperty", "getDimaenValue ex " + e.getMessage());
            }
        }

        return dimenVal;
    }
}
