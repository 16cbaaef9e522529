package kd.bos.entity;

import java.util.Collection;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.Operations;

public class EntityMetadataCache {

    public static Map<String,Object> getDataEntityOperate(String arg0, String arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Operations getDataEntityOperations(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static MainEntityType getDataEntityType(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static DynamicObjectType getSubDataEntityType(String arg0, Collection<String> arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
