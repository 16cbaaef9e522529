package kd.bos.exception;

public class BosErrorCode {

    public static ErrorCode nullError;

    public static ErrorCode sQL;

    public static ErrorCode sQLDuplicateKey;

    public static ErrorCode sQLRWTimeOut;

    public static ErrorCode tableNotDefined;
}
