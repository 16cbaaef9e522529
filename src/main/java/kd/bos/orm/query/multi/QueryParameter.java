package kd.bos.orm.query.multi;

/**
 * Positional parameters of the SQL of an {@link EntityQuery}.
 */
public class QueryParameter {

    private final Object[] params;

    public QueryParameter(Object[] params) {
        // No null check and no copy: the array is held exactly as passed.
        this.params = params;
    }

    public Object[] getParams() {
        return params;
    }
}
