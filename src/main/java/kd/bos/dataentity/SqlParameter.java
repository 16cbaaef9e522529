package kd.bos.dataentity;

/**
 * A positional SQL parameter: a name (informational only), a java.sql.Types code and a value.
 */
public class SqlParameter {

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The java.sql.Types code the value is bound with. */
    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
