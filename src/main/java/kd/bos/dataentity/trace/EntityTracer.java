/*
 * Wraps a span from Tracer in an EntityTraceSpan. Tags go straight to that span, with object tags
 * turned into strings first, and closing the wrapper closes the span. Whether tags are worth
 * building depends on this class's own debug logging, not on the span.
 */
package kd.bos.dataentity.trace;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Opens data-entity trace spans over {@link Tracer}: a span only logs its name, tags and
 * duration at debug level.
 */
public class EntityTracer {

    private static final Log LOG = LogFactory.getLog(EntityTracer.class);

    public static EntityTraceSpan create(String type, String method) {
        final TraceSpan span = Tracer.create(type, method);
        return new EntityTraceSpan() {

            @Override
            public void addLocaleTag(String key, Object value) {
                // Object arrays go through Arrays.toString so their elements show, e.g. {"a", 1}
                // becomes "[a, 1]"; anything else, null included, goes through String.valueOf, so
                // null becomes "null".
                span.addTag(key, value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
            }

            @Override
            public void addTag(String key, String value) {
                span.addTag(key, value);
            }

            @Override
            public boolean isRealtime() {
                return LOG.isDebugEnabled();
            }

            @Override
            public void close() {
                span.close();
            }
        };
    }
}
