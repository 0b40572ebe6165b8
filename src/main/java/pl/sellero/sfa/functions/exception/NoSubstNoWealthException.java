/*
 * Data-less dependency exception with its own serialVersionUID; its messageToShow stays null.
 */
package pl.sellero.sfa.functions.exception;

public class NoSubstNoWealthException extends DependancyException {
    private static final long serialVersionUID = -4469697593157337514L;

    public NoSubstNoWealthException() {
        super();
    }

}
