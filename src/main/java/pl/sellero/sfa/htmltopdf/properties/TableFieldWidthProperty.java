/*
 * Sets a cell's max width to a size resolved against the table width, and on removal sets it to
 * the fixed column width, so nothing is saved between the two calls.
 */
package pl.sellero.sfa.htmltopdf.properties;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class TableFieldWidthProperty extends SizeModifierProperty {
    private int tableWidth;
    private int defaultColumnWidth;

    public TableFieldWidthProperty(String propertyValue, int tableWidth,  int defaultColumnWidth) {
        super(propertyValue);
        this.tableWidth = tableWidth;
        this.defaultColumnWidth = defaultColumnWidth;
    }

    @Override
    public void applyProperty(PdfCreatorInterface pci) {
        int modifier = getNewValue(propertyValue,tableWidth);
        // A zero result from a value that cannot be read leaves the width as it was.
        if (modifier != 0) {
            pci.setMaxWidth(modifier);
        }

    }

    @Override
    public void removeProperty(PdfCreatorInterface pci) {
        pci.setMaxWidth(defaultColumnWidth);
    }
}
