package kd.bos.dataentity;

public class SqlParameter {

    public SqlParameter(String arg0, int arg1, Object arg2) {
    }
}
