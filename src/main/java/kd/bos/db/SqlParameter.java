package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    public SqlParameter(String arg0, int arg1, Object arg2) {
        super(arg0, arg1, arg2);
    }

    public Object getValue() {
        throw new UnsupportedOperationException("TODO");
    }
}
