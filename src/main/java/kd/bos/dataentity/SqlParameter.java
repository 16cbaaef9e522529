package kd.bos.dataentity;

/**
 * A positional SQL parameter: a java.sql.Types code and a value. The name given to the
 * constructor is informational only and is not kept.
 */
public class SqlParameter {

    private final int dbType;
    private final Object value;

    /**
     * The name is dropped, so only the list position and dbType decide how the value is bound.
     */
    public SqlParameter(String name, int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    /** The java.sql.Types code the value is bound with. */
    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
