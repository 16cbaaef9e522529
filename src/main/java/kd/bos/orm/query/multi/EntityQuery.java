package kd.bos.orm.query.multi;

import kd.bos.orm.query.hugein.AutoRelease;

public class EntityQuery {

    public AutoRelease optInFilter() {
        throw new UnsupportedOperationException("TODO");
    }

    public void removeInnerField(boolean arg0, boolean arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public QueryParameter getQueryParameter() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getSql() {
        throw new UnsupportedOperationException("TODO");
    }
}
