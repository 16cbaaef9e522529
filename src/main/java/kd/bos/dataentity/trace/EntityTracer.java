package kd.bos.dataentity.trace;

public class EntityTracer {

    public static EntityTraceSpan create(String arg0, String arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
