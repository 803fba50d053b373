/*
 * Returns the dataviews of a storage, taken from the shared Storage instance, as a plain Object
 * array through the ICollectionManager service interface. The lifecycle methods do nothing, and
 * isReady always returns true.
 */
package no.dravivio.common.db.xmldb.remote;

import java.util.List;
import java.util.Properties;

import no.dravivio.common.as.BaseService;
import no.dravivio.common.db.IDataview;
import no.dravivio.common.db.Storage;
import no.dravivio.common.msg.DatabaseException;

/**
 * Remote CollectionManager.
 *
 */
public class CollectionManagerImpl implements ICollectionManager, BaseService {


    public Object[] getDataviews(String storageId) throws DatabaseException {
        Storage storage = (Storage) Storage.getInstance();
        List<IDataview<?>> views = storage.getDataviews(storageId);
        // Because the array is sized to the list, toArray fills this array in place and returns it
        // instead of allocating a new one.
        Object[] result = new Object[views.size()];
        result = views.toArray(result);
        return result;
    }

    public void init(Properties properties) {
    }


    public void startup() {
    }

    public void shutdown() {
    }

    public boolean isReady() {
        return true;
    }

}
