/*
 * Holds one named data source with an optional description and its map of connection info.
 */
package no.dravivio.common.db;

import java.util.Map;

public class Datasource implements IDatasource {

	private String name;
	private String description;
	private Map<String, Object> connectionInfo;

	public Datasource(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setConnectionInfo(Map<String, Object> connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public Map<String, Object> getConnectionInfo() {
		return connectionInfo;
	}

	public String toString() {
		// Without a description only the name shows, e.g. name main with description Local gives
		// "main (Local)".
		return name + (description == null ? "" : " (" + description + ")");
	}
}
