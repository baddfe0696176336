/*
 * Creates one shared JavaSpace on the first getInstance call, then returns that same instance.
 */
package casa.JION.space;

public class JavaSpaceSingleton {
	
	private static JavaSpace js;
	
	private JavaSpaceSingleton() {
		
	}
	
	public static synchronized JavaSpace getInstance() {
		if(js == null)
			js = new JavaSpace();
		
		return js;
	}

}
