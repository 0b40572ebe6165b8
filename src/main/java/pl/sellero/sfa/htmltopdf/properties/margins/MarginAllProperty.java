/*
 * Applies the same margin on both horizontal sides of a tag's content. applyProperty saves the
 * printer's start x and max width, moves x right by the margin and narrows the width by twice the
 * margin, then calls printer.println with the margin. removeProperty makes the same println call
 * and restores the saved values. Each instance must be applied once before it is removed.
 */
package pl.sellero.sfa.htmltopdf.properties.margins;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class MarginAllProperty extends MarginProperty {

    private int previousWidth;
    private int previousXpos;

    /**
     * Kept as a field so removeProperty passes the same value to println that applyProperty used.
     */
    int marginValue;

    public MarginAllProperty(String propertyValue) {
        super(propertyValue);
        marginValue = 0;
    }

    @Override
    public void applyProperty(PdfCreatorInterface printer) {
        previousWidth = printer.getMaxWidth();
        previousXpos = printer.getPageXstartPos();

        marginValue = getMarginValue();

        printer.setPageXstartPos(previousXpos + marginValue);
        // Example: with x 20, width 500 and margin 10, x becomes 30 and the width 480, so the
        // right edge moves from 520 to 510.
        printer.setMaxWidth(previousWidth - marginValue*2);

        try {
            printer.println(marginValue);
        } catch (Exception e) {
            Bpower2Logs.Companion.e("MarginAllProperty", "applyProperty property ex " + e.getMessage());
        }
    }

    @Override
    public void removeProperty(PdfCreatorInterface printer) {
        try {
            printer.println(marginValue);
        } catch (Exception e) {
            Bpower2Logs.Companion.e("MargintBottomProperty", "remove property ex " + e.getMessage());
        }

        // The fields are only set in applyProperty; if removeProperty ran first, x and width would
        // both be set to 0.
        printer.setPageXstartPos(previousXpos);
        printer.setMaxWidth(previousWidth);
    }
}
