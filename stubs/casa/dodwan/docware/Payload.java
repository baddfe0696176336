/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): the bytes of a
 * document.
 */
package casa.dodwan.docware;

public class Payload {

	private byte[] bytes;

	public Payload(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
