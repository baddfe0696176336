/*
 * Checks that this node reaches entries held by a second node, node B, which runs in a child JVM
 * on loopback. Node B is driven only through its TCP console, one connection per command, and this
 * node through ConsoleTest.js and the JavaSpace singleton. B's dodwan.peers lists this JVM's
 * dodwan.port, and both properties, like the two test.peer ports, must be set for the tests to
 * run. The tests cover read, take, futures, notify, a take whose time runs out, and two concurrent
 * reads.
 */
package casa.JION.console;

import static casa.JION.console.ConsoleTest.js;
import static casa.JION.console.ConsoleTest.newEvents;
import static casa.JION.console.ConsoleTest.unique;
import static casa.JION.space.JavaSpaceTest.got;
import static casa.JION.space.JavaSpaceTest.template;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import casa.JION.notify.Notify;
import casa.JION.space.JavaSpace;
import casa.JION.space.JavaSpaceSingleton;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * This JVM is one node; the test starts a second one, node B, in its own JVM on loopback.
 */
public class TwoNodesTest {

	/**
	 * Integer.getInteger gives null when the property is unset, and unboxing that null fails when
	 * the class initialises.
	 */
	static final int port = Integer.getInteger("test.peer.jion.port");

	static Process nodeB;

	@BeforeAll
	static void startNodeB() throws Exception {
		// B gets its own user.home under target/nodeB, so its files stay apart from this node's;
		// its output goes to out.txt there.
		File home = new File("target/nodeB");
		home.mkdirs();
		nodeB = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Duser.home=" + home.getAbsolutePath(), "-Djion.port=" + port, "-Djion.verbose=false",
				"-Ddodwan.host=nodeB", "-Ddodwan.port=" + System.getProperty("test.peer.dodwan.port"),
				"-Ddodwan.peers=127.0.0.1:" + System.getProperty("dodwan.port"),
				"casa.JION.console.TCPConsole")
			.redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
		// Polls up to 300 times at 100 ms, about 30 s, until B's console accepts a connection. If
		// B never answers, the loop just ends and the tests fail later.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stopNodeB() {
		nodeB.destroy();
	}

	/** Types one command at node B's console. */
	static String onB(String command) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			PrintStream out = new PrintStream(socket.getOutputStream(), true);
			out.println(command);
			// Sending quit makes B close the connection, so readAllBytes returns at end of stream
			// with all of the command's output.
			out.println("quit");
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	@Test
	public void readsAnEntryThatNodeBHolds() throws Exception {
		String name = unique("ann");
		onB("js write -e name=" + name + ",age=3 -d 60000");
		assertEquals("Name: " + name + "; Age: 3\n", js("read -tmpl name=" + name + " -t 5000"));
		assertTrue(onB("js list").contains("Name: " + name + "; Age: 3"));
	}

	@Test
	public void takesAnEntryFromNodeB() throws Exception {
		String name = unique("bob");
		onB("js write -e name=" + name + ",age=4 -d 60000");
		assertEquals("Name: " + name + "; Age: 4\n", js("take -tmpl name=" + name + " -t 5000"));
		assertFalse(onB("js list").contains(name));
	}

	@Test
	public void aTakeWhoseReadUsedAllItsTimeReturnsAndLeavesTheEntry() throws Exception {
		JavaSpace js = JavaSpaceSingleton.getInstance();
		String name = unique("fio");
		onB("js write -e name=" + name + ",age=8 -d 60000");
		// When handed anything whose text holds the name, the listener stalls 1500 ms, longer than
		// the take's 1000 ms timeout. The take must still return null within 10 s and leave B's
		// entry in place.
		Notify slow = entry -> {
			try {
				if (String.valueOf(entry).contains(name))
					Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
		};
		js.addListener(slow);
		try {
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> js.take(template(name), null, 1000)));
		} finally {
			// Removed straight from notifys so that later tests do not pay the delay.
			js.notifys.remove(slow);
		}
		// Gives any late request time to reach B before its list is checked.
		Thread.sleep(500);
		assertTrue(onB("js list").contains(name), "node B was asked for the entry");
	}

	@Test
	public void twoReadsAtOnceEachGetTheirOwnAnswer() throws Exception {
		String first = unique("gia"), second = unique("hub");
		// The first read waits 20000 ms for B's entry. Meanwhile a second read, for a name nobody
		// writes, must time out with null after 500 ms, and the first must still receive its own
		// entry.
		CompletableFuture<String> waiting = CompletableFuture.supplyAsync(() -> js("read -tmpl name=" + first + " -t 20000"));
		Thread.sleep(1000);
		assertEquals("null\n", js("read -tmpl name=" + second + " -t 500"));
		onB("js write -e name=" + first + ",age=9 -d 60000");
		assertEquals("Name: " + first + "; Age: 9\n", waiting.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void aWriteOnNodeBFiresANotifyHere() throws Exception {
		String name = unique("cid");
		js("notify -tmpl name=" + name + " -t 60000");
		int before = newEvents();
		onB("js write -e name=" + name + ",age=5 -d 60000");
		// The same 10 s polling as in ConsoleTest, for one new event caused by B's write.
		for (int i = 0; i < 100 && newEvents() == before; i++)
			Thread.sleep(100);
		assertEquals(before + 1, newEvents());
	}

	@Test
	public void futuresAnswerWithAnEntryThatNodeBHolds() throws Exception {
		JavaSpace js = JavaSpaceSingleton.getInstance();
		String read = unique("dee"), taken = unique("eli");
		onB("js write -e name=" + read + ",age=6 -d 60000");
		onB("js write -e name=" + taken + ",age=7 -d 60000");
		// got waits at most 10 s, and the taken entry must then be gone from B's list.
		assertEquals("Name: " + read + "; Age: 6", got(js.readf(template(read), null, 20000)));
		assertEquals("Name: " + taken + "; Age: 7", got(js.takef(template(taken), null, 20000)));
		assertFalse(onB("js list").contains(taken));
	}
}
