/*
 * Wraps Jini remote events so they print readably. The copy constructor rebuilds an event from any
 * Jini RemoteEvent's source, ID, sequence number and handback, and toString writes those four
 * fields on separate lines.
 */
package casa.JION.event;

import java.rmi.MarshalledObject;

public class RemoteEvent extends net.jini.core.event.RemoteEvent {
	private static final long serialVersionUID = 1L;

	public RemoteEvent(Object source, long eventID, long seqNum, MarshalledObject<Object> handback) {
		super(source, eventID, seqNum, handback);
	}
	
	public RemoteEvent(net.jini.core.event.RemoteEvent remoteEvent) {
		// getRegistrationObject returns the handback, so the copy keeps it unchanged.
		super(remoteEvent.getSource(), remoteEvent.getID(), remoteEvent.getSequenceNumber(), remoteEvent.getRegistrationObject());
	}

	public String toString(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("The event source: " + source.toString() + "\n");
		buffer.append("The event id: " + eventID + "\n");
		buffer.append("The event sequence: " + seqNum + "\n");
		buffer.append("The event handback: " + handback + "\n");
		return buffer.toString();
	}
}
