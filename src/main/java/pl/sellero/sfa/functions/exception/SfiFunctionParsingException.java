/*
 * Checked parsing exception outside the DependancyException family that keeps its text in
 * Throwable's standard message.
 */
package pl.sellero.sfa.functions.exception;

public class SfiFunctionParsingException extends Exception {
    private static final long serialVersionUID = -4871103199315021209L;

    public SfiFunctionParsingException(String message) {
        super(message);
    }

}
