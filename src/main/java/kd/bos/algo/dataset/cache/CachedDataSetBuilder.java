package kd.bos.algo.dataset.cache;

import java.util.Iterator;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class CachedDataSetBuilder {

    public CachedDataSetBuilder(RowMeta arg0, CacheHint arg1, String arg2) {
    }

    public void append(Iterator<Row> arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public CachedDataSet build() {
        throw new UnsupportedOperationException("TODO");
    }
}
