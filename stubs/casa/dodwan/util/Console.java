/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): a text console
 * made of sub-consoles, each picked by the first word of a command.
 */
package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class Console {

	private LinkedHashMap<String, Console> subConsoles = new LinkedHashMap<String, Console>();

	private LinkedHashMap<String, String> labels = new LinkedHashMap<String, String>();

	boolean quitAllowed = false;

	public void addSubConsole(String key, String label, Console console) {
		subConsoles.put(key, console);
		labels.put(key, label);
	}

	public void quitAllowed(boolean allowed) {
		quitAllowed = allowed;
	}

	public void help(String offset, PrintStream out) {
		for (String key : subConsoles.keySet()) {
			out.println(offset + labels.get(key));
			subConsoles.get(key).help(offset + "   ", out);
		}
		if (quitAllowed)
			out.println(offset + "quit");
	}

	/**
	 * The first word picks the sub-console, which gets the other words.
	 */
	public void processCommand(String[] args, BufferedReader reader, PrintStream out) {
		if (args.length == 0 || args[0].equals("h")) {
			help("  ", out);
			return;
		}
		Console console = subConsoles.get(args[0]);
		if (console == null) {
			out.println("  Unknown command: " + args[0] + ", please use [h]elp");
			return;
		}
		console.processCommand(Arrays.copyOfRange(args, 1, args.length), reader, out);
	}
}
