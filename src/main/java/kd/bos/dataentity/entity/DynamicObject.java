package kd.bos.dataentity.entity;

public class DynamicObject {

    public Object get(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public int getInt(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public String getString(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
