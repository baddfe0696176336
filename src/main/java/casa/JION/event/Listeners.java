package casa.JION.event;

import java.util.HashMap;

import net.jini.core.event.RemoteEventListener;

/**
 * This class represent the static HashMap of Event listeners.
 * This map contains the registered listeners. It is meant to serve
 * as a central pool of listeners.
 * The keys of the Map are strings and the values are the references
 * of the actual RemoteListener.
 */
public class Listeners {
	/**
	 * Stays null until getListener is first called.
	 */
	private static HashMap<String,RemoteEventListener> mylisteners = null;
	
	/**
	 * Private constructor of the listener. This class must not be 
	 * instantiated.
	 */
	private Listeners() {};
	
	/**
	 * Gets the internal structure of listeners.
	 * @return A map of registered listeners.
	 */
	public static HashMap<String,RemoteEventListener> getListener() {
		// Created on the first call. Every later caller gets the same map, which is not
		// synchronized.
		if (mylisteners == null) {
			mylisteners = new HashMap<String,RemoteEventListener>();
		}
		return mylisteners;
	}
	
	
}
