package kd.bos.dataentity.entity;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    public DynamicObjectCollection(DynamicObjectType arg0, Object arg1) {
    }

    public DynamicObjectType getDynamicObjectType() {
        throw new UnsupportedOperationException("TODO");
    }
}
