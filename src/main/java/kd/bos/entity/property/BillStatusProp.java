package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BillStatusProp extends DynamicProperty {

    public Object getDefValue() {
        throw new UnsupportedOperationException("TODO");
    }
}
