package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.ListDataSet;

/**
 * Collects rows of one meta and builds a data set of them in append order.
 */
public class DataSetBuilder {

    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    /** Adds a row of raw values in meta order. */
    public DataSetBuilder append(Object[] values) {
        // A length mismatch fails here rather than later, on an index read.
        if (values.length != meta.getFieldCount()) {
            throw new IllegalArgumentException("Row has " + values.length + " values, meta has "
                    + meta.getFieldCount() + " fields");
        }
        // Cloned, so later changes to the caller's array do not reach the built rows.
        rows.add(values.clone());
        return this;
    }

    /** Adds a row; its values are taken in this builder's meta order. */
    public DataSetBuilder append(Row row) {
        // Rows not made by this engine throw ClassCastException.
        AbstractRow r = (AbstractRow) row;
        // Same meta instance means the values are already in order, so a copy suffices; otherwise
        // each field is looked up by name and a missing one throws.
        if (r.getRowMeta() == meta) {
            rows.add(r.values().clone());
            return this;
        }
        Object[] values = new Object[meta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = r.get(meta.getFieldName(i));
        }
        rows.add(values);
        return this;
    }

    public DataSet build() {
        // The list is copied, so rows appended after build do not show up in the built set.
        return new ListDataSet(meta, new ArrayList<>(rows));
    }
}
