/*
 * Sets the border of the table reached through tableAccess to the value's leading integer while
 * the tag prints. On removal it resets the border to 0 instead of restoring an earlier value.
 */
package pl.sellero.sfa.htmltopdf.properties.table;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;
import pl.sellero.sfa.htmltopdf.tags.TableAccess;

public class BorderProperty extends TableProperty {

    public BorderProperty(String propertyValue, TableAccess tableAccess) {
        super(propertyValue, tableAccess);
    }

    @Override
    public void applyProperty(PdfCreatorInterface printer) {
       tableAccess.setBorder(getDimenValue());
    }

    @Override
    public void removeProperty(PdfCreatorInterface printer) {
        tableAccess.setBorder(0);
    }

}
