package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataManagerUtils {

    public static IDataManager getDataManager(IDataEntityType arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
