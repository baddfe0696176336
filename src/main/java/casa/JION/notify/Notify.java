package casa.JION.notify;

import net.jini.core.entry.Entry;

/**
 * Notify - interface 
 * To notify the remote events
 */
public interface Notify {

	/**
	 * Called with the entry carried by a remote event; the parameter type is the Jini Entry.
	 */
	public void onNotify(Entry entry);
}
