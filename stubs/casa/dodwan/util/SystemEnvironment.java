/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): this node's name,
 * -Ddodwan.host or else the machine's host name.
 */
package casa.dodwan.util;

import java.net.InetAddress;

public class SystemEnvironment {

	public static String host = System.getProperty("dodwan.host");

	static {
		if (host == null) {
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				host = "localhost";
			}
		}
	}
}
