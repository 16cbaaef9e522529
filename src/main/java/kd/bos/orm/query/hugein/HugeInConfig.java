package kd.bos.orm.query.hugein;

public class HugeInConfig {

    public static int inMaxSize() {
        throw new UnsupportedOperationException("TODO");
    }
}
