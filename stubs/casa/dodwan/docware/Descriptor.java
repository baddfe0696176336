/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): a document's
 * descriptor, an ordered map of string attributes with the document's id, source and deadline.
 */
package casa.dodwan.docware;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Descriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

	private String documentId;

	private String source;

	private Date deadline;

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public Set<Map.Entry<String, String>> getEntrySet() {
		return attributes.entrySet();
	}

	/**
	 * @return true when every attribute of the pattern is here and its value matches the
	 *         pattern's value read as a regular expression
	 */
	public boolean matches(Descriptor pattern) {
		for (Map.Entry<String, String> attribute : pattern.getEntrySet()) {
			String value = attributes.get(attribute.getKey());
			if (value == null || !value.matches(attribute.getValue()))
				return false;
		}
		return true;
	}

	/**
	 * Gives the document an id that is unique across nodes and safe as a file name.
	 */
	public void setUniqueDocumentId() {
		documentId = UUID.randomUUID().toString();
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public void setDeadline(Date deadline) {
		this.deadline = deadline;
	}

	public Date getDeadline() {
		return deadline;
	}

	public String toString() {
		return "Descriptor [id=" + documentId + ", source=" + source + ", deadline=" + deadline
				+ ", " + attributes + "]";
	}
}
