package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    public String getName() {
        throw new UnsupportedOperationException("TODO");
    }

    public Class<?> getPropertyType() {
        throw new UnsupportedOperationException("TODO");
    }

    public Object getValue(Object arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public Object getDTValueFast(DynamicObject arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public IDataEntityType getParent() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getAlias() {
        throw new UnsupportedOperationException("TODO");
    }
}
