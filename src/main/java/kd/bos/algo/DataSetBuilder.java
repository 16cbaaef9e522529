package kd.bos.algo;

public interface DataSetBuilder {

    DataSetBuilder append(Object[] arg0);

    DataSetBuilder append(Row arg0);

    DataSet build();
}
