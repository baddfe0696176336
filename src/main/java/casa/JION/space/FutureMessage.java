package casa.JION.space;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jini.core.entry.Entry;

/**
 * FutureMessage - a class to cancel, check if it is done, running, check if it is already
 * cancelled, wait for the result to be available and to return.  This class is not a 
 * thread that is running; it is to be used instead of waiting for the condition to take
 * place an notifying the lock.  
 * The methods do all of that without having to do it manually.
 */

public class FutureMessage implements Future<Entry> {
	protected String cacheID = null;
	protected Object myLock = null;
	private JavaSpace jspace = JavaSpaceSingleton.getInstance();
	
	/*Constants
	* state is set to RUNNING when we are waiting for the answer.
	* state is set to COMPLETED when it is done waiting and the answer has
	*   arrived.
	* state is set to CANCELLED when it is cancelled.
    */
	private static final int RUNNING=1;
	private static final int COMPLETED=2;
	private static final int CANCELLED=3;
	private static final int STARTED=0;
	
	private int state;
	
	/**
	 * getState() returns the state that this future is in.
	 * @return the state of the future.
	 */
	public int getState(){
		return state;
	}
	
	/**
	 * cacheID - returns the cacheID value used for this class.
	 */
	public String getID(){
		return cacheID;
	}
	
	/**
	 * myLock - returns the lock for this class.
	 */
	public Object getLock(){
		return myLock;
	}
	
	/**
	 * setState(int state) 
	 * @param state - the state to set the Future to.
	 * This method throws a RuntimeException if the state is not 
	 * one that is permitted.  
	 */
	public void setState(int state){
		// Only the four constants 0 to 3 are accepted; any other value throws and keeps the
		// previous state.
		if (state==RUNNING || state==COMPLETED || state==CANCELLED || state==STARTED){
			this.state=state;
		} else {
			throw new RuntimeException("State may only be 0, 1, 2 or 3");
		}
	}
	/**
	 * Default constructor - throws a null pointer exception
	 * if any of the objects are null.
	 * @param cachID
	 * @param myLock
	 */
	public FutureMessage(String cachID, Object myLock) {
		// Both the ID and the lock are required, since get waits on the lock and the space is
		// queried by the ID.
		if (cachID!=null && myLock!=null){
			this.cacheID = cachID;
			this.myLock = myLock;
		setState(STARTED);
		}
		else{
			throw new java.lang.NullPointerException();
		}
	}
	
	/**
	 * Cancels the FutureMessage. The future is only cancelled while it
	 * is running and blocking is true; if it is done, has been previously
	 * cancelled or has not started yet, false is returned.
	 * @param boolean blocking - whether we confirm blocking.
	 */
	public boolean cancel(boolean blocking){
		if (state!= COMPLETED && state!= CANCELLED)
		{
			if (state == RUNNING){
				try
			{ 
				// Only a blocking cancel of a RUNNING future reaches the space; a failure there is
				// printed and reported as false, leaving the state unchanged.
				if (blocking==true){
				jspace.cancel(cacheID);
				setState(CANCELLED);
				return true;}
				else
				return false;

			} catch(Exception e){
				e.printStackTrace();
				return false;
		}
			} else
				return false;
		}
			return false;
	}
	
	/**
	 * isCancelled - returns a boolean value.  It returns a value of
	 * true if the Future was cancelled before it was done.
	 */
	public boolean isCancelled(){
		if (state== CANCELLED){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * isDone - returns a value of true if the result is completed, 
	 * if it was cancelled or if an answer already exists in the space.
	 */
	public boolean isDone(){
		if (state== COMPLETED || state== CANCELLED){
			return true;
		} else {
			// An answer already in the space counts as done even while the state is still STARTED
			// or RUNNING.
			if (jspace.answerExists(cacheID) == true)
				return true;
			else 
				return false;
		}
	}
	
	/**
	 * get() - this is a method to get an Entry from the answer in the result
	 * if there is it will be extracted and it will be returned as an
	 * argument.  Otherwise null is returned.
	 */
	public Entry get() throws InterruptedException, ExecutionException{
		Entry result=null;
		
			try {
				// The timeout exception is only printed here, so callers of get() see null rather
				// than an exception.
				result = get(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		
		return result;
	}
	
	/**
	 * get(long timeout, TimeUnit unit)
	 * The get method attempts to get the Entry that is in the result only
	 * if it is allowed to do so, after it has been set to a state of RUNNING
	 * Within a syncronized(myLock) if the answer, using the cacheID of the 
	 * query and the value is not answered, then myLock will wait.  Once it
	 * the myLock notification has occured the thread will continue.
	 * Once the thread has continued the getAnswer will be called wherein the
	 * state of this Future would be set to COMPLETED when the answer is a
	 * non null Entry, and to CANCELLED otherwise.
	 */
	public Entry get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		
		if (state==CANCELLED){
			throw new CancellationException();
		}
		// Sets RUNNING even if already COMPLETED, so a repeated get re-reads the answer for
		// cacheID.
		setState(RUNNING);
		
		Entry result=null;
		
	// For example, 5 seconds becomes 5000; Long.MAX_VALUE milliseconds stays as is, so get() waits
	// with no practical limit.
	long val = unit.toMillis(timeout);
	long end = System.currentTimeMillis() + val;
	synchronized(myLock) {
        // Checking the answer inside the lock means a notify sent after the answer is stored
        // cannot be missed between check and wait.
        while (!jspace.answerExists(cacheID)) { 
        	// Waits until the answer is stored; with no time left, TimeoutException leaves the
        	// future RUNNING, so a later get can still have the answer.
        	if (val <= 0) throw new TimeoutException();
        	System.out.println(this+ " Waiting "+ myLock);
        	myLock.wait(val);
        	System.out.println(this+ " Noooooooo Waiting");
        	val = end - System.currentTimeMillis();
    	}
	}
	
	try {
		// A null answer marks the future CANCELLED, so a later get throws CancellationException.
		result = jspace.getAnswer(cacheID);
		if (result!=null){
		setState(COMPLETED);
		}else {
			setState(CANCELLED);
		}
	} catch (Exception e){
		throw new ExecutionException(e);
	}
        return result;
	}

	public String toString(){
		String stateName = null;
		
	// An unknown state would leave stateName null and print as "null".
	if (state==RUNNING)
		stateName = "running";
	if (state==CANCELLED)
		stateName = "cancelled";
	if (state==COMPLETED)
		stateName = "completed";
	if (state==STARTED)
		stateName = "started";
	
	
		return ("The Future with the reference: "+ cacheID + " and the lock: " +myLock
				+" is "+stateName);
	}
	
	public static void main(String args[]){
		JavaSpaceSingleton.getInstance();
		FutureMessage msg = new FutureMessage("2493458818470", new Object());
		try {
			System.out.println(msg.get());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
	}
	
	
	

}
