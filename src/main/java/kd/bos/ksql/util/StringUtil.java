/*
 * Sends emptiness checks on strings to the data-entity StringUtils helper.
 */
package kd.bos.ksql.util;

/**
 * String helpers; see kd.bos.dataentity.utils.StringUtils.
 */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(value);
    }
}
