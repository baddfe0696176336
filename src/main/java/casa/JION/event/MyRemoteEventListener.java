package casa.JION.event;

import casa.JION.logger.LoggingSingleton;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.jini.core.event.RemoteEventListener;
import net.jini.core.event.UnknownEventException;

/**
 * An example that illustrate how a listener will react to an event. This 
 * class must be modified by the programmer in order to implement customized
 * reactions.
 * @see net.jini.core.event.RemoteEventListener
 */
public class MyRemoteEventListener implements RemoteEventListener {

	/**
	 * Place holder method for a notification. This method logs the
	 * received RemoteEvent.
	 */
	public void notify(net.jini.core.event.RemoteEvent theEvent) throws UnknownEventException, RemoteException {
		// Wrapping the event in the local RemoteEvent makes the second log line print source, id,
		// sequence and handback.
		RemoteEvent myEvent = new RemoteEvent(theEvent);
		// Element 1 of the stack trace names this method (notify); element 0 is getStackTrace
		// itself.
		LoggingSingleton.getInstance().log(Level.INFO, this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "New event");
		
		LoggingSingleton.getInstance().log(Level.INFO, this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), myEvent.toString());
	}
}
