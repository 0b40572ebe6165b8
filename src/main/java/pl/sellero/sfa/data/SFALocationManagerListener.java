package pl.sellero.sfa.data;

/**
 * Listener to LocationManager
 */
public interface SFALocationManagerListener {
    /**
     * continue after location is received
     */
    public void continueAction(LocationManagerParams params);
}
