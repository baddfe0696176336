package casa.JION.notify;

import casa.JION.event.RemoteEvent;
import casa.dodwan.message.Message;

/**
 * NotifyListener - interface
 * to notify the listener has received the remote notification
 * @param event - the remote event that was sent.
 */
public interface NotifyListener {
	
	/**
	 * Receives both the carrying message and the event it delivered, so handlers can read either.
	 */
	public void onNotify(Message message, RemoteEvent event);
	
}
