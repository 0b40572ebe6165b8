/*
 * Data-less dependency exception; the explicit super() call leaves messageToShow null.
 */
package pl.sellero.sfa.functions.exception;

public class NoCustomerContractException extends DependancyException {

    public NoCustomerContractException() {
        super();
    }
}
