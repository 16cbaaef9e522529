package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;

/**
 * Row helpers.
 */
public class RowUtil {

    /** A detached copy of the row, valid after the cursor moves or the data set closes. */
    public static Row persist(Row row) {
        if (row instanceof AbstractRow) {
            return ((AbstractRow) row).persist();
        }
        // Only engine rows can be copied; other rows are rejected rather than wrapped.
        throw new IllegalArgumentException("Not a data set row: " + row);
    }

    /** The row's values in meta order (a copy). */
    public static Object[] toArray(Row row) {
        // Other rows throw ClassCastException; the clone leaves the row itself unchanged.
        return ((AbstractRow) row).values().clone();
    }

    private RowUtil() {
    }
}
