package pl.sellero.sfa.data.newforms;

import pl.sellero.sfa.data.SimpleFormItem;

/**
 * One table column: the header item whose field the column shows, its id and title.
 */
public class TableColumnContainer {
    private int columnId;
    private String title;
    private SimpleFormItem columnHeaderFormItem;
    private int utuEnumRoz;

    public TableColumnContainer(int utuEnumRoz, SimpleFormItem columnHeaderFormItem) {
        this.columnHeaderFormItem = columnHeaderFormItem;
        this.utuEnumRoz = utuEnumRoz;
    }

    /**
     * Stays 0 until setColumnId is called. The title likewise stays null until setTitle is called.
     */
    public int getColumnId() {
        return columnId;
    }

    public void setColumnId(int columnId) {
        this.columnId = columnId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getUtuEnumRoz() {
        return utuEnumRoz;
    }

    public SimpleFormItem getColumnHeaderFormItem() {
        return columnHeaderFormItem;
    }
}
