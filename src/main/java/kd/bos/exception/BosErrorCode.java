package kd.bos.exception;

/**
 * Error codes of the platform. Callers compare them with ==, so these instances are thrown
 * as they are. A "%s" message is the text given as the argument.
 */
public class BosErrorCode {

    /**
     * With a "%s"-only template, String.format ignores extra arguments, so only the first one
     * shows.
     */
    public static final ErrorCode nullError = new ErrorCode("bos.nullError", "%s");

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");

    public static final ErrorCode sQLDuplicateKey = new ErrorCode("bos.sqlDuplicateKey", "Duplicate key: %s");

    public static final ErrorCode sQLRWTimeOut = new ErrorCode("bos.sqlRWTimeOut", "%s");

    public static final ErrorCode tableNotDefined = new ErrorCode("bos.tableNotDefined", "%s");
}
