/*
 * Sets the table's cell spacing from the value's leading digits while the tag prints. On removal
 * the spacing is set to 0, since the previous value is not saved.
 */
package pl.sellero.sfa.htmltopdf.properties.table;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.tags.TableAccess;

public class CellSpacing extends TableProperty {

    public CellSpacing(String propertyValue, TableAccess tableAccess) {
        super(propertyValue, tableAccess);
    }


    @Override
    public void applyProperty(PdfCreatorInterface printer) {
        tableAccess.setCellSpacing(getDimenValue());
    }

    @Override
    public void removeProperty(PdfCreatorInterface printer) {
        tableAccess.setCellSpacing(0);
    }
}
