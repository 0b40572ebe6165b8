/*
 * Limits the creator's max height to a size resolved against the current max height; on removal it
 * calls resetMaxHeight instead of restoring a saved value.
 */
package pl.sellero.sfa.htmltopdf.properties;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class HeightProperty extends SizeModifierProperty {
    public HeightProperty(String propertyValue) {
        super(propertyValue);
    }

    @Override
    public void applyProperty(PdfCreatorInterface pci) {
        int modifier = getNewValue(propertyValue, pci.getMaxHeight());
        // Zero means the value could not be read or resolved to zero, so the height is left as it
        // was.
        if (modifier != 0) {
            pci.setMaxHeight(modifier);
        }
    }

    @Override
    public void removeProperty(PdfCreatorInterface pci) {
        pci.resetMaxHeight();
    }
}
