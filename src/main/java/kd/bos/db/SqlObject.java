package kd.bos.db;

public class SqlObject {

    public SqlObject(String arg0, SqlParameter[] arg1) {
    }

    public SqlParameter[] getParams() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getSql() {
        throw new UnsupportedOperationException("TODO");
    }
}
