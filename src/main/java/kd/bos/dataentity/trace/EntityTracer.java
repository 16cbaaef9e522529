package kd.bos.dataentity.trace;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Opens data-entity trace spans. A span only logs its name, tags and duration at debug level.
 */
public class EntityTracer {

    private static final Log LOG = LogFactory.getLog(EntityTracer.class);

    public static EntityTraceSpan create(String type, String method) {
        return new LogSpan(type + "." + method);
    }

    /** Span that logs at debug level; it records tags only while debug logging is on. */
    private static final class LogSpan implements EntityTraceSpan {

        private final String name;
        private final long start = System.nanoTime();
        private final Map<String, String> tags = new LinkedHashMap<>();

        LogSpan(String name) {
            this.name = name;
        }

        @Override
        public void addLocaleTag(String key, Object value) {
            tags.put(key, value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
        }

        @Override
        public void addTag(String key, String value) {
            tags.put(key, value);
        }

        @Override
        public boolean isRealtime() {
            return LOG.isDebugEnabled();
        }

        @Override
        public void close() {
            if (LOG.isDebugEnabled()) {
                LOG.debug("span {} took {} ms, tags {}", name, (System.nanoTime() - start) / 1000000L, tags);
            }
        }
    }
}
