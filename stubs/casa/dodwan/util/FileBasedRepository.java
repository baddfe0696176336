/*
 * Stand-in for the DoDWAN middleware that the code imports (not the real one): values kept one a
 * file, directly in a folder, each file named by its key.
 */
package casa.dodwan.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileBasedRepository<T> {

	private File folder;

	private Bufferizer<T> bufferizer;

	public FileBasedRepository(File folder, Bufferizer<T> bufferizer) {
		this.folder = folder;
		this.bufferizer = bufferizer;
		folder.mkdirs();
	}

	/**
	 * Writes the value beside the folder, then moves it in, so a reader never sees half a file.
	 */
	public void put(String key, T value) {
		try {
			File temp = File.createTempFile(folder.getName(), ".part", folder.getParentFile());
			Files.write(temp.toPath(), bufferizer.toBytes(value));
			Files.move(temp.toPath(), new File(folder, key).toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException("Can not store " + key + " in " + folder, e);
		}
	}

	/**
	 * @return the value of the key, or null when there is none
	 */
	public T get(String key) {
		try {
			return bufferizer.fromBytes(Files.readAllBytes(new File(folder, key).toPath()));
		} catch (IOException e) {
			return null;
		}
	}

	public boolean contains(String key) {
		return new File(folder, key).isFile();
	}

	public void delete(String key) {
		new File(folder, key).delete();
	}
}
