package kd.bos.data;

import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {

    public static Map<Object,DynamicObject> loadFromCache(Object[] arg0, DynamicObjectType arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Map<Object,DynamicObject> loadFromCache(Object[] arg0, DynamicObjectType arg1, boolean arg2) {
        throw new UnsupportedOperationException("TODO");
    }

    public static DynamicObject loadSingle(Object arg0, DynamicObjectType arg1, Boolean arg2) {
        throw new UnsupportedOperationException("TODO");
    }
}
