package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
