package kd.bos.orm.query.multi;

import java.util.List;

public class MultiQuery {

    public List<EntityQuery> getQueries() {
        throw new UnsupportedOperationException("TODO");
    }
}
