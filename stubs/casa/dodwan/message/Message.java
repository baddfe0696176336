/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): a document, its
 * descriptor and its payload.
 */
package casa.dodwan.message;

import casa.dodwan.docware.Descriptor;

public class Message {

	private Descriptor descriptor;

	private byte[] payload;

	public Message() {
	}

	public Message(Descriptor descriptor) {
		this.descriptor = descriptor;
	}

	public Message(Descriptor descriptor, byte[] payload) {
		this.descriptor = descriptor;
		this.payload = payload;
	}

	public Descriptor getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(Descriptor descriptor) {
		this.descriptor = descriptor;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * @return the document id of the descriptor
	 */
	public String getKey() {
		return descriptor.getDocumentId();
	}
}
