package kd.bos.orm.query.hugein;

/**
 * Releases resources that a query kept for its IN lists.
 */
public interface AutoRelease {

    /**
     * EntityQuery.optInFilter returns null rather than an instance, so check before closing.
     */
    void close();
}
