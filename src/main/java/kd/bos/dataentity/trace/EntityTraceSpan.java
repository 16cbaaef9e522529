package kd.bos.dataentity.trace;

public interface EntityTraceSpan extends AutoCloseable {

    void close();

    void addLocaleTag(String arg0, Object arg1);

    void addTag(String arg0, String arg1);

    boolean isRealtime();
}
