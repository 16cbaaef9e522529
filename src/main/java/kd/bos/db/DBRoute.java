package kd.bos.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A logical database. Every route uses the one database at system property {@code db.url}, so a
 * route does not keep its name.
 */
public class DBRoute {

    /**
     * Routes are interned, so equal keys give the same instance.
     */
    private static final Map<String, DBRoute> ROUTES = new ConcurrentHashMap<>();

    public static final DBRoute basedata = of("basedata");

    public static final DBRoute meta = of("meta");

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        // A null key shares the entry of "".
        String key = routeKey == null ? "" : routeKey;
        return ROUTES.computeIfAbsent(key, DBRoute::new);
    }
}
