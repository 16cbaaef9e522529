package kd.bos.algo;

import java.util.Iterator;

import kd.bos.algo.dataset.cache.CachedDataSetBuilder;

/**
 * Entry point of the in-process data set engine; the name is not used.
 */
public class Algo {

    private Algo() {
    }

    /**
     * The name is ignored; every call gives a new, independent instance.
     */
    public static Algo create(String name) {
        return new Algo();
    }

    /** A data set over the given rows (values in meta order); the iterator is read at once. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        // Each row is length-checked and copied as it is read, so one wrong-length row throws and
        // no data set is returned.
        DataSetBuilder builder = createDataSetBuilder(meta);
        while (rows.hasNext()) {
            builder.append(rows.next());
        }
        return builder.build();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    /** The cached data set with that id, or null when unknown, expired or closed. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSetBuilder.find(cacheId);
    }
}
