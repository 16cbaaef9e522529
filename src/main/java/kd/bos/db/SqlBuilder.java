/*
 * Collects SQL text together with its positional parameters, in the same order, so that getSql and
 * getParams can go to DB together.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Accumulates SQL text and its positional parameters.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder() {
    }

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        // A null values array adds no parameters.
        if (values != null) {
            params.addAll(Arrays.asList(values));
        }
        return this;
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        sql.append(' ').append(field).append(" in (");
        int i = 0;
        for (Object value : values) {
            // Adds one placeholder per value in iteration order, e.g. appendIn("fid", [1, 2, 3])
            // appends " fid in (?,?,?) " and the three values.
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        sql.append(") ");
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, Arrays.asList(values));
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        // Each call returns a new array holding the parameters collected so far.
        return params.toArray();
    }
}
