/*
 * Acts only on removal, after the tag's content has printed. removeProperty passes the margin
 * value to printer.println, while applyProperty does nothing.
 */
package pl.sellero.sfa.htmltopdf.properties.margins;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.utils.sql.Bpower2Logs;

public class MarginBottomProperty extends MarginProperty {

    public MarginBottomProperty(String propertyValue) {
        super(propertyValue);
    }

    @Override
    public void applyProperty(PdfCreatorInterface printer) {

    }

    @Override
    public void removeProperty(PdfCreatorInterface printer) {
        // Computed here because nothing is stored at apply time; errors from println are only
        // logged.
        float marginBottom = getMarginValue();

        try {
            printer.println(marginBottom);
        } catch (Exception e) {
            Bpower2Logs.Companion.e("MargintBottomProperty", "remove property ex " + e.getMessage());
        }
    }
}
