/*
 * A set of bits addressed by any long index.
 */
package kd.bos.algo.util.bitset;

public interface LongBitSet {

    boolean get(long index);

    void set(long index);
}
