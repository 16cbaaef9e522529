package kd.bos.orm.impl;

import kd.bos.orm.sequence.DBType;

public class ORMUtil {

    public static DBType getDBType(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
