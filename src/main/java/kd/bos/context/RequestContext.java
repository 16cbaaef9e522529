package kd.bos.context;

public class RequestContext {

    public static RequestContext copyAndSet(RequestContext arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static RequestContext get() {
        throw new UnsupportedOperationException("TODO");
    }

    public long getCurrUserId() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getUserId() {
        throw new UnsupportedOperationException("TODO");
    }
}
