package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    public PkSnapshotSet getPkSnapshot(Object arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public String getAlias() {
        throw new UnsupportedOperationException("TODO");
    }

    public DynamicProperty getProperty(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public String getDBRouteKey() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getName() {
        throw new UnsupportedOperationException("TODO");
    }

    public ISimpleProperty getPrimaryKey() {
        throw new UnsupportedOperationException("TODO");
    }

    public DataEntityPropertyCollection getProperties() {
        throw new UnsupportedOperationException("TODO");
    }}
