/*
 * Immutable holder pairing a product name and its promotion start and end, kept as strings, with
 * an integer priority. All four fields are set once in the constructor.
 */
package pl.sellero.sfa.adapters.row;

public class ItemPriority {

    public final String productName;
    public final String promotionFrom;
    public final String promotionTo;
    public final int priority;

    public ItemPriority ( String productName, String promotionFrom, String promotionTo, int priority ) {
        this.productName = productName;
        this.promotionFrom = promotionFrom;
        this.promotionTo = promotionTo;
        this.priority = priority;
    }

}
