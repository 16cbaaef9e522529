package kd.bos.orm.query;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the ORM; callers compare them by identity.
 */
public class ORMException {

    /**
     * The first %s takes the size of the IN list, the second the maximum.
     */
    public static final ErrorCode excessiveInParameters = new ErrorCode("bos.orm.excessiveInParameters",
            "An IN list of %s values exceeds the maximum of %s.");

    private ORMException() {
    }
}
