package kd.bos.exception;

/**
 * An error code with its message template (String.format syntax, e.g. "%s").
 */
public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        // The message may be null; KDException then builds the text from the arguments or the
        // code.
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
