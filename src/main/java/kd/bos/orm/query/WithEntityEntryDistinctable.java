package kd.bos.orm.query;

/**
 * Query option asking for one row per entity/entry row. Joins of this ORM follow entries and
 * single references only, so they never repeat a row and the option needs no extra work.
 */
public class WithEntityEntryDistinctable {

    /**
     * Holds no state, so one shared instance serves every query.
     */
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    /**
     * Use get().
     */
    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
