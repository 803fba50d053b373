/*
 * Builds the database from flat properties: each storage backend is named by a plugin.<id> key,
 * created from its class name, and connected with the shared connection.* settings. init must run
 * first. It checks the JDBC settings, then for each id loads the backend, configures it, opens it,
 * post-configures it and registers it. Registered backends are found by supported class in plugMap
 * and by storage id in plugList, and getDataviews and close read only plugList.
 */
package no.dravivio.common.db.xmldb.rdbms;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.db.AbstractDatabase;
import no.dravivio.common.db.IDatabase;
import no.dravivio.common.db.IDataview;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.msg.DatabaseException;

public class DatabaseImpl extends AbstractDatabase implements IDatabase {

	public static final String PLUGIN_PROPERTY_ROOT = "plugin";
	public static final String PROPERTY_CONNECTION_URL = "connection.url";
	public static final String PROPERTY_CONNECTION_CLASS = "connection.class";
	public static final String PROPERTY_CONNECTION_APPEND_NAME = "connection.appendXmldbName";

	/**
	 * Maps each loadable supported class to its backend; a later backend naming the same class
	 * replaces the earlier entry.
	 */
	private Map<Class<Object>, IStorageBackend<?>> plugMap;
	/**
	 * Backends keyed by storage id, holding only those that mapped at least one class.
	 */
	private Map<String, IStorageBackend<?>> plugList;

	public DatabaseImpl() {
		this.plugMap = new HashMap<Class<Object>, IStorageBackend<?>>();
		this.plugList = new HashMap<String, IStorageBackend<?>>();
	}

	@Override
	public void init() {
		String name = getProperty("name");
		setName(name);

		List<String> storageids = identifyPlugins();

		// Both JDBC settings are checked before any backend is built, so a missing one fails with
		// code 400 and no backend is started.
		if (!containsProperty(PROPERTY_CONNECTION_CLASS) || !containsProperty(PROPERTY_CONNECTION_URL)) { // NOI18N
			throw new DatabaseException(400,
					"Insufficient JDBC connection configuration!\nconnection.class: "
							+ getProperty(PROPERTY_CONNECTION_CLASS) + "\n" + PROPERTY_CONNECTION_URL + ": "
							+ getProperty(PROPERTY_CONNECTION_URL));
		}

		for (String storageId : storageids) {
			Properties pluginProperties = extractPluginProperties(PLUGIN_PROPERTY_ROOT + "." + storageId);
			// Every backend gets the same connection properties, URL and driver class; only the
			// plugin properties differ per id.
			Properties connectionProps = extractConnectionProperties(storageId);
			String conUrl = getProperty(PROPERTY_CONNECTION_URL); // NOI18N
			String conClass = getProperty(PROPERTY_CONNECTION_CLASS); // NOI18N
			try {
				loadPlugins(storageId, conUrl, conClass, pluginProperties, connectionProps);
			} catch (InitializeException ie) {
				throw new DatabaseException(201, ie.getMessage(), ie);
			}
		}
	}

	/**
	 * Returns ids from keys with exactly one part after plugin., e.g. plugin.docs gives docs while
	 * plugin.docs.table is skipped.
	 */
	private List<String> identifyPlugins() {
		List<String> result = new ArrayList<String>();

		for (String key : getPropertyKeys()) {
			if (key.startsWith(PLUGIN_PROPERTY_ROOT + ".")) { // NOI18N
				String strippedKey = key.substring(key.indexOf('.') + 1);
				if (!strippedKey.contains(".")) {
					result.add(strippedKey);
				}
			}

		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private void loadPlugins(String storageId, String conUrl, String conClass, Properties pluginProperties,
			Properties connectionProps) throws InitializeException {
		// The value of plugin.<id> comes back from extractPluginProperties under the bare key
		// <id>, and names the backend class.
		String clazz = (String) pluginProperties.get(storageId);
		// Ensure that the database driver class is loaded.
		try {
			Class cls = Class.forName(conClass);
			cls.newInstance();
		} catch (Exception e) {
			/*
			 * Class or object not accessible; connecting will fail later if the
			 * driver is really missing.
			 */
		}

		try {
			Class<IStorageBackend<?>> plugClass = (Class<IStorageBackend<?>>) Class.forName(clazz);

			IStorageBackend<?> plug = plugClass.newInstance();
			plug.setName(storageId);

			/*
			 * Putting JDBC connection properties into plugin configuration
			 */
			pluginProperties.put(PROPERTY_CONNECTION_CLASS, conClass);
			// configure reads connection.url back from these properties to open the backend's JDBC
			// connection.
			pluginProperties.put(PROPERTY_CONNECTION_URL, conUrl);

			// Order matters: configure opens the connection, open needs it to find or create the
			// schema, and postConfigure runs only after both succeed.
			plug.configure(connectionProps, pluginProperties);
			plug.open();
			plug.postConfigure(pluginProperties);

			insertPlugin(plug);
		} catch (Exception e) {
			String msg = "Failed to load plugin " + clazz + " under the name '" + storageId + "'.\n";
			msg += "Please verify the properties in ../res/config/rdbms.properties:";
			// The properties file is read only to list its entries in the message; if it cannot be
			// read, its IO message is added instead.
			Properties theProps = new Properties();
			try (FileInputStream in = new FileInputStream("../res/config/rdbms.properties")) {
				theProps.load(in);
				Enumeration keys = theProps.keys();
				while (keys.hasMoreElements()) {
					String k = (String) keys.nextElement();
					msg += "\n" + k + ": " + theProps.getProperty(k);
				}
			} catch (IOException io) {
				msg += "\nNo ../res/config/rdbms.properties found!: " + io.getMessage();
			}
			Logger.getLogger().fatal(msg, e);
			System.err.println(msg);
			System.err.println("--- Stacktrace ------");
			e.printStackTrace(System.err);
			// An IllegalStateException, which configure throws when the database is already in use
			// by another process, goes back to the caller; any other failure, including a failed
			// schema setup, ends the JVM with status 2.
			if (e instanceof IllegalStateException) {
				throw (IllegalStateException) e;
			} else {
				System.exit(2);
			}
		}
	}

	private void insertPlugin(IStorageBackend<?> plug) {
		String[] classes = plug.getSupportedClasses();
		for (int i = 0; i < classes.length; i++) {
			String c = classes[i];
			try {
				Class<Object> cls = (Class<Object>) Class.forName(c);
				this.plugMap.put(cls, plug);

				String name = plug.getName();
				// Entries are keyed by storage name and added once, even when the plugin maps
				// several classes. A plugin with no loadable supported class never enters
				// plugList, so getDataviews and close skip it, and its connection is closed below.
				if (!this.plugList.values().contains(plug))
					this.plugList.put(name, plug);

			} catch (ClassNotFoundException e) {
				Logger.getLogger().error("Unable to locate class '" + c + "'.\n " + "Plugin "
						+ plug.getVersionString() + "/" + plug.getName() + " not mapped.", e);
			}
		}
		if (!this.plugList.values().contains(plug)) {
			plug.close(true);
		}
	}

	/**
	 * Strips the connection. prefix from every key, e.g. connection.url becomes url, giving the
	 * same set for every storage id.
	 */
	private Properties extractConnectionProperties(String collectionName) {
		Properties rc = new Properties();
		for (String k : getPropertyKeys()) {
			if (k.startsWith("connection.")) { // NOI18N
				String newKey = k.substring("connection.".length());
				rc.put(newKey, getProperty(k));
			}
		}

		return rc;
	}

	/**
	 * Keeps keys starting with the prefix minus their first segment, e.g. plugin.docs becomes docs
	 * and plugin.docs.table becomes docs.table.
	 */
	private Properties extractPluginProperties(String propPrefix) {
		Properties rc = new Properties();
		for (String key : getPropertyKeys()) {
			if (key.startsWith(propPrefix)) {
				String strippedKey = key.substring(key.indexOf('.') + 1);
				rc.setProperty(strippedKey, getProperty(key));
			}
		}

		return rc;
	}

	/**
	 * Returns a new list, so changing it does not alter the registered backends.
	 */
	public List<IDataview<?>> getDataviews() {
		List<IDataview<?>> result = new ArrayList<IDataview<?>>();
		result.addAll(this.plugList.values());
		return result;
	}

	/**
	 * Each backend closes synchronously; both maps keep their entries afterwards.
	 */
	public void close() {
		Collection<IStorageBackend<?>> coll = this.plugList.values();
		for (IStorageBackend<?> backend : coll) {
			backend.close(true);
		}
	}
}
