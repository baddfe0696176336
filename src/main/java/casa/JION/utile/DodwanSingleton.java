package casa.JION.utile;

import casa.dodwan.run.Dodwan;

/**
 * Returns a Dodwan as a singleton.
 */

public class DodwanSingleton {
	private static Dodwan dodwan;
	
	private DodwanSingleton() {
		
	}
	/**
	 * This is to get the one instance of Dodwan, or if it does not exist to 
	 * create the dodwan instance.
	 * @return the Dodwan instance, or null if it could not be created.
	 */
	public static synchronized Dodwan getDodwan() {
		// Creation failures are only printed and dodwan stays null, so every later call retries
		// construction and callers must handle a null result.
		if(dodwan == null) {
			try{
				dodwan = new Dodwan();
			}catch(Exception e){
				System.out.println(e);
			}
		}
		
		return dodwan;
	}
}
