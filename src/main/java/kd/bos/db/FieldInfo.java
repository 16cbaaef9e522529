package kd.bos.db;

public class FieldInfo {

    public int getDataLength() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getFieldName() {
        throw new UnsupportedOperationException("TODO");
    }
}
