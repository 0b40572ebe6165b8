/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package pl.sellero.sfa.exceptions;

public class MenuItemNotFoundException extends RuntimeException {
    public MenuItemNotFoundException(String message) {
        super(message);
    }
}
