package kd.bos.dataentity.serialization;

public class SerializationUtils {

    public static <T> T fromJsonString(String arg0, Class<T> arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
