package kd.bos.isv;

public class IsvParamCache {

    public static boolean getIsvCheck() {
        throw new UnsupportedOperationException("TODO");
    }
}
