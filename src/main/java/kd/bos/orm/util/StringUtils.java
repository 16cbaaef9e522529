package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
