/*
 * Reads entities of a DynamicObjectType by primary key, either straight from the database or
 * through a per-type DataEntityCacheManager keyed by the property shape. Keys are normalized with
 * EntityTable.toKey. load then queries the header table once with an IN list, and each entry table
 * once on its parent column with the same keys. fill turns rows into new instances and entry rows
 * join their parent's collection. Each loaded entity then gets a PkSnapshotSet with its header key
 * and its row keys in every entry table.
 */
package kd.bos.data;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.datamanager.DataManagerImpl;
import kd.bos.orm.datamanager.EntityTable;

/**
 * Loads data entities of a (sub) type by primary key: the header row and its entry rows (ordered
 * by the entry's seq when it has one). Loaded entities carry their primary-key snapshot, so
 * saving them again updates.
 */
public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type, false);
    }

    /**
     * Entities by key (as stored in the entity); keys not found are absent. Entities are taken
     * from the DataEntityCacheManager of the type when loaded before with the same properties.
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        // The variant string tells apart cached copies of one key loaded with different property
        // sets; only keys absent from the cache go to the database.
        EntityTable table = new EntityTable(type);
        DataEntityCacheManager cache = new DataEntityCacheManager(type);
        String variant = variant(type);
        Set<Object> keys = keys(table, pks);
        Map<Object, Object> cached = cache.get(keys.toArray(), variant);
        List<Object> missing = new ArrayList<>();
        for (Object key : keys) {
            if (!cached.containsKey(key)) {
                missing.add(key);
            }
        }
        Map<Object, DynamicObject> loaded = load(table, type, missing);
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        // Walking keys rather than the maps keeps the callers' first-occurrence order; keys found
        // in neither place are left out, and every returned entity is written back to the cache
        // under this variant.
        for (Object key : keys) {
            DynamicObject obj = cached.containsKey(key) ? (DynamicObject) cached.get(key) : loaded.get(key);
            if (obj != null) {
                result.put(key, obj);
                cache.put(key, variant, obj);
            }
        }
        return result;
    }

    /** One entity straight from the database, or null when there is none with that key. */
    public static DynamicObject loadSingle(Object pk, DynamicObjectType type, Boolean loadReferenceData) {
        EntityTable table = new EntityTable(type);
        // A pk that normalizes to null gives an empty set and returns null without any query; the
        // cache is not consulted here.
        Set<Object> keys = keys(table, new Object[] {pk});
        return keys.isEmpty() ? null : load(table, type, new ArrayList<>(keys)).get(keys.iterator().next());
    }

    /**
     * Duplicate pks collapse to one key and nulls from toKey are dropped; the LinkedHashSet keeps
     * first-occurrence order.
     */
    private static Set<Object> keys(EntityTable table, Object[] pks) {
        Set<Object> keys = new LinkedHashSet<>();
        for (Object pk : pks) {
            Object key = table.toKey(pk);
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** Identifies the loaded shape: type name and property names, entries included. */
    private static String variant(DynamicObjectType type) {
        // For a type bill with id, name and an entry whose item type entry has id and qty, this
        // yields bill(id,name,entry(id,qty,),); an entry property contributes its item type's
        // variant, not its own name.
        StringBuilder sb = new StringBuilder(type.getName()).append('(');
        for (IDataEntityProperty p : type.getProperties()) {
            sb.append(p instanceof EntryProp ? variant(((EntryProp) p).getItemType()) : p.getName()).append(',');
        }
        return sb.append(')').toString();
    }

    private static Map<Object, DynamicObject> load(EntityTable header, DynamicObjectType type, List<Object> keys) {
        if (keys.isEmpty()) {
            return Collections.emptyMap();
        }
        DBRoute route = DBRoute.of(type.getDBRouteKey());
        Object[] params = keys.toArray();
        // The same IN clause and parameters serve the header query on the pk column and every
        // entry query on the parent column.
        String in = " in (" + EntityTable.marks(params.length) + ")";
        Map<Object, DynamicObject> objects = new HashMap<>();
        for (Object[] row : rows(route, header, header.getPkColumn(), null, in, params)) {
            DynamicObject obj = (DynamicObject) type.createInstance();
            fill(header, obj, row);
            objects.put(row[0], obj);
        }
        // Snapshots exist only for keys whose header row was found; each starts with the header
        // table holding that single key, and entry snapshots are appended after it in getEntries
        // order.
        Map<Object, PkSnapshotSet> snapshots = new HashMap<>();
        for (Object key : objects.keySet()) {
            PkSnapshotSet set = new PkSnapshotSet();
            set.Snapshots = new ArrayList<>();
            set.Snapshots.add(DataManagerImpl.newSnapshot(header.getTable(), Collections.singletonList(key)));
            snapshots.put(key, set);
        }
        for (EntityTable entry : header.getEntries()) {
            DynamicObjectType itemType = entry.getEntryProp().getItemType();
            Map<Object, List<Object>> entryKeys = new HashMap<>();
            for (Object[] row : rows(route, entry, entry.getParentColumn(), entry.getOrderBy(), in, params)) {
                // The last row cell is the raw parent column value; normalizing it with the
                // header's toKey makes it match the keys of objects, and rows whose parent was not
                // loaded are skipped.
                Object parentKey = header.toKey(row[row.length - 1]);
                DynamicObject parent = objects.get(parentKey);
                if (parent == null) {
                    continue;
                }
                DynamicObject item = (DynamicObject) itemType.createInstance();
                fill(entry, item, row);
                ((DynamicObjectCollection) entry.getEntryProp().getValue(parent)).add(item);
                entryKeys.computeIfAbsent(parentKey, k -> new ArrayList<>()).add(row[0]);
            }
            // Every loaded entity gets one snapshot per entry table, with an empty key list when
            // it has no rows there, so each set holds the header snapshot plus one per entry
            // table.
            for (Map.Entry<Object, PkSnapshotSet> e : snapshots.entrySet()) {
                List<Object> rowKeys = entryKeys.get(e.getKey());
                e.getValue().Snapshots.add(DataManagerImpl.newSnapshot(entry.getTable(),
                        rowKeys == null ? Collections.emptyList() : rowKeys));
            }
        }
        for (Map.Entry<Object, DynamicObject> e : objects.entrySet()) {
            type.setPkSnapshot(e.getValue(), snapshots.get(e.getKey()));
        }
        return objects;
    }

    /** Rows as [key, column values..., filter column value]. */
    private static List<Object[]> rows(DBRoute route, EntityTable table, String filterColumn, String orderBy,
            String in, Object[] params) {
        StringBuilder sql = new StringBuilder("select ").append(table.getPkColumn());
        for (String c : table.getColumns()) {
            sql.append(", ").append(c);
        }
        sql.append(", ").append(filterColumn).append(" from ").append(table.getTable()).append(" where ")
                .append(filterColumn).append(in);
        if (orderBy != null) {
            sql.append(" order by ").append(orderBy);
        }
        // With n = 2 a row is [key, c1, c2, filter]: JDBC columns are 1-based, so value i is read
        // from column i + 2 and the filter from column n + 2. Column i of getColumns is read with
        // getProps().get(i), so both lists must keep the same order.
        int n = table.getColumns().size();
        return DB.query(route, sql.toString(), params, new ResultSetHandler<List<Object[]>>() {
            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n + 2];
                    row[0] = table.toKey(rs.getObject(1));
                    for (int i = 0; i < n; i++) {
                        row[i + 1] = EntityTable.read(rs, i + 2, table.getProps().get(i));
                    }
                    row[n + 1] = rs.getObject(n + 2);
                    rows.add(row);
                }
                return rows;
            }
        });
    }

    private static void fill(EntityTable table, DynamicObject obj, Object[] row) {
        // Relies on the row layout from rows, with the key at index 0 and property i at i + 1; the
        // trailing filter value is not assigned.
        table.getPk().setValue(obj, row[0]);
        for (int i = 0; i < table.getProps().size(); i++) {
            EntityTable.assign(table.getProps().get(i), obj, row[i + 1]);
        }
    }
}
