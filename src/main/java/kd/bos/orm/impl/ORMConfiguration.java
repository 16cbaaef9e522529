package kd.bos.orm.impl;

import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityType;

public class ORMConfiguration {

    public static IDataEntityType innerGetDataEntityType(String arg0, Map<String,IDataEntityType> arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isEntryEntityType(IDataEntityType arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isMulBasedata(IDataEntityType arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isSubEntityType(IDataEntityType arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
