package no.dravivio.common.db;

/**
 * Hands out dataviews by storage id.
 */
public interface IStorage {

	public IDataview getDataview(String storageId);
}
