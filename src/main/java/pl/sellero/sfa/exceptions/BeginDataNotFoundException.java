/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package pl.sellero.sfa.exceptions;

public class BeginDataNotFoundException extends RuntimeException {
    public BeginDataNotFoundException(String message) {
        super(message);
    }
}
