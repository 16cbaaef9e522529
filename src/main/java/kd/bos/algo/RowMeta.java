package kd.bos.algo;

import java.util.List;

public interface RowMeta {

    Field getField(String arg0);

    Field getField(int arg0);

    int getFieldCount();

    String getFieldName(int arg0);

    String[] getFieldNames();

    Field[] getFields();

    List<DataType> getTypes();
}
