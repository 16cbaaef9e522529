package kd.bos.dataentity.utils;

/**
 * String helpers. The other StringUtils classes of the platform delegate to this one.
 */
public class StringUtils {

    /** Null-safe, case-sensitive comparison. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Null-safe, case-insensitive comparison. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** True for null, and for a value whose text is empty or whitespace only. */
    public static boolean isBlank(Object value) {
        // Any object is checked by its String.valueOf text, e.g. a StringBuilder holding "  " is
        // blank.
        return value == null || String.valueOf(value).trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    /** True for null or "". */
    public static boolean isEmpty(String value) {
        // Unlike isBlank, whitespace-only text counts as not empty.
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Joins String.valueOf of each element with the separator; null for a null array. */
    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // A null element is written as "null", e.g. {1, null} joined with "," gives "1,null";
            // an empty array gives "".
            sb.append(String.valueOf(items[i]));
        }
        return sb.toString();
    }
}
