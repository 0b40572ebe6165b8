/*
 * Data-less dependency exception with its own serialVersionUID; its messageToShow stays null.
 */
package pl.sellero.sfa.functions.exception;

public class NoSubstituteException extends DependancyException {
    private static final long serialVersionUID = -4897406261182816862L;

    public NoSubstituteException() {
        super();
    }

}
