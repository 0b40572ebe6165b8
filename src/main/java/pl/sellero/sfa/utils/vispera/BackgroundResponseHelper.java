/*
 * Implements ResponseHelper with a handleResult that ignores the result and does nothing.
 */
package pl.sellero.sfa.utils.vispera;

public class BackgroundResponseHelper implements ResponseHelper {

    @Override
    public void handleResult(Integer result) {
    }
}
