package kd.bos.list.query;

public class DBCostCacheFactory {

    public static DBCostCache createCache() {
        throw new UnsupportedOperationException("TODO");
    }
}
