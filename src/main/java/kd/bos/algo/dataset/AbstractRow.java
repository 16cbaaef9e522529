package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {

    public RowMeta getRowMeta() {
        throw new UnsupportedOperationException("TODO");
    }

    public AbstractRow persist() {
        throw new UnsupportedOperationException("TODO");
    }

    public Object[] values() {
        throw new UnsupportedOperationException("TODO");
    }
}
