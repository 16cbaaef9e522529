package kd.bos.algo;

import java.util.Iterator;

public abstract class Algo {

    public static Algo create(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public DataSet createDataSet(Iterator<Object[]> arg0, RowMeta arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public DataSetBuilder createDataSetBuilder(RowMeta arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static CachedDataSet getCacheDataSet(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
