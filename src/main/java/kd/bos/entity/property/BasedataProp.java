package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public DynamicObjectType getComplexType() {
        throw new UnsupportedOperationException("TODO");
    }

    public IDataEntityProperty getRefIdProp() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getRefIdPropName() {
        throw new UnsupportedOperationException("TODO");
    }
}
