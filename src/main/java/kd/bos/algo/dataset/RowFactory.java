package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Creates rows from a meta and values in meta order.
 */
public class RowFactory {

    public static Row createRow(RowMeta meta, Object[] values) {
        // The length must match the meta; the values are cloned so the caller's array stays
        // independent of the row.
        if (values.length != meta.getFieldCount()) {
            throw new IllegalArgumentException("Row has " + values.length + " values, meta has "
                    + meta.getFieldCount() + " fields");
        }
        return new ArrayRow(meta, values.clone());
    }

    /** The one concrete row class. */
    static final class ArrayRow extends AbstractRow {
        /**
         * Package-private constructor: code outside this package makes rows only through
         * createRow.
         */
        ArrayRow(RowMeta meta, Object[] values) {
            super(meta, values);
        }
    }
}
