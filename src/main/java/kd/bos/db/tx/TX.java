package kd.bos.db.tx;

public class TX {

    public static void addCommitListener(CommitListener arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static TXHandle beginNew() {
        throw new UnsupportedOperationException("TODO");
    }

    public static TXHandle beginRequired() {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean inTX() {
        throw new UnsupportedOperationException("TODO");
    }

    public static TXHandle required() {
        throw new UnsupportedOperationException("TODO");
    }

    public static TXHandle requiresNew() {
        throw new UnsupportedOperationException("TODO");
    }

    public static TXHandle requiresNew(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
