package kd.bos.orm.query;

public class WithEntityEntryDistinctable {

    public static WithEntityEntryDistinctable get() {
        throw new UnsupportedOperationException("TODO");
    }
}
