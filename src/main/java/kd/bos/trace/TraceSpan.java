package kd.bos.trace;

public interface TraceSpan extends AutoCloseable {

    void close();

    void addTag(String arg0, String arg1);
}
