package kd.bos.dataentity;

/**
 * Holder of a value filled by a method (an out parameter).
 */
public class RefObject<T> {

    /**
     * Null until a method fills it.
     */
    private T value;

    public RefObject() {
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
