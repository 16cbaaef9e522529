package kd.bos.orm.query.multi;

import kd.bos.orm.query.hugein.AutoRelease;

/**
 * One SQL query of the ORM with its parameters.
 */
public class EntityQuery {

    private final String sql;
    private final QueryParameter queryParameter;

    /**
     * params are positional: element i binds the i-th placeholder of sql. The array is kept as
     * given, not copied.
     */
    public EntityQuery(String sql, Object[] params) {
        this.sql = sql;
        this.queryParameter = new QueryParameter(params);
    }

    /** IN lists stay plain parameter lists, so nothing has to be released: returns null. */
    public AutoRelease optInFilter() {
        return null;
    }

    /** The SQL selects only the requested fields; there are no helper columns to drop. */
    public void removeInnerField(boolean removeSelect, boolean removeOrderBy) {
    }

    public QueryParameter getQueryParameter() {
        return queryParameter;
    }

    public String getSql() {
        return sql;
    }
}
