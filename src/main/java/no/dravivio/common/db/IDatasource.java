package no.dravivio.common.db;

import java.util.Map;

/**
 * A data source of the persistence file: its name, description and connection.
 */
public interface IDatasource {

	public String getName();

	public void setDescription(String description);

	public void setConnectionInfo(Map<String, Object> connectionInfo);

	public Map<String, Object> getConnectionInfo();
}
