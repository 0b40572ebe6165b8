/*
 * Immutable record of one card number range, from startRange to endRange, with its id, active flag
 * and document type.
 */
package pl.sellero.sfa.data.cardCodeRecognize;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
@AllArgsConstructor
public class CardCodeValidateData {
    private final String cardId;
    private final Long startRange;
    private final Long endRange;
    private final Boolean isActive;
    private final String docType;
}
