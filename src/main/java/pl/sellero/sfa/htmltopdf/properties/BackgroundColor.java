/*
 * Sets the creator's background color from the raw value string and restores the earlier integer
 * color on removal.
 */
package pl.sellero.sfa.htmltopdf.properties;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class BackgroundColor extends Property {
    /**
     * This default is what removeProperty writes back if applyProperty never ran.
     */
    int previousColor = 0xFFFFFF; //default white

    public BackgroundColor(String propertyValue) {
        super(propertyValue);
    }

    @Override
    public void applyProperty(PdfCreatorInterface pci) {
        previousColor = pci.getBackgroundColor();
        pci.setBackgroundColor(propertyValue);
    }

    @Override
    public void removeProperty(PdfCreatorInterface pci) {
        pci.setBackgroundColor(previousColor);
    }
}
