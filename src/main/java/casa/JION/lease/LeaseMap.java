/*
 * Maps leases to requested renewal durations so they can be renewed or cancelled as a batch. put
 * and the lookup methods reject keys that are not Jini leases and values that are not Long.
 * renewAll and cancelAll visit every lease, record each failure in exceptionMap, remove the failed
 * leases from the map, and then throw a LeaseMapException that carries those failures.
 * exceptionMap is replaced at the start of each batch call, and toString also reads it.
 */
package casa.JION.lease;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jini.core.lease.LeaseMapException;

public class LeaseMap implements net.jini.core.lease.LeaseMap {
	
	/**
	 * Each lease's duration in milliseconds, later passed to Lease.renew.
	 */
	protected HashMap<Lease,Long> map = null;

	/**
	 * Failures from the latest renewAll or cancelAll; it stays empty until one of them runs.
	 */
	protected HashMap<Lease,Exception> exceptionMap = null;
	
	public LeaseMap(Lease lease, long duration) {
		map = new HashMap<Lease,Long>();
		exceptionMap = new HashMap<Lease,Exception>();
		put(lease,duration);
	}

	/**
	 * The given map is used as is, not copied, so the added entry also appears in the caller's
	 * map. A map that is not a HashMap fails the cast.
	 */
	public LeaseMap (Map<Lease,Long> map, Lease lease, long duration) {
		this.map = (HashMap<Lease,Long>)map;
		exceptionMap = new HashMap<Lease,Exception>();
		put(lease,duration);
	}
		
	/**
	 * A null key is rejected because instanceof is false for null.
	 */
	protected boolean checkKey(Object key) {
		if (key instanceof net.jini.core.lease.Lease) return true;
		return false;
	}
	
	protected boolean checkValue(Object value) {
		if (value instanceof Long) return true;
		return false;
	}
	
	public int size() {
		return map.size();
	}

	
	public boolean isEmpty() {
		return map.isEmpty();
	}

	public boolean containsKey(Object key) 
	{
		if (!checkKey(key)) throw new IllegalArgumentException
			("Key is not a Lease object");
		return map.containsKey(key);
	}

	public boolean containsValue(Object value) 
	{
		if (!checkValue(value)) throw new 
		IllegalArgumentException("Value is not a Long object");
		return map.containsValue(value);
	}

	
	public Object get(Object key) 
	{
		if (!checkKey(key)) throw new IllegalArgumentException
			("Key is not a Lease object");
		return map.get(key);
	}

	
	public Object put(Object key, Object value) 
	{
		if (!checkKey(key)) throw new 
			IllegalArgumentException("Key is not a Lease object");
		if (!checkValue(value)) throw new 
			IllegalArgumentException("Value is not a Long object");
		return map.put((Lease)key,(Long)value);
	}

	
	public Object remove(Object key) 
	{
		if (!checkKey(key)) throw new IllegalArgumentException
			("Key is not a Lease object");
		return map.remove(key);
	}

	
	/**
	 * Entries are added without the Lease and Long checks that put applies.
	 */
	public void putAll(Map m) {
		map.putAll(m);
	}

	
	public void clear() {
		map.clear();
	}

	
	public Set keySet() {
		return map.keySet();
	}

	
	public Collection values() {
		return map.values();
	}

	
	public Set entrySet() {
		return map.entrySet();
	}

	
	public boolean canContainKey(Object key) 
	{
		if (checkKey(key)) return true;
		return false;
	}

	
	public void renewAll() throws LeaseMapException, RemoteException {
		// keySet and values of one unmodified HashMap iterate in the same order, so each lease is
		// paired with its own duration.
		Iterator<Lease> leases = map.keySet().iterator();
		Iterator<Long> values = map.values().iterator();
		Lease temp = null;
		Long duration = null;
		// A fresh map ensures the thrown exception reports only this run's failures.
		exceptionMap = new HashMap<Lease,Exception>();
		
		while(leases.hasNext()) {
			try {
				temp = leases.next();
				duration = values.next();
				temp.renew(duration);
			} catch (Exception e) {
				// The failure is recorded against its lease, and the loop goes on with the
				// remaining leases.
				exceptionMap.put(temp,e);
			}
		}
		
		// Failed leases are removed only after the loop, because removing them during iteration
		// would invalidate the iterators.
		if (exceptionMap.size()!=0) {
			Iterator<Lease> it =
				exceptionMap.keySet().iterator();
			while(it.hasNext())	{
				map.remove(it.next());
			}
			throw new LeaseMapException("There were some errors while renewing some leases",
					exceptionMap);
		}
	}

	
	public void cancelAll() throws LeaseMapException, RemoteException {
		Iterator<Lease> leases = map.keySet().iterator();
		Lease temp = null;
		// Replaced for the same reason as in renewAll.
		exceptionMap = new HashMap<Lease,Exception>();
		
		while(leases.hasNext()) {
			try {
				temp = leases.next();
				temp.cancel();
			} catch (Exception e) {
				exceptionMap.put(temp,e);
			}
		}
		
		if (exceptionMap.size()!=0) {
			Iterator<Lease> it = 
				exceptionMap.keySet().iterator();
			while(it.hasNext())
				map.remove(it.next());
			// Leases that failed to cancel have already been dropped from the map, while the ones
			// that succeeded stay in it.
			throw new LeaseMapException("There were some errors while canceling some leases",
					exceptionMap);
		}
	}

	public String toString() {
		StringBuffer string = new StringBuffer();
		Iterator<Lease> leases = map.keySet().iterator();
		Iterator<Long> values = map.values().iterator();
		
		// Writes one line per lease in the form "lease , duration".
		while(leases.hasNext())
			string.append(leases.next()+" , "+
					values.next()+"\n");
		
		// The failures from the last batch call follow under a header line.
		if (exceptionMap.size()>0) {
			string.append("\nExceptions List\n");
			leases = exceptionMap.keySet().iterator();
			Iterator<Exception> e = exceptionMap.values().iterator();
			while(leases.hasNext()) 
				string.append(leases.next() + " , " +
				e.next().getMessage());
		}
		return string.toString();
	}
	
	public static void main(String[] args) {

	}

}
