package kd.bos.isv;

public class ISVSignUtils {

    public static String getSignFromSignServer(String arg0, String arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
