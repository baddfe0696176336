/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): publish/subscribe.
 * A published document is kept by id and its descriptor handed, on the service's own delivery
 * thread, to every subscription whose pattern it matches, this node's own documents included.
 * With -Ddodwan.port (the UDP port it listens on) and -Ddodwan.peers (host:port,host:port) each
 * published document also goes to each neighbour as one datagram; a received one is delivered
 * the same way unless its id was seen already. A document's bytes may build a descriptor and its
 * payload, nothing else.
 */
package casa.dodwan.run;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.util.Processor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PubSubService extends Service {

	private Map<String, Descriptor> patterns = new LinkedHashMap<String, Descriptor>();

	private Map<String, Processor<Descriptor>> processors = new HashMap<String, Processor<Descriptor>>();

	private Map<String, byte[]> documents = new HashMap<String, byte[]>();

	private ExecutorService delivery = Executors.newSingleThreadExecutor(task -> daemon(task));

	private DatagramSocket socket;

	private ArrayList<InetSocketAddress> peers = new ArrayList<InetSocketAddress>();

	private static final ObjectInputFilter DOCUMENT_CLASSES = ObjectInputFilter.Config.createFilter(
			"casa.dodwan.docware.Descriptor;java.util.LinkedHashMap;java.util.HashMap;java.util.Map$Entry;java.util.Date;!*");

	public PubSubService() throws IOException {
		String port = System.getProperty("dodwan.port");
		if (port == null)
			return;
		socket = new DatagramSocket(Integer.parseInt(port));
		String list = System.getProperty("dodwan.peers", "");
		for (String peer : list.split(",")) {
			if (!peer.isBlank()) {
				String[] hostPort = peer.trim().split(":");
				peers.add(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
			}
		}
		daemon(this::receive).start();
	}

	private static Thread daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		return thread;
	}

	public synchronized void addSubscription(String key, Descriptor pattern, Processor<Descriptor> processor) {
		patterns.put(key, pattern);
		processors.put(key, processor);
	}

	public synchronized Set<String> getKeys() {
		return patterns.keySet();
	}

	public void publish(Descriptor descriptor, byte[] payload) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(descriptor);
			out.writeObject(payload);
		}
		byte[] document = bytes.toByteArray();
		delivery.execute(() -> deliver(document));
		for (InetSocketAddress peer : peers)
			socket.send(new DatagramPacket(document, document.length, peer));
	}

	/**
	 * @return the payload of a document published here or received
	 */
	public synchronized byte[] getAsBytes(String documentId) {
		return documents.get(documentId);
	}

	private void receive() {
		byte[] buffer = new byte[65536];
		while (true) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				byte[] document = Arrays.copyOf(packet.getData(), packet.getLength());
				delivery.execute(() -> deliver(document));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the document and hands a copy of its descriptor to each matching subscription.
	 */
	private void deliver(byte[] document) {
		try {
			Object[] decoded = read(document);
			Descriptor descriptor = (Descriptor) decoded[0];
			ArrayList<String> keys;
			synchronized (this) {
				if (documents.containsKey(descriptor.getDocumentId()))
					return;
				documents.put(descriptor.getDocumentId(), (byte[]) decoded[1]);
				keys = new ArrayList<String>(patterns.keySet());
			}
			for (String key : keys) {
				if (descriptor.matches(patterns.get(key)))
					processors.get(key).process((Descriptor) read(document)[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Object[] read(byte[] document) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(document))) {
			in.setObjectInputFilter(DOCUMENT_CLASSES);
			return new Object[] { in.readObject(), in.readObject() };
		}
	}
}
