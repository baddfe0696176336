package casa.JION.configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Configuration on my JION
 * 1- immutated Tuple(true)
 * 2- Console Port(8800)
 * 3- JION home location(/sdcard/jion.operations on android, otherwise user.home/jion.operations)
 * configuration file location(JION home/configuration/my.conf)
 * 4- JION verbose(true)
 */
public class Configuration {
	
	
	/**
	 * Is my JION immutated the tuple
	 */
	public static Boolean immutatedTuple = null;
	
	/**
	 * JION verbosity
	 */
	public static Boolean jionVerbose = null;
	
	
	/**
	 * Console port
	 */
	public static Integer console_port = null;
	
	public static String logger_path = null;
	
	
	static{
		// Must run before my.conf is written: it fills the values from the system properties.
		// Without it the file holds nulls and print() throws a NullPointerException on
		// jionVerbose.
		JVMVariables();
		
		File temp = new File(getSuperDir(), "configuration");
		
		/**
		 * if the configuration file already exist remove it
		 */
		File configuration = new File(temp, "my.conf");
		// The file is rewritten on every class load, so it always reflects the current run's
		// values.
		if(configuration.exists()){
			configuration.delete();
		}
		
		//create the configuration dir
		temp.mkdir();
		
		//create the configuration file
		File conf = new File(temp, "my.conf");
		try {
			PrintWriter pw = new PrintWriter(conf);
			pw.println("IMMUTATED_TUPLE="+immutatedTuple);
			pw.println("CONSOLE_PORT="+console_port);
			pw.println("JION_ROOT="+getSuperDir());
			pw.println("JION_VERBOSE="+jionVerbose);
			pw.flush();
			pw.close();
			print();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Is the system android or linux
	 * @return
	 * 		True the system is android otherwise it's a linux
	 */
	public static boolean isAndroid(){
		// Any system where /sdcard exists counts as android.
		File test = new File("/sdcard");
		if(test.exists()){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get the root directory of the tuplespace
	 * @return
	 * 		root path of the tuplespace
	 */
	public static String getSuperDir(){
		// Same /sdcard test as isAndroid(); keep the two in step, or the home directory and the
		// detected platform will disagree.
		File test = new File("/sdcard");
		if(test.exists()){
			return "/sdcard/jion.operations";
		}
		
		return System.getProperty("user.home")+File.separator+"jion.operations";
	}
	
	/**
	 * Get the status of the verbosity
	 * @return
	 * 		true if JION is verbose otherwise false
	 */
	public static boolean getJionVerbose(){
		return jionVerbose.booleanValue();
	}
	
	
	
	
	
	/**
	 * Print my JION Configuration
	 */
	private static void print(){
		System.out.println("JION is starting now...");
		System.out.println("JION cache is located in: "+getSuperDir());
		System.out.println("The log path is: "+logger_path);
		System.out.println("Console port is: "+console_port);
		System.out.println("The verbosity is: "+((jionVerbose.booleanValue())?"on":"off"));
		System.out.println("The tuples are: "+((immutatedTuple.booleanValue())?"immutate":"not immutate"));
		System.out.println("--------------------------------------------");
	}
	
	
	/**
	 * Creates the tree under getSuperDir(); mkdirs() failures are not reported.
	 */
	private static void buildDirs(){
		System.out.println("JION builds the directories...");
		File file;
		//CREATE MAIN DIR
		file = new File(getSuperDir());
		if(!file.exists()){
			file.mkdirs();
		}
		
		//CREATE THE ANSWER TRACE
		file = new File(new File(getSuperDir()), "answer");
		if(!file.exists()){
			file.mkdirs();
		}
		
		//CREATE THE CONFIGURATION DIR
		file = new File(new File(getSuperDir()), "configuration");
		if(!file.exists()){
			file.mkdirs();
		}
		
		file = new File(new File(getSuperDir()), "handback");
		if(!file.exists()){
			file.mkdirs();
		}
		
		file = new File(new File(getSuperDir()), "lease");
		if(!file.exists()){
			file.mkdirs();
		}
		
		file = new File(new File(getSuperDir()), "log");
		if(!file.exists()){
			file.mkdirs();
		}
		
		file = new File(new File(getSuperDir()), "notify");
		if(!file.exists()){
			file.mkdirs();
		}
		
		file = new File(new File(getSuperDir()), "notifyTmpl");
		if(!file.exists()){
			file.mkdirs();
		}
		
		file = new File(new File(getSuperDir()), "read");
		if(!file.exists()){
			file.mkdirs();
		}
		
		file = new File(new File(getSuperDir()), "space");
		if(!file.exists()){
			file.mkdirs();
		}
		
		
		
		System.out.println("The directories have been built...");
		
	}
	
	private static void JVMVariables(){
		/**
		 * Build the dirs
		 */
		buildDirs();
		
		
		
		
		
		
		/**
		 * LOG PATH: path/jion.<date>.log
		 */
		if(logger_path == null){
			// Computed once per class load, so each run gets its own log file.
			File file = new File(new File(getSuperDir()), "log");
			if(!file.exists()){
				file.mkdirs();
			}
			System.out.println("LOOOOOOOOOOOOOOOOOOOG "+file.exists());
			
			// Spaces and colons of Date.toString() become underscores, because a colon is not
			// allowed in file names on some platforms.
			File temp2 = new File(file, "jion."+new Date(System.currentTimeMillis()).toString().replace(' ', '_').replace(':', '_')+".log");
			System.out.println(temp2.getAbsolutePath());
			try {
				// Opening the PrintWriter creates the log file empty, truncating any file with the
				// same name.
				PrintWriter pw = new PrintWriter(temp2);
				pw.flush();
				pw.close();
				System.out.println(temp2.getAbsolutePath());
				System.out.println();
				System.out.println();
				System.out.println();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			
			
			
			logger_path = temp2.getAbsolutePath();
		}
		
		
		
		
		
		
		/**
		 * CONSOLE PORT: Number
		 */
		String line = System.getProperty("jion.port");
		
		// The jion.port property wins over the default. A non-numeric value throws
		// NumberFormatException here, which fails the class initialisation.
		if(line != null)
			console_port = new Integer(line);
		else{
			if(console_port == null)
				console_port = 8800;
		}
			
		
		/**
		 * VERBOSE: on/off
		 */
		line =  System.getProperty("jion.verbose");
		
		// new Boolean is true only for "true" in any case; any other value turns the option off.
		if(line != null)
			jionVerbose = new Boolean(line);
		else{
			if(jionVerbose == null)
				jionVerbose = true;
		}
		
		
		/**
		 * TUPLE IMMUTABILITY: true/false
		 */
		line =  System.getProperty("jion.immutate");
		if(line != null){
			immutatedTuple = new Boolean(line);
		}
		else{
			if(immutatedTuple == null)
				immutatedTuple = true;
		}
	}
	
	
	public static void main(String[] args) {
		System.out.println(immutatedTuple);
	}

}
