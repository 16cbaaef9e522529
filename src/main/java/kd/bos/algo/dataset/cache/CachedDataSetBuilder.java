/*
 * Copies rows from an iterator into detached rows, then registers them under a random UUID in one
 * static map shared by all builders and threads. An entry expires a fixed timeout after build, not
 * after its last read; expired entries leave the map when the next build runs or when find meets
 * them.
 */
package kd.bos.algo.dataset.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;

/**
 * Builds cached data sets. They are kept in this process, findable by id through
 * {@code Algo.getCacheDataSet}, until the hint's timeout passes or they are closed.
 */
public class CachedDataSetBuilder {

    private static final Map<String, Cached> STORE = new ConcurrentHashMap<>();

    private final RowMeta meta;
    private final CacheHint hint;
    private final List<Row> rows = new ArrayList<>();

    public CachedDataSetBuilder(RowMeta meta, CacheHint hint, String name) {
        this.meta = meta;
        this.hint = hint == null ? new CacheHint() : hint;
    }

    public void append(Iterator<Row> it) {
        while (it.hasNext()) {
            // Persisted so each row keeps its values after the source iterator moves on or its
            // data set closes.
            rows.add(RowUtil.persist(it.next()));
        }
    }

    public CachedDataSet build() {
        long now = System.currentTimeMillis();
        // Purges every expired entry first, so ids never looked up again are dropped on the next
        // build.
        STORE.values().removeIf(c -> c.expireAt <= now);
        Cached c = new Cached(UUID.randomUUID().toString(), meta, new ArrayList<>(rows),
                now + hint.getTimeoutMillis());
        STORE.put(c.id, c);
        return c;
    }

    /** The live cached set with that id, or null. */
    public static CachedDataSet find(String id) {
        if (id == null) {
            return null;
        }
        Cached c = STORE.get(id);
        // An expired entry is removed here and null returned, so a timeout of zero makes the set
        // unfindable at once.
        if (c != null && c.expireAt <= System.currentTimeMillis()) {
            STORE.remove(id);
            return null;
        }
        return c;
    }

    private static final class Cached implements CachedDataSet {
        private final String id;
        private final RowMeta meta;
        private final List<Row> rows;
        private final long expireAt;

        Cached(String id, RowMeta meta, List<Row> rows, long expireAt) {
            this.id = id;
            this.meta = meta;
            this.rows = rows;
            this.expireAt = expireAt;
        }

        @Override
        public void close() {
            // Only unregisters the id; the rows held by this object stay readable through getList.
            STORE.remove(id);
        }

        @Override
        public String getCacheId() {
            return id;
        }

        @Override
        public List<Row> getList(int start, int count) {
            int from = Math.min(Math.max(start, 0), rows.size());
            // Bounds are clamped and the sum is taken in long to avoid overflow: with 10 rows,
            // getList(8, 5) gives rows 8 and 9, and a negative count gives none.
            int to = (int) Math.min((long) from + Math.max(count, 0), rows.size());
            return new ArrayList<>(rows.subList(from, to));
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }
    }
}
