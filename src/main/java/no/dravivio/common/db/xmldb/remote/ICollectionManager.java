package no.dravivio.common.db.xmldb.remote;

import no.dravivio.common.msg.DatabaseException;

/**
 * Hands out the dataviews of a storage to remote databases.
 */
public interface ICollectionManager {

	public Object[] getDataviews(String storageId) throws DatabaseException;
}
