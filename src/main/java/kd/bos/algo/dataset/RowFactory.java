package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class RowFactory {

    public static Row createRow(RowMeta arg0, Object[] arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
