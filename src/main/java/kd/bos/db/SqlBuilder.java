package kd.bos.db;

import java.util.Collection;

public class SqlBuilder {

    public SqlBuilder() {
    }

    public SqlBuilder append(String arg0, Object... arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public SqlBuilder appendIn(String arg0, Collection<?> arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public SqlBuilder appendIn(String arg0, Object[] arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
