package kd.bos.db;

import java.util.List;
import kd.bos.xdb.QueryTimeout;

public class DB {

    public static boolean execute(DBRoute arg0, SqlBuilder arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean execute(DBRoute arg0, String arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public static boolean execute(DBRoute arg0, String arg1, Object[] arg2) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int[] executeBatch(DBRoute arg0, String arg1, List<Object[]> arg2) {
        throw new UnsupportedOperationException("TODO");
    }

    public static long genGlobalLongId() {
        throw new UnsupportedOperationException("TODO");
    }

    public static long[] genLongIds(String arg0, int arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String genStringId(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static List<FieldInfo> getFieldInfo(DBRoute arg0, String arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public static <T> T query(DBRoute arg0, SqlBuilder arg1, ResultSetHandler<T> arg2) {
        throw new UnsupportedOperationException("TODO");
    }

    public static <T> T query(DBRoute arg0, String arg1, Object[] arg2, ResultSetHandler<T> arg3) {
        throw new UnsupportedOperationException("TODO");
    }

    public static <T> T query(DBRoute arg0, String arg1, ResultSetHandler<T> arg2) {
        throw new UnsupportedOperationException("TODO");
    }

    public static QueryTimeout timeout(int arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
