package kd.bos.service;

public class ServiceFactory {

    public static Object getService(Class<?> arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
