/*
 * Read-only store of rows, found by id and read by index range.
 */
package kd.bos.algo;

import java.util.List;

public interface CachedDataSet {

    void close();

    String getCacheId();

    List<Row> getList(int start, int count);

    int getRowCount();

    RowMeta getRowMeta();
}
