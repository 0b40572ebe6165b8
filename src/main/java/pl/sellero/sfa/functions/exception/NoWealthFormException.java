/*
 * Data-less dependency exception with its own serialVersionUID; its messageToShow stays null.
 */
package pl.sellero.sfa.functions.exception;

public class NoWealthFormException extends DependancyException {
    private static final long serialVersionUID = 8092636112448262433L;

    public NoWealthFormException() {
        super();
    }

}
