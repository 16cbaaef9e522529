package kd.bos.algo.util;

import java.util.Arrays;

/**
 * Hash key over the contents of an array (Arrays.equals / Arrays.hashCode).
 */
public class ArrayKey {

    private final Object[] values;

    public ArrayKey(Object[] values) {
        // The array is not copied: changing it after the key is put in a set changes its hash.
        this.values = values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayKey && Arrays.equals(values, ((ArrayKey) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
