package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A list query: reads the rows of one page described by a QueryBuilder.
 */
public interface IQuery {

    DynamicObjectCollection getData(QueryBuilder queryBuilder);
}
