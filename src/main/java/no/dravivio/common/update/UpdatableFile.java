package no.dravivio.common.update;

import java.io.File;

/**
 * An updatable file. Determines from its timestamp whether the file was added, changed or removed. 
 */
public class UpdatableFile extends AbstractUpdatable {

	private File file;
	/**
	 * Last seen modification time, or -1 while the file is absent. A file missing at construction
	 * reports its first appearance as added.
	 */
	private long timestamp;

	public UpdatableFile(File file) {
		this.file = file;
		timestamp = timestamp(file);
	}

	/**
	 * @see no.dravivio.common.update.Updatable#checkUpdated()
	 */
	public int checkUpdated() {
		int updated = 0;
		long ts = timestamp(file);

		// Codes: 1 added (was -1), 3 removed (now -1), 2 modified. The result stays 0 while the
		// timestamp is unchanged.
		if (timestamp != ts) {
			if (timestamp == -1) {
				updated = 1;
			} else if (ts == -1) {
				updated = 3;
			} else {
				updated = 2;
			}
			timestamp = ts;			
		}

		return updated;
	}

	/** Returns the last modification time, or -1 if the file does not exist. */
	private static final long timestamp(File file) {
		long ts = -1;
		if (file.exists()) {
			ts = file.lastModified();
		}
		return ts;
	}

	public String toString() {
		return file.getPath();
	}

}
