package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getAlias();

    String getDBRouteKey();

    String getName();

    PkSnapshotSet getPkSnapshot(Object arg0);

    ISimpleProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();
}
