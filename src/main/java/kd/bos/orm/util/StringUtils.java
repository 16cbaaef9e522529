/*
 * Forwards the string emptiness check to the dataentity StringUtils helper unchanged.
 */
package kd.bos.orm.util;

/**
 * String helpers; see kd.bos.dataentity.utils.StringUtils.
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(value);
    }
}
