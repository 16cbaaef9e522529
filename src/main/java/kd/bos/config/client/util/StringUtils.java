package kd.bos.config.client.util;

public class StringUtils {

    public static boolean isEmpty(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isNotEmpty(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
