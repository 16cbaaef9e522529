package kd.bos.algo.util.bitset;

public interface LongBitSet {

    boolean get(long arg0);

    void set(long arg0);
}
