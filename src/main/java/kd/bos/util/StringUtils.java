package kd.bos.util;

public class StringUtils {

    public static boolean isBlank(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isEmpty(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
