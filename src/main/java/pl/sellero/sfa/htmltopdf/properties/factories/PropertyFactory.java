/*
 * Contract for turning an attribute or declaration name and its value into a Property, or null.
 */
package pl.sellero.sfa.htmltopdf.properties.factories;

import pl.sellero.sfa.htmltopdf.properties.Property;

public interface PropertyFactory {
    Property getProperty(String key, String propertyValue);
}
