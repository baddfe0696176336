package casa.JION.event;

import net.jini.core.lease.Lease;

/**
 * This class represent an event registration. It extends the jini EventRegistration class
 * with its own toString method.
 * @see net.jini.core.event.EventRegistration
 */
public class EventRegistration extends net.jini.core.event.EventRegistration {

	private static final long serialVersionUID = 8142606772964345719L;

	public EventRegistration(long eventID, Object source, Lease lease,
			long seqNum) {
		super(eventID, source, lease, seqNum);
	}
	
	public String toString(){
		StringBuffer buffer = new StringBuffer();
		// The cast throws ClassCastException when the registration holds any lease type other than
		// casa.JION.lease.Lease.
		casa.JION.lease.Lease myLease = (casa.JION.lease.Lease)lease;
		// Throws NullPointerException if the registration was built with a null source.
		buffer.append("The event source: " + source.toString() + "\n");
		buffer.append("The event id: " + eventID + "\n");
		buffer.append("The event sequence: " + seqNum + "\n");
		buffer.append("The event lease: " + myLease + "\n");
		return buffer.toString();
	}

}
