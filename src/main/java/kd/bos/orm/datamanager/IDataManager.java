package kd.bos.orm.datamanager;

import kd.bos.dataentity.OperateOption;

/**
 * Persistence of the data entities of one type (header table and entry tables).
 */
public interface IDataManager {

    /** Deletes the header and entry rows of the given primary keys (an empty array deletes nothing). */
    void delete(Object[] pks);

    /**
     * Inserts entities without a primary-key snapshot and updates those with one; with
     * commitPkSnapshot the written keys become the entities' new snapshots.
     */
    void save(Object[] entities, boolean commitPkSnapshot);

    /**
     * DataManagerImpl ignores the user id.
     */
    void setCurrentUserId(String userId);

    /**
     * DataManagerImpl ignores the option.
     */
    void setOption(OperateOption option);

    /** Updates the rows of existing entities (entry rows added, changed and removed). */
    void update(Object[] entities);
}
