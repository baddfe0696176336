/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): reads the value of
 * an option from a command's words.
 */
package casa.dodwan.util;

public class ArgumentParsing {

	/**
	 * @return the word after the option (it may start with "-"), or null when the option is absent
	 * @throws Exception when the option is the last word
	 */
	public static String searchString(String option, String[] args) throws Exception {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals(option)) {
				if (i == args.length - 1)
					throw new Exception("The option " + option + " needs a value");
				return args[i + 1];
			}
		}
		return null;
	}
}
