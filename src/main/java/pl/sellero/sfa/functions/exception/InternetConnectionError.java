/*
 * Data-less dependency exception that, despite its name, is a checked Exception rather than an
 * Error.
 */
package pl.sellero.sfa.functions.exception;

public class InternetConnectionError extends DependancyException {
    public InternetConnectionError() {
    }
}
