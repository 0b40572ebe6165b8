package pl.sellero.sfa.htmltopdf.properties;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

/**
 * An attribute or style value that changes creator state for one element.
 */
public abstract class Property {
    protected String propertyValue;

    public Property(String propertyValue) {
        this.propertyValue = propertyValue;
    }

    public abstract void applyProperty(PdfCreatorInterface pci);

    /**
     * Expected to be called after applyProperty with the same creator, to undo its change.
     */
    public abstract void removeProperty(PdfCreatorInterface pci);
}
