/*
 * Turns an alignment keyword into a PageGravity once, at construction. applyProperty saves the
 * creator's current gravity and sets the new one, and removeProperty puts the saved gravity back,
 * so applyProperty must run first.
 */
package pl.sellero.sfa.htmltopdf.properties;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.intermediates.PageGravity;

public class AlignProperty extends Property {
    /**
     * Stays null until applyProperty has run.
     */
    PageGravity previousGravity;
    PageGravity gravityToApply;

    public AlignProperty(String propertyValue) {
        super(propertyValue);
        gravityToApply = getGravityToApply(propertyValue);
    }

    @Override
    public void applyProperty(PdfCreatorInterface pci) {
        previousGravity = pci.getPageGravity();
        pci.setPageGravity(gravityToApply);
    }

    @Override
    public void removeProperty(PdfCreatorInterface pci) {
        pci.setPageGravity(previousGravity);
    }

    private PageGravity getGravityToApply(String propertyValue) {
        // Any keyword not listed, including a different case such as "Center", falls back to LEFT.
        PageGravity pageGravity = PageGravity.LEFT;
        switch (propertyValue) {
            case "left":
                pageGravity = PageGravity.LEFT;
                break;
            case "right":
                pageGravity = PageGravity.RIGHT;
                break;
            case "center":
                pageGravity = PageGravity.CENTER;
                break;
            case "justify":
                pageGravity = PageGravity.JUSTIFY;
                break;
        }
        return pageGravity;
    }
}
