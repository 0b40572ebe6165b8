/*
 * Holds one eagerly created instance, reachable only through getInstance, that exposes a
 * SynchronizationEvent through a getter.
 */
package pl.sellero.sfa.system;

import pl.sellero.sfa.data.SynchronizationEvent;

public class SynchronizationListener {
    private static SynchronizationListener instance = new SynchronizationListener();

    public static SynchronizationListener getInstance() {
        return instance;
    }

    private SynchronizationEvent event;

    public SynchronizationEvent getSynchronizationEvent() {
        return event;
    }

    private SynchronizationListener() {

    }
}
