package kd.bos.util;

/**
 * Settings of the platform, read from Java system properties.
 */
public class ConfigurationUtil {

    /** The system property as an int; the default when it is unset or not a number. */
    public static int getInteger(String key, int defaultValue) {
        String value = System.getProperty(key);
        // A blank value counts as unset.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are allowed, so " 42 " reads as 42. Values outside the int range
            // also give the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** System properties have no change events, so the listener is never called and not kept. */
    public static void observeChange(String key, ConfigurationChangeListener listener) {
    }
}
