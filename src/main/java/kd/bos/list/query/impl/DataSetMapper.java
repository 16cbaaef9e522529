package kd.bos.list.query.impl;

import java.util.List;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;

public class DataSetMapper {

    public DataSetMapper(MainEntityType arg0, DynamicObjectType arg1, RowMeta arg2, List<Row> arg3, List<ListField> arg4) {
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        throw new UnsupportedOperationException("TODO");
    }
}
