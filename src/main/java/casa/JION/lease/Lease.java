package casa.JION.lease;

import casa.JION.logger.LoggingSingleton;
import casa.JION.space.JavaSpace;
import casa.JION.space.JavaSpaceSingleton;
import casa.dodwan.docware.Descriptor;

import java.rmi.RemoteException;
import java.util.logging.Level;

import net.jini.core.lease.LeaseDeniedException;
import net.jini.core.lease.UnknownLeaseException;

/**
 * The <tt>Lease</tt> class represents the time period for which JION grants
 * access to an entry within a space. It presides over the renewal, cancellation
 * and serialization of the lease. A lease contains a single entry. The entry
 * controlled by a lease is designed by its entryID. The way the lease value is
 * expressed is defined by its serial_format.
 */
public class Lease implements net.jini.core.lease.Lease {
	/**
	 * Fetched at construction, so leases rebuilt from a descriptor also reach the shared space.
	 */
	private JavaSpace js = JavaSpaceSingleton.getInstance(); 
	
	/**
	 * the ID of the entry to which the Lease is attached.
	 */
	protected String entryID;
	
	/**
	 * The value of the Lease either as a duration or an absolute value.
	 */
	protected long serialForm;
	
	/**
	 * The format in which the Lease duration is expressed. 
	 * <ul>
	 * <li>1: Duration
	 * <li>2: Absolute
	 * </ul>
	 */
	protected int serialFormat = DURATION;
	
	/**
	 * Constructs a Lease for the specified entry duration.
	 * @param entryID 		The entry attached to the Lease.
	 * @param duration	 	The desired duration.
	 */
	public Lease(String entryID, long duration) {
		this.entryID = entryID;
		// Positive durations are kept as given. Lease.ANY becomes Long.MAX_VALUE. Zero and any
		// other negative value are rejected.
		if (duration > 0) 
			serialForm = duration;
		else if (duration == ANY) 
			serialForm = Long.MAX_VALUE;
		else
			throw new IllegalArgumentException 
					("Lease time can be only positive or equal to Lease.ANY");
	}
	
	/**
	 * Creates a lease from descriptor.
	 * 
	 * @param desc Descriptor representing the lease.
	 */
	public Lease(Descriptor desc) {
		// A missing or non-numeric attribute makes valueOf throw NumberFormatException.
		entryID = desc.getAttribute("ENTRY_ID");
		serialForm = Long.valueOf(desc.getAttribute("SERIAL_FORM"));
		serialFormat = Integer.valueOf(desc.getAttribute("SERIAL_FORMAT"));
	}

	/**
	 * Accepts every lease, whatever its implementation.
	 */
	public boolean canBatch(net.jini.core.lease.Lease lease) {
		return true;
	}
	
	public net.jini.core.lease.LeaseMap createLeaseMap(long duration) {
		return new LeaseMap(this, duration);
	}
	
	public long getExpiration() {
		// ABSOLUTE returns the time left. For example, serialForm of now + 40000 returns 40000.
		// The message is logged on every call, including from toString.
		if (serialFormat==ABSOLUTE) {
			LoggingSingleton.getInstance().log(Level.INFO, this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), "Attention!" +
			" you are using Absolute format; donot use it as a Deadline value");
			return serialForm-System.currentTimeMillis(); 
		}
		return serialForm;
	}

	public int getSerialFormat() {
		return serialFormat;
	}

	public void cancel() throws UnknownLeaseException, RemoteException{
		js.doCancel(this);
		
	}

	public void renew(long duration) 
		throws LeaseDeniedException, 
				UnknownLeaseException, 
				RemoteException 
	{
		// Negative durations other than Lease.ANY are rejected. Zero is accepted.
		if (duration < 0 && duration != ANY) throw new IllegalArgumentException 
				("Duration must be positive");
		// Stores an absolute time: 5000 at clock 1,000,000 gives 1,005,000. serialFormat is not
		// changed, so under format 1 getExpiration returns this absolute value as is. As for a
		// write, Lease.ANY, or a duration so long that the sum overflows, never expires.
		serialForm = js.grantedDeadline(duration);
		LoggingSingleton.getInstance().log(Level.INFO, this.getClass().getName(), Thread.currentThread().getStackTrace()[1].getMethodName(), String.valueOf(serialForm));
		// serialForm is already updated when doRenew runs, so it keeps the new value even if
		// doRenew throws.
		js.doRenew(this);
	}

	public void setSerialFormat(int format) {
		// DURATION (1) and ABSOLUTE (2) are the Jini Lease constants.
		if (format!=ABSOLUTE && format!=DURATION) 
			throw new IllegalArgumentException 
				("Format could be set to DURATION or ABSOLUTE only");
		serialFormat = format;
	}

	public String toString() {
		return "Serial_format: " + getSerialFormat() +", Serial_form: " +
			getExpiration() + ", The controlled entry:" + entryID; 
						
	}
	
	/**
	 * Convert the lease into a descriptor.
	 * @return The descriptor
	 */
	public Descriptor leaseToDescriptor() {
		Descriptor desc = new Descriptor();
		desc.setAttribute("ENTRY_ID", entryID);
		desc.setAttribute("SERIAL_FORM", String.valueOf(serialForm));
		desc.setAttribute("SERIAL_FORMAT", String.valueOf(serialFormat));
		return desc;
	}

	public String getEntryID() {
		return entryID;
	}
	
	public static void main(String[] args) {
		try {
			
			System.out.println("helooooooooooooooo");
			Lease lease = new Lease("knkn", 20000000);
			System.out.println(lease);
			lease.renew(40000000);
			lease.setSerialFormat(ABSOLUTE);
			System.out.println(lease);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
