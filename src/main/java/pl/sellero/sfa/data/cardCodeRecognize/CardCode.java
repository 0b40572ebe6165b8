/*
 * Immutable pair of a product id and a card code number, built through the Lombok builder or
 * constructor.
 */
package pl.sellero.sfa.data.cardCodeRecognize;

import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@ToString
@Getter
@RequiredArgsConstructor
@Builder
public class CardCode {
    private final String productId;
    private final String cardCodeNumber;

}
