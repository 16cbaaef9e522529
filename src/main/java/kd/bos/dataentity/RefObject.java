package kd.bos.dataentity;

public class RefObject<T> {

    public RefObject() {
    }

    public T getValue() {
        throw new UnsupportedOperationException("TODO");
    }
}
