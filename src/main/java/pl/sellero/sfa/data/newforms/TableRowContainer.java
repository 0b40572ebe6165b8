/*
 * Holds one table row of form items: a header item, an int named utuEnumRoz, and the row's field
 * items in the order of addRowField calls. rowId and title stay 0 and null until their setters
 * run.
 */
package pl.sellero.sfa.data.newforms;

import java.util.Vector;

import pl.sellero.sfa.data.SimpleFormItem;

public class TableRowContainer {
    private int rowId;
    private String title;
    private Vector<SimpleFormItem> rowFields;
    private SimpleFormItem rowHeaderFormItem;
    private int utuEnumRoz;

    public TableRowContainer(int utuEnumRoz, SimpleFormItem rowHeaderFormItem) {
        this.rowHeaderFormItem = rowHeaderFormItem;
        this.utuEnumRoz = utuEnumRoz;
        rowFields = new Vector<SimpleFormItem>();
    }

    public int getRowId() {
        return rowId;
    }

    public String getTitle() {
        return title;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the stored Vector itself, so any change the caller makes alters this row.
     */
    public Vector<SimpleFormItem> getRowFields() {
        return rowFields;
    }

    public void addRowField(SimpleFormItem formItem) {
        rowFields.add(formItem);
    }

    public int getUtuEnumRoz() {
        return utuEnumRoz;
    }

    public SimpleFormItem getRowHeaderFormItem() {
        return rowHeaderFormItem;
    }
}
