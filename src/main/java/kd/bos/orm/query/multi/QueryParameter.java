package kd.bos.orm.query.multi;

public class QueryParameter {

    public Object[] getParams() {
        throw new UnsupportedOperationException("TODO");
    }
}
