/*
 * Checked dependency exception whose message to show is passed to DependancyException's
 * messageToShow.
 */
package pl.sellero.sfa.functions.exception;

public class AssetNotFoundException extends DependancyException {
    public AssetNotFoundException(String messageToShow) {
        super(messageToShow);
    }
}
