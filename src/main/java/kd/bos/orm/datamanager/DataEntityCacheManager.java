package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DataEntityCacheManager {

    public DataEntityCacheManager(IDataEntityType arg0) {
    }

    public Object[] getCachePks(QFilter[] arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void putCachePks(QFilter[] arg0, Object[] arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public void removeByDt() {
        throw new UnsupportedOperationException("TODO");
    }

    public void removeByFilterDt() {
        throw new UnsupportedOperationException("TODO");
    }

    public void removeByPrimaryKey(Object[] arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
