package kd.bos.algo.util.bitset;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates sparse bit sets over the whole long range.
 */
public class BitSetFactory {

    public static LongBitSet createLong() {
        return new SparseLongBitSet();
    }

    /** 64-bit words kept in a map by word index, so large ids cost one entry each. */
    private static final class SparseLongBitSet implements LongBitSet {
        private final Map<Long, Long> words = new HashMap<>();

        @Override
        public boolean get(long i) {
            // i >> 6 is the word index and i & 63 the bit within it: bit 130 is word 2, bit 2.
            // Negative indexes use negative word numbers.
            Long w = words.get(i >> 6);
            return w != null && (w & (1L << (i & 63))) != 0;
        }

        @Override
        public void set(long i) {
            // merge ORs the bit into an existing word or stores it as a new one.
            words.merge(i >> 6, 1L << (i & 63), (a, b) -> a | b);
        }
    }
}
