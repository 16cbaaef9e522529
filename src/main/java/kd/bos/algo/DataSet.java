/*
 * A row source read through one forward cursor that is itself the iterator, with new sets derived
 * by select, ordering, limit and distinct.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    void addListener(Listener listener);

    void close();

    DataSet copy();

    DataSet distinct();

    RowMeta getRowMeta();

    DataSet limit(int start, int count);

    DataSet orderBy(String[] terms);

    DataSet select(boolean distinct, String[] fields);

    interface Listener {
        void beforeClosed();
    }
}
