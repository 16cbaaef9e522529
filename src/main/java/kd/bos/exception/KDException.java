package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode arg0, Object... arg1) {
    }

    public KDException(Throwable arg0, ErrorCode arg1, Object... arg2) {
    }

    public ErrorCode getErrorCode() {
        throw new UnsupportedOperationException("TODO");
    }
}
