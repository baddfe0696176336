/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): the node and its
 * services. Only the publish/subscribe service does any work; every thread of it is a daemon.
 */
package casa.dodwan.run;

public class Dodwan {

	public PubSubService pubSubService;

	public Service transmissionService = new Service();

	public Service cacheService = new Service();

	public Service gossipingService = new Service();

	public Dodwan() throws Exception {
		pubSubService = new PubSubService();
	}

	/**
	 * Holds the caller while the node runs.
	 */
	public void doWait() {
		synchronized (this) {
			try {
				while (true)
					wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
