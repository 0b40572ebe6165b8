/*
 * Asks the printer for a new page when applied; removal does nothing.
 */
package pl.sellero.sfa.htmltopdf.properties.table;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.properties.Property;

public class NewPageProperty extends Property {

    public NewPageProperty(String propertyValue) {
        super(propertyValue);
    }

    @Override
    public void applyProperty(PdfCreatorInterface printer) {

        // Exceptions from addNewPage are discarded, so a failed page break does not stop the other
        // properties or the tag from printing.
        try {
            printer.addNewPage();
        } catch(Exception e){
            // failures are ignored
        }
    }

    @Override
    public void removeProperty(PdfCreatorInterface printer) {

    }

}
