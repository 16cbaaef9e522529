package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] arg0, DataType[] arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
