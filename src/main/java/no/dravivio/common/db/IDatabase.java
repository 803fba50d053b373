package no.dravivio.common.db;

import java.util.List;

/**
 * A database opened from a data source of the persistence file.
 */
public interface IDatabase {

	public void init();

	public void close();

	public List<IDataview<?>> getDataviews();

	public IDataview<?> getDataview(String pluginId);
}
