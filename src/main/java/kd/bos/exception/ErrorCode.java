package kd.bos.exception;

public class ErrorCode {

    public ErrorCode(String arg0, String arg1) {
    }

    public String getCode() {
        throw new UnsupportedOperationException("TODO");
    }
}
