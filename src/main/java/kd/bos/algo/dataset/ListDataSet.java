/*
 * Rows are value arrays handed out through one position. select, orderBy, limit and distinct read
 * the unread slice without moving that position, and wrap their output in a new set that keeps
 * this one as its source. Closing fires listeners, marks the set closed so hasNext is false and
 * rest() is empty, then closes the source, so a chain of derived sets closes back to its root.
 * copy() has no source, so closing it leaves this set open.
 */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.ArrayKey;

/**
 * In-memory data set: a list of value arrays read through one forward cursor. Operations
 * (select, orderBy, limit, distinct) take the rows not yet read and give a new set; closing that
 * set closes this one too. copy() gives an independent cursor over the unread rows.
 */
public class ListDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final DataSet source;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Index of the next row to hand out; only next() moves it.
     */
    private int pos;
    private boolean closed;

    public ListDataSet(RowMeta meta, List<Object[]> rows) {
        this(meta, rows, null);
    }

    private ListDataSet(RowMeta meta, List<Object[]> rows, DataSet source) {
        this.meta = meta;
        this.rows = rows;
        this.source = source;
    }

    private List<Object[]> rest() {
        // A view of the unread slice; empty once closed, so operations on a closed set give empty
        // results.
        return closed ? Collections.<Object[]>emptyList() : rows.subList(pos, rows.size());
    }

    private DataSet derive(RowMeta m, List<Object[]> r) {
        return new ListDataSet(m, r, this);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        try {
            for (Listener l : listeners) {
                l.beforeClosed();
            }
        } finally {
            // Set in finally so the set ends closed and the source still closes even if a listener
            // throws.
            closed = true;
            if (source != null) {
                source.close();
            }
        }
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(meta, new ArrayList<>(rest()));
    }

    @Override
    public DataSet distinct() {
        Set<ArrayKey> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            // Rows are keyed by content through ArrayKey, so the first of equal rows is kept and
            // input order holds.
            if (seen.add(new ArrayKey(r))) {
                out.add(r);
            }
        }
        return derive(meta, out);
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public DataSet limit(int start, int count) {
        List<Object[]> r = rest();
        int from = Math.min(Math.max(start, 0), r.size());
        // A negative start counts as 0 and a negative count means all the rest; the long sum
        // avoids overflow. With 5 unread rows, limit(3, 10) gives rows 3 and 4.
        int to = count < 0 ? r.size() : (int) Math.min((long) from + count, r.size());
        return derive(meta, new ArrayList<>(r.subList(from, to)));
    }

    @Override
    public DataSet orderBy(String[] terms) {
        Comparator<Object[]> cmp = null;
        for (String term : terms) {
            // Each term is a field name optionally followed by desc in any case; any other second
            // word sorts ascending, and blank terms are skipped.
            String[] parts = term.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            final int idx = meta.getFieldIndexStrict(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (a, b) -> compareValues(a[idx], b[idx]);
            if (desc) {
                c = c.reversed();
            }
            // Later terms only break ties of earlier ones.
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        List<Object[]> out = new ArrayList<>(rest());
        // With no usable term the rows keep their order; List.sort is stable, so ties keep it too.
        if (cmp != null) {
            out.sort(cmp);
        }
        return derive(meta, out);
    }

    /** Nulls first; numbers by value; other comparable values of one class naturally; else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare by exact value across classes, so Integer 2 sorts before Long 10;
            // strings compare naturally, so "10" sorts before "9".
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public DataSet select(boolean distinct, String[] fields) {
        int[] idx = new int[fields.length];
        Field[] fs = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndexStrict(fields[i]);
            Field f = meta.getField(idx[i]);
            // The new column takes the requested name, trimmed, even when it matched a field with
            // other case: " Name " on field name gives a column Name.
            fs[i] = new Field(fields[i].trim(), f.getDataType());
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rest()) {
            Object[] v = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                v[i] = r[idx[i]];
            }
            out.add(v);
        }
        DataSet ds = derive(new RowMeta(fs), out);
        return distinct ? ds.distinct() : ds;
    }

    @Override
    public Iterator<Row> iterator() {
        // Returns the cursor itself, so a second for-each resumes where the first stopped.
        return this;
    }

    @Override
    public boolean hasNext() {
        return !closed && pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // The row wraps the stored array itself; RowUtil.persist gives a copy.
        return new RowFactory.ArrayRow(meta, rows.get(pos++));
    }
}
