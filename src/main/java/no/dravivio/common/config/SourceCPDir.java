/*
 * Serves the config files of one class-path folder. forAllDo turns the folder's direct files,
 * taken from the resource repository listings, into SourceIds. createSource turns such an id into
 * a source that reads the resource through the class loader.
 */
package no.dravivio.common.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import no.dravivio.common.ResourceRepositoryFile;

import org.apache.commons.collections.Closure;

/**
 * The config files of one folder on the class path, e.g. <code>res/config/</code>. The files
 * are listed by the class path's <code>resource.repository</code> listings.
 */
public class SourceCPDir extends SourceContainer {

	private String root;

	SourceCPDir(String root, ConfigSourceFactory factory) {
		super(factory);
		this.root = root;
	}

	protected File getFile() {
		return new File(root);
	}

	protected ConfigSource createSource(SourceId sid, int area) {
		// Plain concatenation, so root must end with a slash, e.g. res/config/ plus
		// server.services.xml gives res/config/server.services.xml.
		final String path = root + sid;
		// Only the CURRENT area is served, and only when the resource exists at this moment.
		if (area != CURRENT || getClass().getClassLoader().getResource(path) == null) {
			return null;
		}
		return new ConfigSource(sid, getFactory()) {
			public InputStream getInputStream() throws IOException {
				return SourceCPDir.class.getClassLoader().getResourceAsStream(path);
			}

			public String toString() {
				return getId() + " [classpath:" + path + "]";
			}
		};
	}

	void forAllDo(Closure method) {
		for (String name : new ResourceRepositoryFile().getFiles()) {
			// Skips subfolders, e.g. res/config/sub/a.xml has a slash past the root.
			if (name.startsWith(root) && name.indexOf('/', root.length()) < 0) {
				method.execute(new SourceId(name.substring(root.length())));
			}
		}
	}
}
