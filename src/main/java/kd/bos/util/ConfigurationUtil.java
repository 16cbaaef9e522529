package kd.bos.util;

public class ConfigurationUtil {

    public static int getInteger(String arg0, int arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void observeChange(String arg0, ConfigurationChangeListener arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
