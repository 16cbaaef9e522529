package kd.bos.algo;

/**
 * One row of a data set; values are read by field name or 0-based index.
 */
public interface Row {

    Object get(String name);

    /**
     * The index is 0-based in meta order; an index out of range throws.
     */
    Object get(int index);

    Boolean getBoolean(String name);

    Long getLong(String name);

    String getString(String name);

    String getString(int index);
}
