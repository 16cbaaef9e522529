/*
 * Builds a platform exception's message once, at construction, from its error code and arguments,
 * and keeps the code so callers can compare it.
 */
package kd.bos.exception;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Unchecked platform exception carrying an ErrorCode; its message is the code's message
 * formatted with the arguments.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    static String format(ErrorCode errorCode, Object[] args) {
        boolean noArgs = args == null || args.length == 0;
        String template = errorCode == null ? null : errorCode.getMessage();
        // Without a template, the message is the code itself, the single argument, or the
        // bracketed argument list; a null code with no arguments gives a null message.
        if (template == null) {
            if (noArgs) {
                return errorCode == null ? null : errorCode.getCode();
            }
            return args.length == 1 ? String.valueOf(args[0]) : Arrays.toString(args);
        }
        if (noArgs) {
            return template;
        }
        // If the arguments do not fit the template, such as "%d" with "x", the message falls back
        // to the template followed by the argument list.
        try {
            return String.format(template, args);
        } catch (IllegalFormatException e) {
            return template + " " + Arrays.toString(args);
        }
    }
}
