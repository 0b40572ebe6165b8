/*
 * Style property for table cells that measures any width declaration against the table width
 * rather than the current max width.
 */
package pl.sellero.sfa.htmltopdf.properties;

import pl.sellero.sfa.htmltopdf.pdfcreators.PdfCreatorInterface;

public class TableFieldCssStyleProperty extends CssStyleProperty {

    private int tableWidth;
    private int defaultColumnWidth;

    public TableFieldCssStyleProperty(CssStyleProperty cssProp, int tableWidth, int defaultColumnWidth) {
        super(cssProp.propertyValue);
        this.tableWidth = tableWidth;
        this.defaultColumnWidth = defaultColumnWidth;
    }

    @Override
    public void applyProperty(PdfCreatorInterface pci) {
        for (int i = 0; i < propertiesList.size(); i++) {
            Property p = propertiesList.get(i);
            if (p instanceof WidthProperty) {
                // On the first apply each WidthProperty is replaced in place by a
                // TableFieldWidthProperty. Later applies and the reverse-order removal then use
                // the table-based version, which restores defaultColumnWidth instead of a saved
                // width.
                p = new TableFieldWidthProperty(p.propertyValue, tableWidth, defaultColumnWidth);
                propertiesList.set(i, p);
            }
            p.applyProperty(pci);
        }
    }

    @Override
    public void removeProperty(PdfCreatorInterface pci) {
        for (int i = propertiesList.size() - 1; i >= 0; i--) {
            propertiesList.get(i).removeProperty(pci);
        }
    }
}
