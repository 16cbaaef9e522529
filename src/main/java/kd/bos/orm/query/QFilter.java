package kd.bos.orm.query;

import java.util.List;

public class QFilter {

    public QFilter(String arg0, String arg1, Object arg2) {
    }

    public List<QFilter.QFilterNest> getNests(boolean arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public List<String> getProperties() {
        throw new UnsupportedOperationException("TODO");
    }

    public static QFilter notExists(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public QFilter or(QFilter arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public QFilter[] toArray() {
        throw new UnsupportedOperationException("TODO");
    }

    public static class QFilterNest {
        public QFilter getFilter() {
        throw new UnsupportedOperationException("TODO");
    }
    }
}
