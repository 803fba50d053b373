package no.dravivio.common.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.as.SingletonRegister;
import no.dravivio.common.db.support.DerbyController;
import no.dravivio.common.db.support.PersistencyXmlHandler;
import no.dravivio.common.db.xmldb.rdbms.DatabaseImpl;
import no.dravivio.common.msg.DatabaseException;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The application's storages. It reads the persistence file (system property
 * <code>dravivio.common.db.config</code>, by default ../res/config/persistence.xml), with the
 * settings of ../res/config/rdbms.properties as defaults of every connection, opens the database of
 * each data source and hands out its dataviews by storage id: the plug-in id of a dataview, or the
 * name of its data source.
 */
public class Storage implements IStorage, ICleanUp {

	public static Logger fwCat = Logger.getLogger("common.db.fw");

	private static final String PROPERTY_PREFIX = "dravivio.common.db.";
	private static final String RDBMS_PROPERTIES_FILE = "../res/config/rdbms.properties";

	private static Storage instance;

	/** databases by data source name, in file order */
	private Map<String, IDatabase> databases = new LinkedHashMap<String, IDatabase>();
	private Map<String, Map<String, Object>> connections = new HashMap<String, Map<String, Object>>();
	/** the storage ids that getDataview looks up on each thread */
	private ThreadLocal<Set<String>> lookups = ThreadLocal.withInitial(HashSet::new);

	public static synchronized IStorage getInstance() {
		if (instance == null) {
			instance = new Storage();
			SingletonRegister.getInstance().add(instance);
			instance.load();
		}
		return instance;
	}

	/**
	 * @return the system property <code>dravivio.common.db.&lt;key&gt;</code>, e.g. root
	 */
	public static String getProperty(String key) {
		return System.getProperty(PROPERTY_PREFIX + key);
	}

	private void load() {
		String file = System.getProperty(PROPERTY_PREFIX + "config", "../res/config/persistence.xml");
		Properties defaults = new Properties();
		PersistencyXmlHandler handler = new PersistencyXmlHandler();
		try {
			if (new File(RDBMS_PROPERTIES_FILE).exists()) {
				try (InputStream in = new FileInputStream(RDBMS_PROPERTIES_FILE)) {
					defaults.load(in);
				}
			}
			handler.setDefaultProperties(defaults);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			try (InputStream in = new FileInputStream(file)) {
				reader.parse(new InputSource(in));
			}
		} catch (Exception e) {
			throw new DatabaseException("Failed reading " + file, e);
		}
		for (IDatasource source : handler.getDatasources().values()) {
			Map<String, Object> info = new HashMap<String, Object>(source.getConnectionInfo());
			info.put("name", source.getName());
			try {
				if (isDerby(info)) {
					DerbyController.startDerby(toProperties(info), fwCat);
				}
				AbstractDatabase db = (AbstractDatabase) Class.forName((String) info.get("class")).getDeclaredConstructor().newInstance();
				db.setProperties(info);
				db.init();
				databases.put(source.getName(), db);
				connections.put(source.getName(), info);
				fwCat.info("Opened storage " + source);
			} catch (DatabaseException e) {
				throw e;
			} catch (Exception e) {
				throw new DatabaseException("Failed opening storage " + source, e);
			}
		}
		handler.cleanUp();
	}

	private static boolean isDerby(Map<String, Object> info) {
		return DatabaseImpl.class.getName().equals(info.get("class"))
				&& String.valueOf(info.get("connection.url")).startsWith("jdbc:derby");
	}

	private static Properties toProperties(Map<String, Object> info) {
		Properties p = new Properties();
		for (Map.Entry<String, Object> e : info.entrySet()) {
			if (e.getValue() instanceof String) {
				p.setProperty(e.getKey(), (String) e.getValue());
			}
		}
		return p;
	}

	public IDataview getDataview(String storageId) {
		IDatabase named = databases.get(storageId);
		if (named != null && !named.getDataviews().isEmpty()) {
			return named.getDataviews().get(0);
		}
		// A remote database asks this storage again through the CollectionManager; an id already
		// being looked up on this thread is held by nothing.
		if (!lookups.get().add(storageId)) {
			return null;
		}
		try {
			for (IDatabase db : databases.values()) {
				for (IDataview<?> view : db.getDataviews()) {
					if (storageId.equals(view.getPluginId())) {
						return view;
					}
				}
			}
		} finally {
			lookups.get().remove(storageId);
		}
		return null;
	}

	/**
	 * @return the dataviews of the data source of that name, or else the dataview of that storage
	 *         id
	 */
	public List<IDataview<?>> getDataviews(String storageId) {
		IDatabase named = databases.get(storageId);
		if (named != null) {
			return named.getDataviews();
		}
		IDataview<?> view = getDataview(storageId);
		return view == null ? new ArrayList<IDataview<?>>() : Collections.<IDataview<?>>singletonList(view);
	}

	/**
	 * Closes the databases, and stops the Derby engine of those that run on it.
	 */
	public void cleanUp() {
		for (Map.Entry<String, IDatabase> e : databases.entrySet()) {
			e.getValue().close();
			if (isDerby(connections.get(e.getKey()))) {
				DerbyController.stopDerby(toProperties(connections.get(e.getKey())), fwCat);
			}
		}
		synchronized (Storage.class) {
			instance = null;
		}
	}
}
