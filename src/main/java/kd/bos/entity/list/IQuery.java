package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IQuery {

    DynamicObjectCollection getData(QueryBuilder arg0);
}
