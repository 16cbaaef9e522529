package kd.bos.isv;

/**
 * Parameters of the ISV (developer) registration.
 */
public class IsvParamCache {

    /** The registered-ISV check is always on. */
    public static boolean getIsvCheck() {
        // A constant, so callers never see false.
        return true;
    }
}
