/*
 * Forwards blank and empty string checks to the dataentity StringUtils helper, returning its
 * answers unchanged.
 */
package kd.bos.util;

/**
 * String helpers; see kd.bos.dataentity.utils.StringUtils.
 */
public class StringUtils {

    public static boolean isBlank(String value) {
        return kd.bos.dataentity.utils.StringUtils.isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(value);
    }
}
