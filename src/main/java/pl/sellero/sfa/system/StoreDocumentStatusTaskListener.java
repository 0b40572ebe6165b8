/*
 * Callback receiving a status update's success flag and the requested status.
 */
package pl.sellero.sfa.system;

public interface StoreDocumentStatusTaskListener {
	public void updateStatusReady(boolean result, int status);
}
