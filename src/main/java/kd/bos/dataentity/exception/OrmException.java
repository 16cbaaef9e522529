package kd.bos.dataentity.exception;

/**
 * Unchecked error of the metadata and ORM layer (unknown entity, unknown property, bad metadata).
 */
public class OrmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OrmException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, such as a reflection error on a field.
     */
    public OrmException(String message, Throwable cause) {
        super(message, cause);
    }
}
