package kd.bos.isv;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the client of the metadata sign server. No sign server can be had, so this
 * stand-in refuses every request: it never returns a sign and throws a KDException
 * (code "bos.signserver.refused") instead.
 */
public class ISVSignUtils {

    public static final ErrorCode SIGN_SERVER_REFUSED =
            new ErrorCode("bos.signserver.refused", "The metadata sign server refused the request: %s");

    /** Always refuses: throws KDException with SIGN_SERVER_REFUSED. */
    public static String getSignFromSignServer(String metaNumber, String isvId) {
        throw new KDException(SIGN_SERVER_REFUSED, "no sign server is available (form " + metaNumber
                + ", ISV " + isvId + ")");
    }
}
