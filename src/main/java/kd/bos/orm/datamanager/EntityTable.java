package kd.bos.orm.datamanager;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.VarcharProp;

/**
 * The physical table of an entity type (or of one of its entries): primary key column, the
 * columns of its own properties (a reference through its id property), and its entry tables.
 */
public class EntityTable {

    private final String table;
    private final DynamicProperty pk;
    private final String pkColumn;
    private final boolean stringPk;
    private final List<DynamicProperty> props = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();
    private final List<EntityTable> entries = new ArrayList<>();
    /** For an entry table: the entry property of the parent, and the column holding the parent key. */
    private EntryProp entryProp;
    private String parentColumn;
    private String seqColumn;

    public EntityTable(IDataEntityType type) {
        this.table = type.getAlias();
        this.pk = (DynamicProperty) type.getPrimaryKey();
        this.pkColumn = pk.getAlias();
        // Text keys stay String; all others become Long.
        this.stringPk = stringKey(pk);
        // Aliases are compared ignoring case; the key column and any repeated alias are taken
        // once, the first property keeping it.
        Set<String> seen = new HashSet<>();
        seen.add(pkColumn.toLowerCase());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryProp ep = (EntryProp) p;
                // Built recursively from the item type, so an entry's own entries are in its
                // entries list.
                EntityTable entry = new EntityTable(ep.getItemType());
                entry.entryProp = ep;
                entry.parentColumn = ep.getParentColumn();
                entries.add(entry);
                continue;
            }
            // A reference is stored through its id property, whose alias is the column.
            DynamicProperty column = (DynamicProperty) (p instanceof BasedataProp ? ((BasedataProp) p).getRefIdProp() : p);
            // Skipped: no id property, database-ignored, no alias, or an alias already taken.
            if (column == null || column.isDbIgnore() || column.getAlias() == null || column.getAlias().isEmpty()
                    || !seen.add(column.getAlias().toLowerCase())) {
                continue;
            }
            props.add(column);
            columns.add(column.getAlias());
            // The seq column is found by property name and used by its alias.
            if ("seq".equals(column.getName())) {
                seqColumn = column.getAlias();
            }
        }
    }

    public String getTable() {
        return table;
    }

    public DynamicProperty getPk() {
        return pk;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public List<DynamicProperty> getProps() {
        return props;
    }

    public List<String> getColumns() {
        return columns;
    }

    public List<EntityTable> getEntries() {
        return entries;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    /** Entry rows are read in this order: by seq when the entry has one, then by key. */
    public String getOrderBy() {
        // With seq the order is "seq alias, key alias"; otherwise the key alias alone.
        return seqColumn == null ? pkColumn : seqColumn + ", " + pkColumn;
    }

    public Object toKey(Object value) {
        return toKey(stringPk, value);
    }

    /** The key as stored in entities: String for text keys, Long otherwise; null for an empty key. */
    public static Object toKey(IDataEntityProperty pk, Object value) {
        return toKey(stringKey(pk), value);
    }

    private static boolean stringKey(IDataEntityProperty pk) {
        return pk instanceof VarcharProp || pk.getPropertyType() == String.class;
    }

    private static Object toKey(boolean stringPk, Object value) {
        if (value == null) {
            return null;
        }
        if (stringPk) {
            String s = value.toString();
            // Blank text is no key; text is kept untrimmed, so " 7" and "7" are different keys.
            return s.trim().isEmpty() ? null : s;
        }
        // Text is parsed after trimming ("42 " gives 42L), and non-numeric text throws
        // NumberFormatException; a decimal Number is truncated (3.9 gives 3); zero means no key.
        long id = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
        return id == 0L ? null : id;
    }

    public Object keyOf(Object entity) {
        return toKey(pk.getValue(entity));
    }

    /** A new key from the id sequence: a Long, or its text for text keys. */
    public Object newKey() {
        // The sequence is named by the table alias.
        long id = DB.genLongIds(table, 1)[0];
        return stringPk ? (Object) String.valueOf(id) : (Object) id;
    }

    /** Gives every entity (and entry row) without a key a new one; entry rows follow their header. */
    public void assignKeys(Object[] entities) {
        List<Object> missing = new ArrayList<>();
        for (Object entity : entities) {
            // Null entities are skipped, and keys already set are kept.
            if (entity != null && keyOf(entity) == null) {
                missing.add(entity);
            }
        }
        if (!missing.isEmpty()) {
            // One sequence call for all missing keys; ids[i] goes to missing.get(i), in entity
            // order.
            long[] ids = DB.genLongIds(table, missing.size());
            for (int i = 0; i < ids.length; i++) {
                pk.setValue(missing.get(i), stringPk ? (Object) String.valueOf(ids[i]) : (Object) ids[i]);
            }
        }
        // Entry rows get keys after their headers, recursing into their own entries.
        for (EntityTable entry : entries) {
            for (Object entity : entities) {
                Collection<?> rows = entity == null ? null : (Collection<?>) entry.entryProp.getValue(entity);
                if (rows != null && !rows.isEmpty()) {
                    entry.assignKeys(rows.toArray());
                }
            }
        }
    }

    /** "?, ?, ?" for n values. */
    public static String marks(int n) {
        // n = 0 gives an empty string; delete and writeEntry return or skip before it can reach an
        // in list.
        return String.join(", ", Collections.nCopies(n, "?"));
    }

    /** Reads column {@code index} as a value of the property's type. */
    public static Object read(ResultSet rs, int index, DynamicProperty p) throws SQLException {
        Class<?> t = p.getPropertyType();
        Object v;
        if (t == Long.class || t == long.class) {
            // getLong and getInt return 0 for SQL NULL; the wasNull check at the end turns that
            // back into null.
            v = rs.getLong(index);
        } else if (t == Integer.class || t == int.class) {
            v = rs.getInt(index);
        } else if (t == BigDecimal.class) {
            v = rs.getBigDecimal(index);
        } else if (t == Boolean.class || t == boolean.class) {
            String s = rs.getString(index);
            // Flags are read as text: "1" or "true" in any case is true, any other text false.
            v = s == null ? null : Boolean.valueOf("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
        } else if (t == java.util.Date.class) {
            Timestamp ts = rs.getTimestamp(index);
            v = ts == null ? null : new java.util.Date(ts.getTime());
        } else if (t == String.class) {
            v = rs.getString(index);
        } else {
            v = rs.getObject(index);
        }
        // wasNull reports on the last getter, so it must follow the read above.
        return rs.wasNull() ? null : v;
    }

    /** Sets a read value; nulls are not set on primitive properties. */
    public static void assign(DynamicProperty p, Object entity, Object value) {
        // A primitive property keeps its current value for a null column instead of being set to
        // null.
        if (value != null || !p.getPropertyType().isPrimitive()) {
            p.setValue(entity, value);
        }
    }

    /** Casts a type to the DynamicObjectType that keeps primary-key snapshots. */
    public static DynamicObjectType dynamicType(IDataEntityType type) {
        // Throws ClassCastException for a type that is not a DynamicObjectType.
        return (DynamicObjectType) type;
    }
}
