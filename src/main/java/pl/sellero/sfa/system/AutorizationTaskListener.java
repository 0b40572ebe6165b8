/*
 * Receives one of the AuthorizationTask result codes once authorisation finishes.
 */
package pl.sellero.sfa.system;

public interface AutorizationTaskListener {

    void autorizationResult(int result);
}
