/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): turns a value into
 * bytes and back, for FileBasedRepository.
 */
package casa.dodwan.util;

import java.io.IOException;

public interface Bufferizer<T> {

	byte[] toBytes(T value) throws IOException;

	T fromBytes(byte[] bytes) throws IOException;
}
