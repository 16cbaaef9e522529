package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
