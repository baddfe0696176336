/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): fresh random
 * strings, safe as file names.
 */
package casa.dodwan.util;

import java.security.SecureRandom;

public class StringGenerator {

	private static final StringGenerator generator = new StringGenerator();

	private SecureRandom random = new SecureRandom();

	public static StringGenerator getGenerator() {
		return generator;
	}

	public String newString() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}
}
