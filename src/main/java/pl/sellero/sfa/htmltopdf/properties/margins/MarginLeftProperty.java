/*
 * Moves the printer's left edge right by the margin and narrows the usable width by the same
 * amount while the tag prints. Both values are restored on removal.
 */
package pl.sellero.sfa.htmltopdf.properties.margins;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class MarginLeftProperty extends MarginProperty {

    private int previousWidth;
    private int previousXpos;

    public MarginLeftProperty(String propertyValue) {
        super(propertyValue);
    }

    @Override
    public void applyProperty(PdfCreatorInterface printer) {
        // Saved so removeProperty can put them back, which makes the instance stateful and means
        // it must be applied before it is removed.
        previousWidth = printer.getMaxWidth();
        previousXpos = printer.getPageXstartPos();

        int marginValue = getMarginValue();

        printer.setPageXstartPos(previousXpos + marginValue);
        // Example: with x 20, width 500 and margin 15, the result is x 35 and width 485, so the
        // right edge stays at 520.
        printer.setMaxWidth(previousWidth - marginValue);
    }

    @Override
    public void removeProperty(PdfCreatorInterface printer) {
        printer.setPageXstartPos(previousXpos);
        printer.setMaxWidth(previousWidth);
    }
}
