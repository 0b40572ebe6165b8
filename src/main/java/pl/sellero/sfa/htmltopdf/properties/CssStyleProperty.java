/*
 * Turns an inline style string into child properties that are applied and removed as one group.
 */
package pl.sellero.sfa.htmltopdf.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.sellero.sfa.htmltopdf.parsers.CssParser;
import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.factories.CssPropertyFactory;
import pl.sellero.sfa.htmltopdf.properties.factories.PropertyFactory;

public class CssStyleProperty extends Property {
    List<Property> propertiesList;

    public CssStyleProperty(String propertyValue) {
        super(propertyValue);
        // Each parsed name and value goes through CssPropertyFactory; names it does not handle
        // come back null and are left out, so unsupported declarations have no effect.
        Map<String, String> props = CssParser.getCssProperties(propertyValue);
        PropertyFactory pf = new CssPropertyFactory();
        propertiesList = new ArrayList<>();
        for (Map.Entry<String, String> prop : props.entrySet()) {
            Property cssProperty = pf.getProperty(prop.getKey(), prop.getValue());
            if (cssProperty != null) {
                propertiesList.add(cssProperty);
            }
        }
    }

    @Override
    public void applyProperty(PdfCreatorInterface pci) {
        for (Property p : propertiesList) {
            p.applyProperty(pci);
        }
    }

    @Override
    public void removeProperty(PdfCreatorInterface pci) {
        // Removal runs in reverse order so each child undoes its change against the state it saw;
        // if two children change the same setting, the first child's saved value is the one left
        // in place.
        for (int i = propertiesList.size() - 1; i >= 0; i--) {
            propertiesList.get(i).removeProperty(pci);
        }
    }
}
