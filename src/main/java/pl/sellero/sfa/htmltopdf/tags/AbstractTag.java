/*
 * Base for tags. printTag parses the tag's header into property objects and applies them to the
 * shared PdfCreatorInterface. It then lets the subclass print, and finally removes the properties
 * in reverse order. Properties that save and restore printer fields, such as the margins, depend
 * on this nesting to leave the printer as they found it.
 */
package pl.sellero.sfa.htmltopdf.tags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pl.sellero.sfa.htmltopdf.parsers.HeaderParser;
import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.Property;
import pl.sellero.sfa.htmltopdf.properties.factories.GeneralPropertyFactory;
import pl.sellero.sfa.htmltopdf.properties.factories.PropertyFactory;

public abstract class AbstractTag implements Tag {

    protected PdfCreatorInterface pdfCreator;
    /**
     * Replaced on every getPropertiesFromHeader call, so it holds the attributes of the most
     * recently parsed header.
     */
    protected Map<String, String> propertiesMap;


    public AbstractTag(PdfCreatorInterface printer) {
        pdfCreator = printer;
    }


    @Override
    public void printTag(String header, String body) throws Exception {
        List<Property> tagProperties = getPropertiesFromHeader(header);
        applyProperties(tagProperties);

        // If print throws, removeProperties is never reached and the applied properties stay in
        // effect on the printer.
        print(header, body);
        removeProperties(tagProperties);
    }

    protected List<Property> getPropertiesFromHeader(String header) {
        List<Property> propertyList = new ArrayList<>();
        propertiesMap = HeaderParser.getPropertiesFormHeader(header);

        PropertyFactory generalPropertyFactory = new GeneralPropertyFactory();

        for (Map.Entry<String, String> entry : propertiesMap.entrySet()) {
            Property generatedProperty = generalPropertyFactory.getProperty(entry.getKey(), entry.getValue());

            // Attributes the factory returns null for produce no property and are skipped.
            if (generatedProperty != null) {
                propertyList.add(generatedProperty);
            }
        }
        return propertyList;
    }

    protected void applyProperties(List<Property> propertyList) {
        for (Property property : propertyList) {
            property.applyProperty(pdfCreator);
        }
    }

    /**
     * Properties are removed in the reverse of the order they were applied.
     */
    protected void removeProperties(List<Property> propertyList) {
        // Reverse order lets overlapping save/restore pairs unwind correctly. Example: margin-left
        // saves width 500 and sets 485, then margin-right saves 485 and sets 470. Removal restores
        // 485 first and then 500.
        for (int i = propertyList.size() - 1; i >= 0; i--) {
            propertyList.get(i).removeProperty(pdfCreator);
        }
    }

    protected abstract void print(String header, String body) throws Exception;
}
