/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): a Payload is
 * stored as its bytes.
 */
package casa.dodwan.docware;

import casa.dodwan.util.Bufferizer;

public class PayloadBufferizer implements Bufferizer<Payload> {

	public byte[] toBytes(Payload payload) {
		return payload.getBytes();
	}

	public Payload fromBytes(byte[] bytes) {
		return new Payload(bytes);
	}
}
