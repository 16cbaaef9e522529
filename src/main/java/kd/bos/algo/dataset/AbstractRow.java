package kd.bos.algo.dataset;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A row over a value array in meta order. Rows handed out by data sets are immutable, so a
 * persisted copy is safe to keep and to read from another thread.
 */
public abstract class AbstractRow implements Row {

    private final RowMeta meta;
    private final Object[] values;

    protected AbstractRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        // The array is kept as passed, not copied.
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    /** A detached copy of this row. */
    public AbstractRow persist() {
        // Clones the array, so the copy does not follow later changes to this row's array.
        return new RowFactory.ArrayRow(meta, values.clone());
    }

    /** The values in meta order (the row's own array: do not change it). */
    public Object[] values() {
        return values;
    }

    @Override
    public Object get(String name) {
        return values[meta.getFieldIndexStrict(name)];
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Boolean getBoolean(String name) {
        int i = meta.getFieldIndexStrict(name);
        Object v = values[i];
        if (v == null) {
            // A null in a Boolean-typed column reads as false; in any other column it stays null.
            return meta.getField(i).getDataType() == DataType.BooleanType ? Boolean.FALSE : null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            // Numbers are cut to int first, so 0.5 reads as false and 2 as true.
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        // Other values are true only for "1" or "true" in any case, after trimming; "yes" is
        // false.
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public Long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // Text is trimmed and parsed; non-numeric text throws NumberFormatException, and so does
        // "1.5".
        return Long.valueOf(v.toString().trim());
    }

    @Override
    public String getString(String name) {
        return toText(get(name));
    }

    @Override
    public String getString(int index) {
        return toText(values[index]);
    }

    private static String toText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            // toPlainString avoids exponent form: 1E+3 reads as "1000".
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }
}
