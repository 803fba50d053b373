package no.dravivio.common.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import no.dravivio.common.ResourceRepository;
import no.dravivio.common.update.Updatable;
import no.dravivio.common.update.UpdateMonitor;

/**
 * File implementation of creating an InputStream.
 */
public class FileConfigSource extends ConfigSource implements Updatable {

	private File file;
	private long timestamp;
	private boolean exists;
	
	private ResourceRepository resourceRepository = ResourceRepository.getInstance();
	
	/**
	 * @param file
	 * @param factory When not null, this source is registered with its update monitor
	 */
	public FileConfigSource(
			File file,
			ConfigSourceFactory factory
	) {
		// The id comes from the file name only, so files with the same name in different
		// directories share an id.
		super(new SourceId(file.getName()), factory);
		this.file = file;
		if (resourceRepository.exists(file)) {
			exists = true;
		}
		// Baseline for checkUpdated. For a missing file this is whatever the repository reports.
		timestamp = resourceRepository.lastModified(file);
		// Registration with the update monitor happens only when the factory has one. dispose
		// removes it again.
		if (factory != null) {
			UpdateMonitor updateMonitor = factory.getUpdateMonitor();
			if (updateMonitor != null) {
				updateMonitor.add(this);
			}
		}
	}

	/* (non-Javadoc)
	 * @see no.dravivio.common.config.ConfigSource#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		return resourceRepository.getResourceInputStream(file);
	}
	
	public File getFile() {
		return file;
	}
	
	/* (non-Javadoc)
	 * @see no.dravivio.common.config.ConfigSource#dispose()
	 */
	public void dispose() {
		super.dispose();
		ConfigSourceFactory factory = getFactory();
		if (factory != null) {
			UpdateMonitor updateMonitor = factory.getUpdateMonitor();
			if (updateMonitor != null) {
				updateMonitor.remove(this);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getId()).append(" [");
		sb.append(file.getPath());
		sb.append("]");
		return sb.toString();
	}

	/**
	 * @return 0 if unchanged, 1 if the file appeared, 2 if its timestamp
	 *         changed, 3 if it disappeared
	 */
	public int checkUpdated() {
		// Only checkUpdated updates the exists field. exists() queries the repository live without
		// touching it. For example, a file missing at construction that appears later yields 1; a
		// later edit yields 2; deleting it yields 3.
		int change = 0;
		if (resourceRepository.exists(file)) {
			long newtimestamp = resourceRepository.lastModified(file);
			if (!exists) {
				change = 1;
				exists = true;
				timestamp = newtimestamp;
			} else if (newtimestamp != timestamp) {
				change = 2;
				timestamp = newtimestamp;
			}
		} else if (exists) {
			change = 3;
			exists = false;
		}
		return change;
	}

	/* (non-Javadoc)
	 * @see no.dravivio.common.update.Updatable#fireUpdate(int)
	 */
	public void fireUpdate(int type) {
		super.fireConfigSourceEvent(type);
	}

	/**
	 * Returns true if the physical file of this config source could still be found.
	 * 
	 */
	public boolean exists() {
		return resourceRepository.exists(file);
	}
	
	/**
	 * Returns true if the physical file is equal to the other's.
	 * 
	 */
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj != null) {
			try { 
				// Equality is by File, so a source of any other type is never equal.
				equal = file.equals(((FileConfigSource)obj).file);
			} catch (ClassCastException cce) {
				// not a file source, so not equal
			}
		}
		return equal;
	}

	
}
