package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON (de)serialization with Jackson.
 */
public class SerializationUtils {

    /**
     * Jackson's ObjectMapper is thread-safe once configured, so one shared instance serves every
     * call.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Parses JSON text into the given type; an unreadable text gives IllegalArgumentException. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            // The message carries the target type name, and the parse error stays as the cause.
            throw new IllegalArgumentException("Invalid JSON for " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    /** Writes the value (maps, lists, plain values) as JSON text. */
    public static String toJsonString(Object value) {
        try {
            // Writing to a String does no I/O, so a failure here is a value Jackson cannot
            // serialize; it is rethrown unchecked.
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
