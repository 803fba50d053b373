package no.dravivio.common.config;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import no.dravivio.common.ResourceRepository;
import no.dravivio.common.update.Updatable;
import no.dravivio.common.update.UpdateMonitor;

import org.apache.commons.collections.Closure;

/**
 * The config files of one directory. Once it has listeners, the factory's update monitor checks
 * it for files that are added or removed.
 */
public class SourceDir extends SourceContainer implements Updatable {

	private File root;
	private Set<String> names;
	private boolean monitored = false;

	SourceDir(File root, ConfigSourceFactory factory) {
		super(factory);
		this.root = root;
	}

	protected File getFile() {
		return root;
	}

	protected ConfigSource createSource(SourceId sid, int area) {
		File file = new File(root, sid.toString());
		if (area == CURRENT && ResourceRepository.getInstance().isFile(file)) {
			return new FileConfigSource(file, getFactory());
		}
		return null;
	}

	void forAllDo(Closure method) {
		for (String name : list()) {
			method.execute(new SourceId(name));
		}
	}

	/**
	 * @return the names of the files in the directory on disk
	 */
	private Set<String> list() {
		Set<String> result = new HashSet<String>();
		File[] files = root.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					result.add(f.getName());
				}
			}
		}
		return result;
	}

	public synchronized void addConfigSourceListener(ConfigSourceListener listener) {
		super.addConfigSourceListener(listener);
		UpdateMonitor monitor = getFactory().getUpdateMonitor();
		if (!monitored && monitor != null) {
			monitored = true;
			names = list();
			monitor.add(this);
		}
	}

	/**
	 * @return 1 if a file was added, 3 if one was removed (its cached source is dropped), 2 if
	 *         both, else 0
	 */
	public int checkUpdated() {
		Set<String> now = list();
		int change = 0;
		for (String name : names) {
			if (!now.contains(name)) {
				removeCachedSource(new SourceId(name));
				change = 3;
			}
		}
		for (String name : now) {
			if (!names.contains(name)) {
				change = change == 0 ? 1 : 2;
			}
		}
		names = now;
		return change;
	}

	public void fireUpdate(int type) {
		fireConfigSourceEvent(type, root.getPath());
	}

	public String toString() {
		return "SourceDir " + root.getPath();
	}
}
