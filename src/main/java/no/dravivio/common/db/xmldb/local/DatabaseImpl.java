package no.dravivio.common.db.xmldb.local;

import java.io.File;
import java.util.Collections;
import java.util.List;

import no.dravivio.common.db.AbstractDatabase;
import no.dravivio.common.db.IDatabase;
import no.dravivio.common.db.IDataview;
import no.dravivio.common.db.Storage;

/**
 * Implementation of the IDatabase interface for 
 * the local filesystem.
 */
public class DatabaseImpl extends AbstractDatabase implements IDatabase  {
	private String rootDir = DATA_PREFIX;
	private FileView<?> dataview;

	/** separator used for extracting the database uri */
	protected static final String SEP = "://";
    /** the name of the property that defines the root dir */
    public static final String DIR_PROP = "root";

	/** the plugin prefix */
	protected static final String DATA_PREFIX = "../res";

	public void init() {
		String uri = getProperty("uri");
		String name = getProperty("name");
		setName(name);

		if (uri != null) {
			rootDir = DATA_PREFIX + uri.substring(uri.indexOf(SEP) + SEP.length());
		} else if ((rootDir = getProperty(DIR_PROP)) == null)
			if ((rootDir = Storage.getProperty(DIR_PROP)) == null)
				rootDir = DATA_PREFIX;

		// Check if the rootdirectory already exists, else create it
		File root = new File(rootDir);
		if (!root.isDirectory()) {
			Storage.fwCat.info("Created directory: " + root.getAbsolutePath());
			root.mkdir();
		}

		// From here rootDir is absolute and ends with a separator; the view below is given the
		// File, not this string.
		rootDir = root.getAbsolutePath();

		if (!rootDir.endsWith(File.separator))
			rootDir = rootDir + File.separator;

		dataview = new FileView(root,name);
	}

	/** {@inheritDoc} */
	@SuppressWarnings({"unchecked"})
	public IDataview<?> getDataview(String pluginId) {
		// Every plugin id gets the same single view.
		return dataview;
	}

	/** {@inheritDoc} */
	@SuppressWarnings({"unchecked"})
	public List<IDataview<?>> getDataviews() {
		List<?> list = Collections.singletonList(dataview);
		return (List<IDataview<?>>)list;
	}

	
	/** {@inheritDoc} */
	public void close() {
	}

}
