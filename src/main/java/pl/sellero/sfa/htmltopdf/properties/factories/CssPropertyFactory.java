/*
 * Maps a CSS declaration name, matched case-insensitively, to the Property subclass that handles
 * it, and passes the value on unparsed. Only width, height, text-align and the five margin names
 * are recognized. Any other name returns null, and CssStyleProperty then drops that declaration.
 */
package pl.sellero.sfa.htmltopdf.properties.factories;

import pl.sellero.sfa.htmltopdf.properties.AlignProperty;
import pl.sellero.sfa.htmltopdf.properties.HeightProperty;
import pl.sellero.sfa.htmltopdf.properties.Property;
import pl.sellero.sfa.htmltopdf.properties.WidthProperty;
import pl.sellero.sfa.htmltopdf.properties.margins.MarginAllProperty;
import pl.sellero.sfa.htmltopdf.properties.margins.MarginBottomProperty;
import pl.sellero.sfa.htmltopdf.properties.margins.MarginLeftProperty;
import pl.sellero.sfa.htmltopdf.properties.margins.MarginRigthProperty;
import pl.sellero.sfa.htmltopdf.properties.margins.MarginTopProperty;

public class CssPropertyFactory implements PropertyFactory {

    @Override
    public Property getProperty(String key, String propertyValue) {
        Property property = null;
        // Only the name is lowercased; a value such as "Center" reaches AlignProperty unchanged
        // and turns into LEFT there.
        switch (key.toLowerCase()) {
            case "width":
                property = new WidthProperty(propertyValue);
                break;
            case "margin-left":
                property = new MarginLeftProperty(propertyValue);
                break;
            case "margin-top":
                property = new MarginTopProperty(propertyValue);
                break;
            case "margin-right":
                property = new MarginRigthProperty(propertyValue);
                break;
            case "margin-bottom":
                property = new MarginBottomProperty(propertyValue);
                break;
            // The shorthand goes to a single MarginAllProperty with the whole value string; it is
            // not split into the four side properties here.
            case "margin":
                property = new MarginAllProperty(propertyValue);
                break;
            case "height":
                property = new HeightProperty(propertyValue);
                break;
            case "text-align":
                property = new AlignProperty(propertyValue);
                break;
        }

        return property;
    }
}
