package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.ListDataSet;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;

/**
 * Entry point of the in-process data set engine; the name is only a label.
 */
public class Algo {

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    public static Algo create(String name) {
        return new Algo(name);
    }

    public String getName() {
        return name;
    }

    /** A data set over the given rows (values in meta order); the iterator is read at once. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            Object[] r = rows.next();
            if (r.length != meta.getFieldCount()) {
                throw new IllegalArgumentException("Row has " + r.length + " values, meta has "
                        + meta.getFieldCount() + " fields");
            }
            list.add(r.clone());
        }
        return new ListDataSet(meta, list);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    /** The cached data set with that id, or null when unknown, expired or closed. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CachedDataSetBuilder.find(cacheId);
    }
}
