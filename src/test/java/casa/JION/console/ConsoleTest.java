/*
 * Drives the space's js command set through Console.processCommand and checks the exact text each
 * command prints: write, read, take, readif, takeif, notify, cancel, list, list2, detail, renew
 * and help. Every test shares one console, so entries from other tests stay in the space; each
 * test gives its entries a nanoTime-suffixed name so that its templates match only its own
 * entries. Notifications are counted by the "New event" lines in the log file at
 * Configuration.logger_path, not by console output.
 */
package casa.JION.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import casa.JION.configuration.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

public class ConsoleTest {

	/**
	 * Shared by all tests, so entries written in one test remain visible to later ones until their
	 * leases run out.
	 */
	static final Console console = new Console();

	/** A name no earlier run has written. */
	static String unique(String name) {
		// For example "robin" becomes "robin" followed by the current nanoTime digits, so a
		// template on that name cannot match an entry left by another test or run.
		return name + System.nanoTime();
	}

	/** Runs one js command as the TCP console hands it on, and returns what it printed. */
	static String js(String command) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Words are split on single spaces, so no field value can contain a space. The reader is
		// null because these commands read no further input, and the auto-flushing stream makes
		// each println reach the buffer before toString reads it.
		console.processCommand(command.split(" "), null, new PrintStream(bytes, true));
		return bytes.toString();
	}

	/** The deadline (group 1) and cache id (group 2) that list shows for the entry of that name. */
	static Matcher listed(String name) {
		// The name is put into the regex unescaped. The ".*" after ";" stops at the line end, so
		// group 1 is the Deadline line's text and group 2 the Cache id line's text of the entry
		// with that name.
		Matcher matcher = Pattern.compile("Name: " + name + ";.*\nDeadline: (.*)\nCache id: (.*)\n").matcher(js("list"));
		assertTrue(matcher.find(), name + " is not listed");
		return matcher;
	}

	static int newEvents() throws Exception {
		// A limit of -1 keeps trailing empty pieces, so a log ending in "New event" still counts.
		// For example, "a New event b New event" splits into 3 pieces, which gives 2.
		return new String(Files.readAllBytes(Paths.get(Configuration.logger_path))).split("New event", -1).length - 1;
	}

	@Test
	public void writeThenRead() {
		String name = unique("robin");
		// -e takes comma-separated field=value pairs and -d takes the lease in milliseconds.
		assertEquals("The entry has been added to the space\n", js("write -e name=" + name + ",age=28 -d 60000"));
		assertEquals("Name: " + name + "; Age: 28\n", js("read -tmpl name=" + name + " -t 5000"));
		listed(name);
	}

	@Test
	public void writeRefusesAMissingOrMalformedEntry() {
		// Either missing option gives the same printed message. A field without "=" throws
		// IllegalArgumentException out of processCommand instead of printing anything.
		assertEquals("The entry or the duration can't be null\n", js("write -e name=x,age=1"));
		assertEquals("The entry or the duration can't be null\n", js("write -d 60000"));
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> js("write -e name -d 60000"));
		assertTrue(e.getMessage().startsWith("Selector format is wrong"));
	}

	@Test
	public void readWaitsForALaterWrite() throws Exception {
		String name = unique("ann");
		// The read runs on the common pool. After 1000 ms it must still be waiting, and the later
		// write must wake it well within its 20000 ms timeout.
		CompletableFuture<String> read = CompletableFuture.supplyAsync(() -> js("read -tmpl name=" + name + " -t 20000"));
		Thread.sleep(1000);
		assertFalse(read.isDone());
		js("write -e name=" + name + ",age=3 -d 60000");
		assertEquals("Name: " + name + "; Age: 3\n", read.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void takeRemovesTheEntry() {
		String name = unique("bob");
		js("write -e name=" + name + ",age=4 -d 60000");
		assertEquals("Name: " + name + "; Age: 4\n", js("take -tmpl name=" + name + " -t 5000"));
		assertFalse(js("list").contains(name));
	}

	@Test
	public void readifAndTakeifAnswerAMatchOrNull() {
		String name = unique("cat");
		js("write -e name=" + name + ",age=5 -d 60000");
		assertEquals("Name: " + name + "; Age: 5\n", js("readif -tmpl name=" + name));
		assertEquals("Name: " + name + "; Age: 5\n", js("takeif -tmpl name=" + name));
		// readif and takeif do not wait: once takeif has removed the entry, both print "null".
		assertEquals("null\n", js("readif -tmpl name=" + name));
		assertEquals("null\n", js("takeif -tmpl name=" + name));
	}

	@Test
	public void notifyLogsAMatchingWriteUntilCancelled() throws Exception {
		String name = unique("dan");
		// The registration answer carries the event id, which list2 then shows together with the
		// template.
		String registration = js("notify -tmpl name=" + name + " -t 60000");
		Matcher id = Pattern.compile("The event id: (.*)\n").matcher(registration);
		assertTrue(id.find(), registration);
		assertTrue(js("list2").contains("The notify with the name " + id.group(1) + ", and deadline: "));
		assertTrue(js("list2").contains("has the following template:\nName: " + name + "\n"));

		int before = newEvents();
		js("write -e name=" + name + ",age=6 -d 60000");
		// Polls up to 100 times at 100 ms, which is about 10 s, for the log to gain a line.
		for (int i = 0; i < 100 && newEvents() == before; i++)
			Thread.sleep(100);
		// Exactly one more event is expected: one matching write fires one notification.
		assertEquals(before + 1, newEvents());

		js("cancel -id " + id.group(1));
		assertFalse(js("list2").contains(id.group(1)));
	}

	@Test
	public void notifyForAnyLeaseStaysAndANegativeOneIsRefused() {
		// A lease of -1 is accepted and the notify stays listed, while -5 is refused with a
		// printed message.
		Matcher id = Pattern.compile("The event id: (.*)\n").matcher(js("notify -tmpl name=" + unique("gil") + " -t -1"));
		assertTrue(id.find());
		assertTrue(js("list2").contains("The notify with the name " + id.group(1) + ", and deadline: "));
		js("cancel -id " + id.group(1));
		assertEquals("Negative lease value is used!!!\n", js("notify -tmpl name=gil -t -5"));
	}

	@Test
	public void anEntryShowsAnEmptyField() {
		Entry entry = new Entry();
		entry.addField("name", "");
		entry.addField("age", null);
		// Each field is printed on its own line with a three-space indent; an empty value prints
		// as nothing and a null value as "null".
		assertEquals("Entry Fields:\n   name=\n   age=null\n", entry.toString());
	}

	@Test
	public void detailRenewAndCancelByCacheId() throws Exception {
		String name = unique("eve");
		js("write -e name=" + name + ",age=7 -d 60000");
		Matcher entry = listed(name);
		String id = entry.group(2);
		assertEquals("Name: " + name + "; Age: 7\n", js("detail -id " + id));

		js("renew -id " + id + " -d 120000");
		// Date.parse reads the deadline text. Renewing for 120000 ms a lease written moments
		// before for 60000 ms should move the deadline by about 60000 ms; the 59000 bound leaves
		// 1000 ms of slack.
		long moved = Date.parse(listed(name).group(1)) - Date.parse(entry.group(1));
		assertTrue(moved >= 59000, "deadline moved by " + moved);

		assertEquals("The lease: " + id + " has been cancelled\n", js("cancel -id " + id));
		assertFalse(js("list").contains(name));
	}

	@Test
	public void anEntryIsGoneOnceItsLeaseRunsOut() throws Exception {
		String name = unique("fay");
		js("write -e name=" + name + ",age=8 -d 1000");
		listed(name);
		// A 1000 ms lease with a 1500 ms sleep leaves a 500 ms margin for the expiry to take
		// effect.
		Thread.sleep(1500);
		assertFalse(js("list").contains(name));
	}

	@Test
	public void helpAndWrongCommand() {
		assertTrue(js("h").startsWith("JavaSpaces command set:\n"));
		// An unknown first word gets this fixed message, with its two leading spaces.
		assertEquals("  Wrong command, please use [h]elp for more informations\n", js("bogus"));
	}
}
