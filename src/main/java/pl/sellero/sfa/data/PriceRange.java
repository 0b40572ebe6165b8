/*
 * Holds a product id and price name together with a minimum and maximum price; the values are set
 * once in the constructor, exposed only through getters, and all four are listed by toString.
 */
package pl.sellero.sfa.data;

public class PriceRange {
    private String productId;
    private String priceName;
    private double priceMin;
    private double priceMax;

    public PriceRange(String productId, String priceName, double priceMin, double priceMax) {
        this.productId = productId;
        this.priceName = priceName;
        this.priceMin = priceMin;
        this.priceMax = priceMax;
    }

    @Override
    public String toString() {
        return "PriceRange(productId=" + getProductId() + ", priceName=" + getPriceName() + ", priceMin=" + getPriceMin() + ", priceMax=" + getPriceMax() + ")";
    }

    public String getProductId() {
        return productId;
    }

    public String getPriceName() {
        return priceName;
    }

    public double getPriceMin() {
        return priceMin;
    }

    public double getPriceMax() {
        return priceMax;
    }
}
