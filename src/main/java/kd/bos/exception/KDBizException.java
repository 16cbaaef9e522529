package kd.bos.exception;

/**
 * Unchecked business exception: a KDException meant to be shown to the user.
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(String message) {
        // Without an ErrorCode, getErrorCode() returns null and the message is this text
        // unchanged.
        super((ErrorCode) null, message);
    }
}
