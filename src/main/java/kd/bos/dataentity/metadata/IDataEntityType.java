package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Metadata of a data entity: its name, table, database route, primary key and properties.
 */
public interface IDataEntityType {

    /** Main table; blank means "no table". */
    String getAlias();

    /**
     * Key passed to DBRoute.of; loading queries run on that route.
     */
    String getDBRouteKey();

    String getName();

    /** Primary-key snapshot recorded on a loaded data entity; null for new entities. */
    PkSnapshotSet getPkSnapshot(Object dataEntity);

    /**
     * Null when the type has no primary key.
     */
    ISimpleProperty getPrimaryKey();

    /** Direct properties of the type, in declaration order. */
    DataEntityPropertyCollection getProperties();
}
