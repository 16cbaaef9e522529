package kd.bos.db;

/**
 * A positional JDBC parameter with its java.sql.Types code; the name is informational.
 */
public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    /**
     * DB.bind treats any subclass of the base type as typed.
     */
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
