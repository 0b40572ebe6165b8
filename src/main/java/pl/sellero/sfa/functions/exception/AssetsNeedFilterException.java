/*
 * Data-less dependency exception; messageToShow stays null because the implicit no-argument
 * superclass constructor sets nothing.
 */
package pl.sellero.sfa.functions.exception;

public class AssetsNeedFilterException extends DependancyException {
    public AssetsNeedFilterException() {
    }
}
