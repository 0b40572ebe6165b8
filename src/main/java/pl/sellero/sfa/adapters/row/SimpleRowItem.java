package pl.sellero.sfa.adapters.row;

/**
 * Simple class that represents one TextView in RecyclerView.
 *
 */
public class SimpleRowItem {
    public String text;
    public boolean isSelected;
    public int itemId; // if needed in rows functionality

    public String extraString1;
    public String extraString2;
    public int extraInt1;

    /**
     * Rows always start unselected, and the extra fields stay null or zero until set.
     */
    public SimpleRowItem(String text, int itemId) {
        this.text = text;
        this.itemId = itemId;
        this.isSelected = false;
    }
}
