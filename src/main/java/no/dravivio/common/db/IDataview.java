package no.dravivio.common.db;

import no.dravivio.common.AxxIterator;

/**
 * A view of stored resources by path.
 */
public interface IDataview<T> {

	public T get(String path);

	/**
	 * @param createOrReplace false to leave an existing resource as it is
	 * @return true if the resource was stored
	 */
	public boolean insert(String path, Object value, boolean createOrReplace);

	public boolean delete(String path, Object value);

	public AxxIterator<T> query(String query);

	public int size(String path);

	public String getPluginId();
}
