package kd.bos.algo;

public class Field {

    public String getAlias() {
        throw new UnsupportedOperationException("TODO");
    }

    public DataType getDataType() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getName() {
        throw new UnsupportedOperationException("TODO");
    }
}
