package kd.bos.entity;

/**
 * Switches of the bill layout matching.
 */
public class LayoutControlInfo {

    /** System property that turns on verbose layout-matching logs. */
    public static final String OUT_LOG = "bos.layout.outlog";

    /** True to log each step of layout matching: system property bos.layout.outlog, default false. */
    public static boolean isOutLog() {
        // True only for the value "true" in any case. Unset or any other value gives false.
        return Boolean.getBoolean(OUT_LOG);
    }
}
