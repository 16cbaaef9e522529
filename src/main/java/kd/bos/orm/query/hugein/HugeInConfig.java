package kd.bos.orm.query.hugein;

/**
 * Limit of IN lists. System property {@code orm.in.maxsize} (default 30000, below the
 * parameter limit of one PostgreSQL statement).
 */
public class HugeInConfig {

    private HugeInConfig() {
    }

    public static int inMaxSize() {
        // Read on every call; an unset or non-numeric value gives 30000.
        return Integer.getInteger("orm.in.maxsize", 30000);
    }
}
