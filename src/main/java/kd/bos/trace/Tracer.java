package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String arg0, String arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
