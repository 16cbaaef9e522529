package kd.bos.db;

public class DBRoute {

    public DBRoute(String arg0) {
    }

    public static DBRoute basedata;

    public static DBRoute meta;

    public static DBRoute of(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
