package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.query.multi.MultiQuery;

public abstract class ORM {

    public MultiQuery $createMultiQuery(String arg0, String arg1, QFilter[] arg2) {
        throw new UnsupportedOperationException("TODO");
    }

    public DataSet aggregate(String arg0, String arg1, String[] arg2, QFilter[] arg3, String[] arg4) {
        throw new UnsupportedOperationException("TODO");
    }

    public Object[] aggregate(String arg0, String arg1, String[] arg2, QFilter[] arg3) {
        throw new UnsupportedOperationException("TODO");
    }

    public static ORM create() {
        throw new UnsupportedOperationException("TODO");
    }

    public DataSet queryDataSet(String arg0, String arg1, String arg2, QFilter[] arg3) {
        throw new UnsupportedOperationException("TODO");
    }

    public DataSet queryDataSet(String arg0, String arg1, String arg2, QFilter[] arg3, String arg4) {
        throw new UnsupportedOperationException("TODO");
    }

    public DataSet queryDataSet(String arg0, String arg1, String arg2, QFilter[] arg3, String arg4, int arg5, WithEntityEntryDistinctable arg6) {
        throw new UnsupportedOperationException("TODO");
    }

    public DataSet queryDataSet(String arg0, String arg1, String arg2, QFilter[] arg3, String arg4, int arg5, int arg6, WithEntityEntryDistinctable arg7) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setDataEntityType(String arg0, IDataEntityType arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
