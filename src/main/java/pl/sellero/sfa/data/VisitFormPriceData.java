/*
 * Immutable holder of one product's six price values as strings, with Lombok getters, an
 * all-fields constructor and toString.
 */
package pl.sellero.sfa.data;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
@AllArgsConstructor
public class VisitFormPriceData {
    private final String productId;
    private final String priceCnn;
    private final String priceWpp;
    private final String priceCnnMin;
    private final String pricePw;
    private final String pricePwMin;
}
