/*
 * Holds the prices and package quantities prepared for one product and customer, together with the
 * two name lines and the ZPL template. ProductInfoPreparer produces it, and it is passed to
 * PrintDataAlertDialog when a scanned product is ready to print.
 */
package pl.sellero.sfa.zebra.model;

import lombok.Getter;
import lombok.ToString;

/**
 * The generated toString includes every field, including the full ZPL template.
 */
@ToString
public class ProductPriceInfo {

    @Getter
    private double lastVisitPrice;
    @Getter
    private double currentVisitPrice;
    @Getter
    private double cnnPrice;
    @Getter
    private double wppPrice;
    @Getter
    private double quantityPerPackage;
    @Getter
    private double quantityPerLiter;
    @Getter
    private String nameLineOne;
    @Getter
    private String nameLineTwo;
    @Getter
    private String zplCode;

    /**
     * The argument order is four prices, then two quantities, then three strings. Because six
     * double parameters sit side by side, swapping two of them still compiles and silently changes
     * which price is shown.
     */
    public ProductPriceInfo(double lastVisitPrice, double currentVisitPrice, double cnnPrice, double wppPrice,
                            double quantityPerPackage, double quantityPerLiter,
                            String nameLineOne, String nameLineTwo, String zplCode) {
        this.lastVisitPrice = lastVisitPrice;
        this.currentVisitPrice = currentVisitPrice;
        this.cnnPrice = cnnPrice;
        this.wppPrice = wppPrice;
        this.quantityPerPackage = quantityPerPackage;
        this.quantityPerLiter = quantityPerLiter;
        this.nameLineOne = nameLineOne;
        this.nameLineTwo = nameLineTwo;
        this.zplCode = zplCode;
    }

}
