/*
 * Narrows the creator's max width to a size resolved against the current max width, and restores
 * that width on removal.
 */
package pl.sellero.sfa.htmltopdf.properties;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class WidthProperty extends SizeModifierProperty {
    private int previousWidth;

    public WidthProperty(String propertyValue) {
        super(propertyValue);
    }

    @Override
    public void applyProperty(PdfCreatorInterface pci) {
        // Saved even when the value resolves to 0 and nothing changes, so removeProperty writes
        // back the width that applyProperty saw.
        previousWidth = pci.getMaxWidth();
        int modifier = getNewValue(propertyValue, previousWidth);
        if (modifier != 0) {
            pci.setMaxWidth(modifier);
        }
    }

    @Override
    public void removeProperty(PdfCreatorInterface pci) {
        pci.setMaxWidth(previousWidth);
    }
}
