package kd.bos.exception;

public class XDBErrorCode {

    public static ErrorCode exceedShardingTableQueryLimit;
}
