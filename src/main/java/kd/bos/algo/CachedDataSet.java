package kd.bos.algo;

import java.util.List;

public interface CachedDataSet {

    void close();

    String getCacheId();

    List<Row> getList(int arg0, int arg1);

    int getRowCount();

    RowMeta getRowMeta();
}
