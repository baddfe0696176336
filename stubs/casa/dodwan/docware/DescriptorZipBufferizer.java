/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): a Descriptor is
 * stored serialized and compressed.
 */
package casa.dodwan.docware;

import casa.dodwan.util.Bufferizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DescriptorZipBufferizer implements Bufferizer<Descriptor> {

	public byte[] toBytes(Descriptor descriptor) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
			out.writeObject(descriptor);
		}
		return bytes.toByteArray();
	}

	public Descriptor fromBytes(byte[] bytes) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
			return (Descriptor) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
