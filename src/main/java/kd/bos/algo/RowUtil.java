package kd.bos.algo;

public class RowUtil {

    public static Row persist(Row arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Object[] toArray(Row arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
