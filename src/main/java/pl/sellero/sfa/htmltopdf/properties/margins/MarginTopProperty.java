/*
 * Counterpart of the bottom margin. applyProperty passes the margin value to printer.println
 * before the tag's content prints, and removeProperty does nothing.
 */
package pl.sellero.sfa.htmltopdf.properties.margins;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class MarginTopProperty extends MarginProperty {

    public MarginTopProperty(String propertyValue) {
        super(propertyValue);
    }

    @Override
    public void applyProperty(PdfCreatorInterface printer) {
        float marginTop = getMarginValue();

        // If println throws, the error is only logged, so the tag's content still prints.
        try {
            printer.println(marginTop);
        } catch (Exception e) {
            Bpower2Logs.Companion.e("MarginTopProperty", "applyProperty property ex " + e.getMessage());
        }
    }

    @Override
    public void removeProperty(PdfCreatorInterface printer) {

    }
}
