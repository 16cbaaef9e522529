package kd.bos.exception;

/**
 * Error codes of the sharding layer.
 */
public class XDBErrorCode {

    /**
     * The message is just the first argument's text.
     */
    public static final ErrorCode exceedShardingTableQueryLimit =
            new ErrorCode("xdb.exceedShardingTableQueryLimit", "%s");
}
