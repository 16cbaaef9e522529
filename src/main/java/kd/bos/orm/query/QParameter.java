/*
 * Pairs a SQL fragment with its positional parameters for use as a filter value; equality and
 * hashing go by the SQL text and the array contents.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A SQL fragment with its positional parameters, used as a filter value:
 * {@code new QFilter("id", "in", new QParameter("select ...", params))}.
 */
public class QParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String sql;
    private final Object[] params;

    public QParameter(String sql, Object[] params) {
        this.sql = sql;
        // A null array becomes an empty one, so getParams never returns null and toString shows
        // [].
        this.params = params == null ? new Object[0] : params;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    @Override
    public boolean equals(Object obj) {
        // Arrays.equals compares parameters element by element, so instances built from separate
        // but equal arrays are equal.
        return obj instanceof QParameter && Objects.equals(sql, ((QParameter) obj).sql)
                && Arrays.equals(params, ((QParameter) obj).params);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(sql) * 31 + Arrays.hashCode(params);
    }

    @Override
    public String toString() {
        return "(" + sql + ") " + Arrays.toString(params);
    }
}
