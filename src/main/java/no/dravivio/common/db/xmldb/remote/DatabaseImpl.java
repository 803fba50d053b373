/*
 * Presents the dataviews of one remote storage as an IDatabase. init reads the name and uri
 * properties and keeps the part of the uri after "///" as the storage id. getDataviews then looks
 * up the CollectionManager service and asks it for that storage's views, so init has to run before
 * getDataviews.
 */
package no.dravivio.common.db.xmldb.remote;

import java.util.Arrays;
import java.util.List;

import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.db.AbstractDatabase;
import no.dravivio.common.db.IDatabase;
import no.dravivio.common.db.IDataview;
import no.dravivio.common.msg.DatabaseException;

/**
 * IDatabase implementation to support 1 specific remote database/collection.
 *
 */
public class DatabaseImpl extends AbstractDatabase implements IDatabase {

    /**
     * The component name.
     */
    public static final String INSTANCE_NAME = "axxremote";

    private ICollectionManager collectionMgr = null;

    private String remoteStorageId;


    /**
     * Looks the service up again on every call and stores it in collectionMgr. A missing service,
     * or one that is not an ICollectionManager, raises DatabaseException with code 401.
     */
    private void assertCollectionManager() throws DatabaseException {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        BaseService bs = serviceLocator.lookup("CollectionManager", true);
        if (null != bs) {
            if (bs instanceof ICollectionManager) {
                collectionMgr = (ICollectionManager)bs;
            }
            else {
                throw new DatabaseException(401, "Service CollectionManager was not instance of " + ICollectionManager.class.getName());
            }
        }
        else {
            throw new DatabaseException(401, "No such service: CollectionManager");
        }
    }

    public void init() {
        String name = getProperty("name");
        setName(name);
        String uri = getProperty("uri");
        remoteStorageId = uri.substring(uri.indexOf("///")+3);
    }

    public void close() {
        
    }

    public List<IDataview<?>> getDataviews() {
        assertCollectionManager();
        Object[] viewArray = collectionMgr.getDataviews(remoteStorageId);
        // Arrays.asList wraps the array in a fixed-size list, so callers cannot add or remove
        // views through it.
        List dataviews = Arrays.asList(viewArray);
        return dataviews;
    }
}
