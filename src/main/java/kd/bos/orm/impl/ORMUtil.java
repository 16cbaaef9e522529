package kd.bos.orm.impl;

import kd.bos.orm.sequence.DBType;

/**
 * ORM helpers.
 */
public class ORMUtil {

    private ORMUtil() {
    }

    /** Every route uses the one PostgreSQL database. */
    public static DBType getDBType(String routeKey) {
        // The route key is ignored; every route gives the same database type.
        return DBType.Postgres;
    }
}
