package kd.bos.algo.util.bitset;

public class BitSetFactory {

    public static LongBitSet createLong() {
        throw new UnsupportedOperationException("TODO");
    }
}
