/*
 * Builds table-level properties from attribute names, matched case-insensitively, and hands each
 * one the TableAccess so it can work on the table's own values. Because it takes that extra
 * argument it does not implement PropertyFactory. Unknown names return null.
 */
package pl.sellero.sfa.htmltopdf.properties.factories;

import pl.sellero.sfa.htmltopdf.properties.Property;
import pl.sellero.sfa.htmltopdf.properties.table.BorderProperty;
import pl.sellero.sfa.htmltopdf.properties.table.CellSpacing;
import pl.sellero.sfa.htmltopdf.tags.TableAccess;

public class TablePropertyFactory {

    public Property getProperty(String key, String propertyValue, TableAccess tableValues ) {
        Property property = null;
        switch (key.toLowerCase()) {
            case "border":
                property = new BorderProperty(propertyValue, tableValues);
                break;
            case "cellspacing":
                property = new CellSpacing(propertyValue,tableValues);
                break;
        }
        return property;
    }
}
