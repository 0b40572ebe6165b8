/*
 * Data-less dependency exception; messageToShow stays null because no message is passed.
 */
package pl.sellero.sfa.functions.exception;

public class FailedTerminationOfCooperationException extends DependancyException {
    public FailedTerminationOfCooperationException() {
    }
}
