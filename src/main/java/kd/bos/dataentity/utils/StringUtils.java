package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(String arg0, String arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean equalsIgnoreCase(String arg0, String arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isBlank(Object arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isEmpty(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isNotBlank(Object arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean isNotEmpty(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String join(Object[] arg0, String arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
