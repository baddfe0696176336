package casa.JION.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class ConsoleTest {

	static final Console console = new Console();

	/** A name no earlier run has written. */
	static String unique(String name) {
		return name + System.nanoTime();
	}

	/** Runs one js command as the TCP console hands it on, and returns what it printed. */
	static String js(String command) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		console.processCommand(command.split(" "), null, new PrintStream(bytes, true));
		return bytes.toString();
	}

	@Test
	public void writeThenRead() {
		String name = unique("robin");
		assertEquals("The entry has been added to the space\n", js("write -e name=" + name + ",age=28 -d 60000"));
		assertEquals("Name: " + name + "; Age: 28\n", js("read -tmpl name=" + name + " -t 5000"));
		assertTrue(js("list").contains("Name: " + name + "; Age: 28\nDeadline: "));
	}
}
