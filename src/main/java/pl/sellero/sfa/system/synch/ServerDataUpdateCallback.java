/*
 * Called by ServerDataUpdateWorker when it has finished handling server data.
 */
package pl.sellero.sfa.system.synch;

public interface ServerDataUpdateCallback {

    void showSynchScreen();
}
