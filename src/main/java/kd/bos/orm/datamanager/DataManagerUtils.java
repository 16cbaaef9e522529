package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Entry point to the persistence of data entities.
 */
public class DataManagerUtils {

    public static IDataManager getDataManager(IDataEntityType type) {
        // A new manager on every call, each building its table layout from the type again.
        return new DataManagerImpl(type);
    }
}
