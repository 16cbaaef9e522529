/*
 * Pairs a statement's text with its typed parameters, both kept as given, the array uncopied.
 */
package kd.bos.db;

/**
 * One SQL statement with its parameters.
 */
public class SqlObject {

    private final String sql;
    private final SqlParameter[] params;

    public SqlObject(String sql, SqlParameter[] params) {
        this.sql = sql;
        this.params = params;
    }

    public SqlParameter[] getParams() {
        return params;
    }

    public String getSql() {
        return sql;
    }
}
