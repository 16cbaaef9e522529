package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(ErrorCode arg0, Object... arg1) {
        super(arg0, arg1);
    }

    public KDBizException(String arg0) {
        super((ErrorCode) null, arg0);
    }
}
