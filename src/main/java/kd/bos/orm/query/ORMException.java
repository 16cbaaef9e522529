package kd.bos.orm.query;

import kd.bos.exception.ErrorCode;

public class ORMException {

    public static ErrorCode excessiveInParameters;
}
