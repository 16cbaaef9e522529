package kd.bos.entity.format;

/**
 * Number formats of users. No per-user format is stored, so every user gets the default one
 * ("." decimal point, "," group separator).
 */
public class FormatFactory {

    private FormatFactory() {
    }

    /**
     * userId is ignored. Each call returns a new object, so changing it affects no other caller.
     */
    public static FormatObject getFormat(long userId) {
        return new FormatObject();
    }
}
