package kd.bos.orm.query;

public class QParameter {

    public QParameter(String arg0, Object[] arg1) {
    }
}
