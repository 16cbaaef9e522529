package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String arg0, String arg1, String arg2, Object... arg3) {
        throw new UnsupportedOperationException("TODO");
    }
}
