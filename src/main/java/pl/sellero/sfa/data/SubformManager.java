/*
 * Process-wide registry of subform listeners keyed by subform UUID, with a counter that hands out
 * subform ids. A caller registers a listener under a UUID, closedSubform delivers the result to
 * that listener, and unregisterSubformListener removes it. Closing a subform does not remove its
 * registration.
 */
package pl.sellero.sfa.data;

import java.util.Enumeration;
import java.util.Hashtable;

import pl.sellero.sfa.data.newforms.NewFormData;

public class SubformManager {
	private static SubformManager instance;
	private int lastSubformId = -1;
	private Hashtable<String, SubformListener> subformListeners = new Hashtable<String, SubformListener>();

	private SubformManager() {
		
	}
	
	/**
	 * Creates the single instance on the first call.
	 */
	public static SubformManager getInstance() {
		if(instance == null) {
			instance = new SubformManager();
		}
		return instance;
	}

	/**
	 * Increments before returning, so ids start at 0 and grow by one per call.
	 */
	public int getNextSubformId() {
		return ++lastSubformId;
	}

	public synchronized void registerSubformListener(String subformUuid, SubformListener listener) {
		subformListeners.put(subformUuid, listener);
	}

	public synchronized void unregisterSubformListener(String subformUuid) {
		subformListeners.remove(subformUuid);
	}

	/**
	 * Notifies only the listener registered under exactly this UUID; an unknown UUID notifies no
	 * one.
	 */
	public synchronized void closedSubform(String subformUuid, NewFormData result) {
		Enumeration<String> keys = subformListeners.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			if(subformUuid.equals(key)) {
				SubformListener subformListener = subformListeners .get(key);
				subformListener.subformClosed(subformUuid, result);
			}
		}
	}

	/**
	 * Returns null when no listener is registered under the UUID.
	 */
	public SubformListener getRegisteredListener(String subformUuid) {		
		Enumeration<String> keys = subformListeners.keys();
		while(keys.hasMoreElements()) {
			String key = keys.nextElement();
			if(subformUuid.equals(key)) {
				return subformListeners.get(key);
			}
		}
		return null;
	}

	public interface SubformListener {
		void subformClosed(final String subformUUID, NewFormData result);
	}
}
