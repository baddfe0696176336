/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): a service of the
 * node, with its own console.
 */
package casa.dodwan.run;

import casa.dodwan.util.Console;

public class Service {

	private Console console = new Console();

	public Console console() {
		return console;
	}
}
