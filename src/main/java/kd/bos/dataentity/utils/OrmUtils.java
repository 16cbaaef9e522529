package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
