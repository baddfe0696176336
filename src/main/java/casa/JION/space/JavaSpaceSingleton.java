package casa.JION.space;

public class JavaSpaceSingleton {
	
	private static JavaSpace js;
	
	private JavaSpaceSingleton() {
		
	}
	
	public static JavaSpace getInstance() {
		// Lazy creation is not synchronized, so two threads calling this at the same time could
		// each create a JavaSpace.
		if(js == null)
			js = new JavaSpace();
		
		return js;
	}

}
