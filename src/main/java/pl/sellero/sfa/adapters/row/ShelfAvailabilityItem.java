/*
 * Pairs a shelf id with a flag saying whether that shelf is available.
 */
package pl.sellero.sfa.adapters.row;

/**
 * Data holder
 */

public class ShelfAvailabilityItem {

    public String shelfId;
    public boolean available;

    public ShelfAvailabilityItem(String shelfId, boolean available) {
        this.shelfId = shelfId;
        this.available = available;
    }
}
