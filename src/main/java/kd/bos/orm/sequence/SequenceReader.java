package kd.bos.orm.sequence;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.datamanager.EntityTable;

/**
 * Gives new entities their primary keys from the id sequence (text keys get the value as text).
 */
public class SequenceReader {

    /**
     * The route is not used, so readers built for different routes behave alike.
     */
    public SequenceReader(DBRoute route) {
        // every route shares the one id sequence
    }

    /** Assigns a key to every entity, and entry row, whose key is empty (null, 0 or blank). */
    public void autoSetPrimaryKey(Object[] entities, IDataEntityType type) {
        new EntityTable(type).assignKeys(entities);
    }
}
