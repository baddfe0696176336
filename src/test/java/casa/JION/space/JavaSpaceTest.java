/*
 * Exercises the JavaSpace singleton directly: readf and takef futures, snapshot, lease maps,
 * absolute-format leases, deserialization limited to entries, template matching and the refusal of
 * negative times. Templates are MyEntry objects with only a name set, and entries are MyEntry2
 * objects with a name and an age, so a superclass template matches them. The space is shared by
 * every test in the JVM, so names carry a nanoTime suffix.
 */
package casa.JION.space;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import casa.JION.lease.Lease;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jini.core.entry.Entry;
import net.jini.core.lease.LeaseMap;
import net.jini.core.lease.LeaseMapException;

import org.junit.jupiter.api.Test;

public class JavaSpaceTest {

	static final JavaSpace js = JavaSpaceSingleton.getInstance();

	static JavaSpace.MyEntry2 entry(String name, int age) {
		JavaSpace.MyEntry2 entry = new JavaSpace.MyEntry2();
		entry.setName(name);
		entry.setAge(age);
		return entry;
	}

	public static JavaSpace.MyEntry template(String name) {
		JavaSpace.MyEntry template = new JavaSpace.MyEntry();
		template.setName(name);
		return template;
	}

	/** Waits until this node has filed the template of the future's request, as a user would. */
	static void filed(Future<Entry> future) throws Exception {
		// The request's file under jionFile/read is named by the future's id with a leading "ANS"
		// removed; for example "ANSx1" gives read/x1. The method polls up to 10 s for that file.
		File read = new File(JavaSpace.jionFile, "read/" + ((FutureMessage) future).getID().replaceFirst("^ANS", ""));
		for (int i = 0; i < 100 && !read.exists(); i++)
			Thread.sleep(100);
	}

	public static String got(Future<Entry> future) throws Exception {
		// String.valueOf turns a null entry into "null", and the bounded get throws
		// TimeoutException after 10 s.
		return String.valueOf(future.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void readfAnswersAtOnceOrOnceAWriteLands() throws Exception {
		String name = "gus" + System.nanoTime();
		List<Entry> heard = new ArrayList<Entry>();
		// Collects every entry handed to listeners, showing that a write reaches them as well as
		// the waiting future.
		js.addListener(entry -> heard.add(entry));

		Future<Entry> waiting = js.readf(template(name), null, 20000);
		// Waiting until the request is filed makes the write land after it, so this half tests the
		// wait-for-write path; the second half writes first to test an immediate answer.
		filed(waiting);
		js.write(entry(name, 1), null, 60000);
		assertEquals("Name: " + name + "; Age: 1", got(waiting));
		assertTrue(heard.toString().contains("Name: " + name + "; Age: 1"));

		String other = name + "b";
		js.write(entry(other, 2), null, 60000);
		assertEquals("Name: " + other + "; Age: 2", got(js.readf(template(other), null, 20000)));
	}

	@Test
	public void aTimedGetThatRunsOutCanBeTriedAgain() throws Exception {
		String name = "fox" + System.nanoTime();
		Future<Entry> waiting = js.readf(template(name), null, 20000);
		// A timed get that runs out leaves the future usable, and a later get returns the entry.
		assertThrows(TimeoutException.class, () -> waiting.get(200, TimeUnit.MILLISECONDS));
		filed(waiting);
		js.write(entry(name, 1), null, 60000);
		assertEquals("Name: " + name + "; Age: 1", got(waiting));
	}

	@Test
	public void takefAnswersAtOnceOrOnceAWriteLands() throws Exception {
		String name = "hal" + System.nanoTime();
		Future<Entry> waiting = js.takef(template(name), null, 20000);
		filed(waiting);
		js.write(entry(name, 1), null, 60000);
		assertEquals("Name: " + name + "; Age: 1", got(waiting));
		// A non-waiting read finding nothing shows that takef removed the entry.
		assertNull(js.readIfExists(template(name), null, 0));

		String other = name + "b";
		js.write(entry(other, 2), null, 60000);
		assertEquals("Name: " + other + "; Age: 2", got(js.takef(template(other), null, 20000)));
		assertNull(js.readIfExists(template(other), null, 0));
	}

	@Test
	public void snapshotCopiesTheFields() throws Exception {
		JavaSpace.MyEntry2 entry = entry("ida", 3);
		Entry copy = js.snapshot(entry);
		assertNotSame(entry, copy);
		assertEquals(entry.toString(), copy.toString());
	}

	@Test
	public void leaseMapRenewsThenCancelsAll() throws Exception {
		String name = "jon" + System.nanoTime();
		Lease first = (Lease) js.write(entry(name, 1), null, 60000);
		Lease second = (Lease) js.write(entry(name, 2), null, 60000);
		Lease gone = (Lease) js.write(entry(name, 3), null, 60000);
		LeaseMap map = first.createLeaseMap(120000);
		map.put(second, 120000L);
		map.put(gone, 120000L);
		gone.cancel();

		// The cancelled lease makes renewAll throw; the assertion message says it also leaves the
		// map, so the second renewAll renews only first and second to about 120000 ms.
		assertThrows(LeaseMapException.class, map::renewAll, "a lease that is gone fails and leaves the map");
		map.renewAll();
		for (Lease lease : new Lease[] { first, second })
			assertTrue(js.getLease(lease.getEntryID()).getExpiration() > System.currentTimeMillis() + 100000);

		// After cancelAll, neither lease is found and no entry with the name remains.
		map.cancelAll();
		assertNull(js.getLease(first.getEntryID()));
		assertNull(js.getLease(second.getEntryID()));
		assertNull(js.readIfExists(template(name), null, 0));
	}

	@Test
	public void anAbsoluteLeaseRenewsAndReadsBack() throws Exception {
		String name = "kit" + System.nanoTime();
		Lease lease = (Lease) js.write(entry(name, 1), null, 60000);
		lease.setSerialFormat(Lease.ABSOLUTE);
		lease.renew(120000);
		assertNotNull(js.readIfExists(template(name), null, 0));
		long left = js.getLease(lease.getEntryID()).getExpiration();
		// After renewing the absolute-format lease for 120000 ms, the value read back must lie
		// above 100000 and at most 120000.
		assertTrue(left > 100000 && left <= 120000, "time left " + left);
	}

	/** No entry; its bytes say when they build one. */
	static class Built implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Set only when readObject runs, so false means no Built was ever rebuilt from bytes.
		 */
		static boolean built;

		private void readObject(ObjectInputStream in) {
			built = true;
		}
	}

	@Test
	public void bytesBuildEntriesOnly() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new Built());
		}
		// Bytes holding a non-entry give null without running Built.readObject, while an entry
		// survives the round trip with its fields.
		assertNull(js.deserialize(bytes.toByteArray()));
		assertFalse(Built.built);
		assertEquals("Name: lou; Age: 9", js.deserialize(js.serialize(entry("lou", 9))).toString());
	}

	@Test
	public void matchRules() {
		JavaSpace.MyEntry2 entry = entry("kim", 4);
		assertTrue(js.match(template(null), entry), "a null field matches any value");
		assertTrue(js.match(template("kim"), entry), "an entry matches a template of its superclass");
		assertFalse(js.match(template("lea"), entry));
		// The template comes first and the entry second; swapping them makes the template the
		// subclass, which never matches.
		assertFalse(js.match(entry("kim", 4), template("kim")), "a template of a subclass never matches");
	}

	@Test
	public void negativeLeasesAndTimeoutsAreRefused() {
		// The same -5 is refused as a lease for write and as a timeout for read and take.
		assertThrows(IllegalArgumentException.class, () -> js.write(entry("max", 5), null, -5));
		assertThrows(IllegalArgumentException.class, () -> js.read(template("max"), null, -5));
		assertThrows(IllegalArgumentException.class, () -> js.take(template("max"), null, -5));
	}
}
