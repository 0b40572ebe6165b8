/*
 * Narrows the printer's max width by the margin while the tag prints, leaving the start x
 * unchanged, so only the right edge moves in. removeProperty restores the width saved at apply
 * time.
 */
package pl.sellero.sfa.htmltopdf.properties.margins;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class MarginRigthProperty extends MarginProperty {

    private int previousWidth;

    public MarginRigthProperty(String propertyValue) {
        super(propertyValue);
    }

    @Override
    public void applyProperty(PdfCreatorInterface printer) {
        previousWidth = printer.getMaxWidth();

        int marginValue = getMarginValue();

        printer.setMaxWidth(previousWidth - marginValue);
    }

    @Override
    public void removeProperty(PdfCreatorInterface printer) {
        printer.setMaxWidth(previousWidth);
    }
}
