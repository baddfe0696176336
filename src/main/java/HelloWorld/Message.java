/*
 * Defines a space entry type that carries one public string field.
 */
package HelloWorld;

import net.jini.core.entry.Entry;

public class Message implements Entry {
	public String content;
	
}
