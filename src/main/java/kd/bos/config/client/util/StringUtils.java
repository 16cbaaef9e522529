/*
 * Static pass-throughs that forward string emptiness checks unchanged to
 * kd.bos.dataentity.utils.StringUtils, adding no logic of their own.
 */
package kd.bos.config.client.util;

/**
 * String helpers; see kd.bos.dataentity.utils.StringUtils.
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return kd.bos.dataentity.utils.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return kd.bos.dataentity.utils.StringUtils.isNotEmpty(value);
    }
}
