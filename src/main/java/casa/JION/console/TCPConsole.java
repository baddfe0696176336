/*
 * Assembles a root Dodwan console with subconsoles for transmission, cache, pub/sub, gossiping and
 * the tuple-space Console, then serves it over TCP from a daemon thread. Every subconsole is added
 * before open starts the server.
 */
package casa.JION.console;

import casa.JION.configuration.Configuration;
import casa.JION.utile.DodwanSingleton;
import casa.dodwan.run.Dodwan;
import casa.dodwan.util.ConsoleServer;

public class TCPConsole {
	/**
	 * Subconsole : JavaSpace
	 */
	private Console subconsole = null;
	
	/**
	 * Main console 
	 */
	private casa.dodwan.util.Console console = null;
	
	/**
	 * Dodwan entity
	 */
	private Dodwan dodwan = null;

	
	public TCPConsole() {
		console   = new casa.dodwan.util.Console();
		dodwan    = DodwanSingleton.getDodwan();
		subconsole= new Console();
		
		/**
		 * Assemble the consoles 
		 */
		console.addSubConsole("t",   "[t]ransmission", dodwan.transmissionService.console());
		console.addSubConsole("ca", "[ca]che",          dodwan.cacheService.console());
		console.addSubConsole("ps",  "[ps]",           dodwan.pubSubService.console());
		console.addSubConsole("g",   "[g]ossiping",    dodwan.gossipingService.console());
        console.addSubConsole("js",  "[js]",           subconsole);
		console.quitAllowed(true);
		
		/**
		 * Open the console on the port
		 */
		open();
	}
	
	
	private void open(){
		ConsoleServer persistentServer;
		// If Configuration is not yet initialized, reading console_port runs its static block,
		// which takes the port from the jion.port property or 8800; a failure is only printed.
		try {
			//open a serveur on the console port
			persistentServer = new ConsoleServer(Configuration.console_port, console, true);
			
			//the server will run on a daemon thread
			persistentServer.setDaemon(true);
			persistentServer.start();
			System.out.println("Console port number: "+Configuration.console_port);
		}catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	
	public static void main(String[] args) {
		Dodwan dodwan   =  DodwanSingleton.getDodwan();
		new TCPConsole();
		// The server runs on a daemon thread, so it cannot keep the JVM running on its own.
		dodwan.doWait();
	}

}
