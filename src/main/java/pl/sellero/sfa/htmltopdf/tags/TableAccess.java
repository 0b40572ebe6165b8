/*
 * Setters through which a table's cell spacing and border size are configured.
 */
package pl.sellero.sfa.htmltopdf.tags;

public interface TableAccess {
    void setCellSpacing(int cellSpacing);

    void setBorder(int borderSize);
}
