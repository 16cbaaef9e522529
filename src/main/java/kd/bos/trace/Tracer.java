package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Opens trace spans. A span only logs its name, tags and duration at debug level when closed.
 */
public class Tracer {

    private static final Log LOG = LogFactory.getLog(Tracer.class);

    public static TraceSpan create(String type, String method) {
        // The span is named type.method, for example "Query.run".
        return new LogSpan(type + "." + method);
    }

    /** Span that logs at debug level. */
    private static final class LogSpan implements TraceSpan {

        private final String name;
        private final long start = System.nanoTime();
        private final Map<String, String> tags = new LinkedHashMap<>();

        LogSpan(String name) {
            this.name = name;
        }

        @Override
        public void addTag(String key, String value) {
            // A repeated key replaces the earlier value; the log keeps first-insertion order.
            tags.put(key, value);
        }

        @Override
        public void close() {
            if (LOG.isDebugEnabled()) {
                // The time counts from span creation and is truncated to whole milliseconds: 1.9
                // ms logs as 1.
                LOG.debug("span {} took {} ms, tags {}", name, (System.nanoTime() - start) / 1000000L, tags);
            }
        }
    }
}
