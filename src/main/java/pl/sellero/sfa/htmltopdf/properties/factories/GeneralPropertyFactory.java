/*
 * Maps HTML attribute names, matched case-insensitively, to properties; any unknown name returns
 * null.
 */
package pl.sellero.sfa.htmltopdf.properties.factories;

import pl.sellero.sfa.htmltopdf.properties.AlignProperty;
import pl.sellero.sfa.htmltopdf.properties.BackgroundColor;
import pl.sellero.sfa.htmltopdf.properties.CssStyleProperty;
import pl.sellero.sfa.htmltopdf.properties.Property;
import pl.sellero.sfa.htmltopdf.properties.WidthProperty;
import pl.sellero.sfa.htmltopdf.properties.table.NewPageProperty;

public class GeneralPropertyFactory implements PropertyFactory {
    @Override
    public Property getProperty(String key, String propertyValue) {
        Property property = null;
        switch (key.toLowerCase()) {
            // A style attribute becomes a CssStyleProperty, which in turn sends each of its
            // declarations through CssPropertyFactory.
            case "style":
                property = new CssStyleProperty(propertyValue);
                break;
            case "width":
                // The width attribute goes through the same size resolution as the CSS width
                // declaration.
                property = new WidthProperty(propertyValue);
                break;
            case "align":
                property = new AlignProperty(propertyValue);
                break;
            case "bgcolor":
                property = new BackgroundColor(propertyValue);
                break;
            // The name must lowercase to exactly this marker text to be recognized.
            case "@startnewpage@":
                property = new NewPageProperty(propertyValue);
                break;
        }
        return property;
    }
}
