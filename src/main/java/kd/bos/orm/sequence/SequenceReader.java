package kd.bos.orm.sequence;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;

public class SequenceReader {

    public SequenceReader(DBRoute arg0) {
    }

    public void autoSetPrimaryKey(Object[] arg0, IDataEntityType arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
