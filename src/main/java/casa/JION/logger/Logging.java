/*
 * Sends messages to the shared "jion.logger" java.util.logging logger, which appends them to the
 * file named by Configuration.logger_path. The constructor is protected, and main reaches the
 * logger through LoggingSingleton.getInstance().
 */
package casa.JION.logger;

import casa.JION.configuration.Configuration;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * This class writes log messages to the log file given by the configuration.
 */
public class Logging {
	private FileHandler fileHandler = null;
	
	private Logger logger = null;

	protected Logging() {

		try {
			// The true flag appends to an existing log file instead of overwriting it.
			fileHandler = new FileHandler(Configuration.logger_path, true);
			SimpleFormatter simpleFormatter = new SimpleFormatter();
			fileHandler.setFormatter(simpleFormatter);
			fileHandler.setLevel(Level.ALL);
			logger = Logger.getLogger("jion.logger");
			logger.setLevel(Level.ALL);
			// In verbose mode, records also go to the parent handlers, which is normally the
			// console.
			if (Configuration.getJionVerbose())
				logger.setUseParentHandlers(true);
			else
				logger.setUseParentHandlers(false);
			logger.addHandler(fileHandler);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any exception is caught, including one from a logger left null by a failed setup, so a
	 * logging call never disturbs its caller.
	 */
	public void log(Level level, String className, String methodeName, String msg) {
		try {
			// A null message is logged as the literal text "null".
			if (msg == null) {
				msg = "null";
			}
			logger.logp(level, className, methodeName, msg);
		}catch(Exception e) {
			// logging failures are ignored
		}
	}
	
	public static void main(String[] args) {
		
		LoggingSingleton.getInstance().log(Level.INFO, "sampleuser", Thread.currentThread().getStackTrace()[1].getMethodName(), "hello");
		
	}

}
