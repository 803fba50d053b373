package no.dravivio.common.db;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of databases: the connection properties of the data source and a name.
 */
public abstract class AbstractDatabase implements IDatabase {

	private Map<String, Object> properties = new HashMap<String, Object>();
	private String name;

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public String getProperty(String key) {
		return (String) properties.get(key);
	}

	public boolean containsProperty(String key) {
		return properties.containsKey(key);
	}

	public Iterable<String> getPropertyKeys() {
		return properties.keySet();
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the dataview with that plugin id, or null
	 */
	public IDataview<?> getDataview(String pluginId) {
		for (IDataview<?> view : getDataviews()) {
			if (pluginId.equals(view.getPluginId())) {
				return view;
			}
		}
		return null;
	}
}
