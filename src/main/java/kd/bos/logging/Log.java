package kd.bos.logging;

/**
 * Logger of the platform. Messages with arguments use "{}" placeholders.
 */
public interface Log {

    void error(String msg);

    /**
     * slf4j prints a Throwable given as the last argument with its stack trace.
     */
    void error(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);

    void warn(String msg);

    void info(String msg);

    void debug(String format, Object... args);

    boolean isErrorEnabled();

    boolean isDebugEnabled();
}
