/*
 * Writes the entities of one type to the header table and to each entry table directly under it,
 * always through the route of that type. save and update run all their entities in one required
 * transaction, which is marked for rollback when any write throws. delete removes entry rows by
 * parent key and then header rows, and opens no transaction of its own. For each entity, the flag
 * passed in and the primary-key snapshot decide between insert and update of the header row. Entry
 * rows are compared with the old keys, taken from the snapshot or otherwise from the database, and
 * the keys written form a new snapshot that can be stored on the entity.
 */
package kd.bos.orm.datamanager;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * Writes the entities of one type to its header table and entry tables: entities without a
 * primary-key snapshot are inserted, those with one are updated (entry rows added, changed and
 * removed against the snapshot), deletes go by primary key.
 */
public class DataManagerImpl implements IDataManager {

    private final IDataEntityType type;
    /**
     * Table layout built once from the type; writeOne and delete walk its entry tables, and each
     * table carries its own key type and columns.
     */
    private final EntityTable header;
    private final DBRoute route;

    public DataManagerImpl(IDataEntityType type) {
        this.type = type;
        this.header = new EntityTable(type);
        this.route = DBRoute.of(type.getDBRouteKey());
    }

    /** Not used: the entity metadata has no audit columns to fill with the user. */
    @Override
    public void setCurrentUserId(String userId) {
    }

    /** Not used: no write option changes how rows are written. */
    @Override
    public void setOption(OperateOption option) {
    }

    @Override
    public void save(Object[] entities, boolean commitPkSnapshot) {
        // With existing false, the entity's snapshot alone decides between insert and update, and
        // entry keys are loaded from the database only when a snapshot exists.
        write(entities, false, commitPkSnapshot);
    }

    @Override
    public void update(Object[] entities) {
        // With existing true, the header row is always updated, old entry keys are loaded from the
        // database whenever the snapshot lacks them, and the new snapshot is always committed.
        write(entities, true, true);
    }

    @Override
    public void delete(Object[] pks) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            // toKey drops null, blank text and a zero id, so such keys never reach the SQL;
            // non-numeric text given for a numeric key throws NumberFormatException instead.
            Object key = header.toKey(pk);
            if (key != null) {
                keys.add(key);
            }
        }
        // Stops before building SQL, since an empty list would produce "in ()".
        if (keys.isEmpty()) {
            return;
        }
        Object[] params = keys.toArray();
        // For example, two keys give " in (?, ?)"; the same text and params array serve every
        // delete below.
        String in = " in (" + EntityTable.marks(params.length) + ")";
        // Entry rows go first, matched on the column that holds the parent key; the header row
        // goes last.
        for (EntityTable entry : header.getEntries()) {
            DB.execute(route, "delete from " + entry.getTable() + " where " + entry.getParentColumn() + in, params);
        }
        DB.execute(route, "delete from " + header.getTable() + " where " + header.getPkColumn() + in, params);
    }

    private void write(Object[] entities, boolean existing, boolean commitPkSnapshot) {
        // Every entity is written inside this one transaction handle; closing the handle ends the
        // transaction.
        try (TXHandle h = TX.required()) {
            try {
                for (Object entity : entities) {
                    writeOne(entity, existing, commitPkSnapshot);
                }
            } catch (Throwable e) {
                // Marks the whole batch for rollback and rethrows the original error, so none of
                // the entities written earlier in the loop survive.
                h.markRollback();
                throw e;
            }
        }
    }

    private void writeOne(Object entity, boolean existing, boolean commitPkSnapshot) {
        PkSnapshotSet snapshot = type.getPkSnapshot(entity);
        Object key = header.keyOf(entity);
        // A snapshot counts only if it has an entry for the header table (compared
        // case-insensitively); a snapshot without one still leads to an insert.
        if (existing || snapshot(snapshot, header.getTable()) != null) {
            updateRow(header, entity, key);
        } else {
            // The header table has no parent column, so insertRow never binds the null passed
            // here.
            insertRow(header, entity, key, null);
        }
        // The new snapshot lists the header key first and then, for each entry table in order, the
        // keys written to it.
        PkSnapshotSet committed = new PkSnapshotSet();
        committed.Snapshots = new ArrayList<>();
        committed.Snapshots.add(newSnapshot(header.getTable(), Arrays.asList(key)));
        for (EntityTable entry : header.getEntries()) {
            Collection<?> rows = (Collection<?>) entry.getEntryProp().getValue(entity);
            Object[] oldKeys = snapshot(snapshot, entry.getTable());
            // With no snapshot and existing false the entity is new, so oldKeys stays null and
            // every row is inserted. Otherwise a missing entry snapshot is filled by reading the
            // current rows of this parent.
            if (oldKeys == null && (existing || snapshot != null)) {
                oldKeys = entryKeys(entry, key);
            }
            // writeEntry treats a null collection as no rows, so every old row of this entry is
            // deleted.
            committed.Snapshots.add(newSnapshot(entry.getTable(), writeEntry(entry, key, rows, oldKeys)));
        }
        if (commitPkSnapshot) {
            EntityTable.dynamicType(type).setPkSnapshot(entity, committed);
        }
    }

    /** Inserts new rows, updates kept rows and deletes rows no longer present; returns the row keys. */
    private List<Object> writeEntry(EntityTable entry, Object parentKey, Collection<?> rows, Object[] oldKeys) {
        // Old keys go through the same toKey as row keys; for a numeric key a snapshot holding 5
        // or "5" then matches a row key of 5L.
        Set<Object> old = new LinkedHashSet<>();
        if (oldKeys != null) {
            for (Object k : oldKeys) {
                old.add(entry.toKey(k));
            }
        }
        List<Object> keys = new ArrayList<>();
        if (rows != null) {
            for (Object row : rows) {
                Object rowKey = entry.keyOf(row);
                if (rowKey == null) {
                    // A row without a key gets a new id from the sequence, which is written back
                    // into the row, so the committed snapshot and the entity agree.
                    rowKey = entry.newKey();
                    entry.getPk().setValue(row, rowKey);
                }
                keys.add(rowKey);
                // remove both tests and consumes the key. With old {1, 2, 3} and rows keyed 2,
                // none and 3, key 2 is updated, a new key such as 9 is inserted, 3 is updated, and
                // 1 is left for the delete below.
                if (old.remove(rowKey)) {
                    updateRow(entry, row, rowKey);
                } else {
                    insertRow(entry, row, rowKey, parentKey);
                }
            }
        }
        // Keys that were in the snapshot or the table but in no current row are deleted in one
        // statement.
        if (!old.isEmpty()) {
            Object[] gone = old.toArray();
            DB.execute(route, "delete from " + entry.getTable() + " where " + entry.getPkColumn() + " in ("
                    + EntityTable.marks(gone.length) + ")", gone);
        }
        return keys;
    }

    private void insertRow(EntityTable table, Object entity, Object key, Object parentKey) {
        // The column order is the primary key, then the parent column for an entry table, then the
        // property columns; params follow the same order, so marks(params.size()) lines up.
        StringBuilder cols = new StringBuilder(table.getPkColumn());
        List<Object> params = new ArrayList<>();
        params.add(key);
        if (table.getParentColumn() != null) {
            cols.append(", ").append(table.getParentColumn());
            params.add(parentKey);
        }
        for (int i = 0; i < table.getProps().size(); i++) {
            cols.append(", ").append(table.getColumns().get(i));
            params.add(table.getProps().get(i).getValue(entity));
        }
        DB.execute(route, "insert into " + table.getTable() + " (" + cols + ") values ("
                + EntityTable.marks(params.size()) + ")", params.toArray());
    }

    private void updateRow(EntityTable table, Object entity, Object key) {
        // A table with only a key column has nothing to set, and "update ... set  where" would be
        // invalid.
        if (table.getProps().isEmpty()) {
            return;
        }
        StringBuilder sets = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < table.getProps().size(); i++) {
            sets.append(i == 0 ? "" : ", ").append(table.getColumns().get(i)).append(" = ?");
            params.add(table.getProps().get(i).getValue(entity));
        }
        // The key is bound last to fill the "?" of the where clause.
        params.add(key);
        DB.execute(route, "update " + table.getTable() + " set " + sets + " where " + table.getPkColumn() + " = ?",
                params.toArray());
    }

    private Object[] entryKeys(EntityTable entry, Object parentKey) {
        return DB.query(route, "select " + entry.getPkColumn() + " from " + entry.getTable() + " where "
                + entry.getParentColumn() + " = ?", new Object[] {parentKey}, new ResultSetHandler<Object[]>() {
                    @Override
                    public Object[] handle(ResultSet rs) throws Exception {
                        List<Object> keys = new ArrayList<>();
                        while (rs.next()) {
                            // Keys read from the database are normalized like the snapshot keys,
                            // so writeEntry can compare them.
                            keys.add(entry.toKey(rs.getObject(1)));
                        }
                        return keys.toArray();
                    }
                });
    }

    private static Object[] snapshot(PkSnapshotSet set, String table) {
        // Returns null when the table is absent and an empty array when it is present with no
        // keys. Only null makes writeOne go to the database.
        if (set == null || set.Snapshots == null) {
            return null;
        }
        for (PkSnapshot s : set.Snapshots) {
            if (table.equalsIgnoreCase(s.TableName)) {
                return s.Oids == null ? new Object[0] : s.Oids;
            }
        }
        return null;
    }

    /** A snapshot of the given table and keys. */
    public static PkSnapshot newSnapshot(String table, List<Object> keys) {
        PkSnapshot s = new PkSnapshot();
        s.TableName = table;
        s.Oids = keys.toArray();
        return s;
    }
}
