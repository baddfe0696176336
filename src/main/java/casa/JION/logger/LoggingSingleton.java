package casa.JION.logger;

/**
 * Returns the one Logging of the JVM.
 */
public class LoggingSingleton {
	
	private static Logging logging;
	
	private LoggingSingleton() {
		
	}
	
	/**
	 * Synchronized so two first callers cannot each build their own Logging.
	 */
	public static synchronized Logging getInstance() {
		if(logging == null)
			logging = new Logging();
		
		return logging;
	}

}
