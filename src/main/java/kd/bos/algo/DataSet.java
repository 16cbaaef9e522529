package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    void addListener(DataSet.Listener arg0);

    void close();

    DataSet copy();

    DataSet distinct();

    RowMeta getRowMeta();

    DataSet limit(int arg0, int arg1);

    DataSet orderBy(String[] arg0);

    DataSet select(boolean arg0, String[] arg1);

    interface Listener {
        void beforeClosed();
    }
}
