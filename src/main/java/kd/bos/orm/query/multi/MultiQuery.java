package kd.bos.orm.query.multi;

import java.util.Collections;
import java.util.List;

/**
 * Query plan of the ORM: every route shares one database, so it holds a single query.
 */
public class MultiQuery {

    private final List<EntityQuery> queries;

    public MultiQuery(EntityQuery query) {
        // singletonList is immutable: adding or removing a query throws
        // UnsupportedOperationException.
        this.queries = Collections.singletonList(query);
    }

    public List<EntityQuery> getQueries() {
        return queries;
    }
}
