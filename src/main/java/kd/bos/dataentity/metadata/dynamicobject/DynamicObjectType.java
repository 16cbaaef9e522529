package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Type of dynamic data entities: name, main table (alias), database route, primary key and the
 * ordered direct properties (the primary key first). Entry types are DynamicObjectTypes too.
 */
public class DynamicObjectType implements IDataEntityType {

    private String name;
    private String alias;
    private String dbRouteKey;
    private ISimpleProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    /**
     * Holds each name as given and in lower case.
     */
    private final Map<String, DynamicProperty> propertyMap = new HashMap<>();
    /** Snapshots of plain Java data entities (DynamicObjects keep their own). */
    private final Map<Object, PkSnapshotSet> pojoSnapshots = Collections.synchronizedMap(new WeakHashMap<Object, PkSnapshotSet>());

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Marks a property (already added, or added now) as the primary key. */
    public void setPrimaryKey(DynamicProperty pk) {
        // Adding twice would list the property twice.
        if (!properties.contains(pk)) {
            addProperty(pk);
        }
        // The property must implement ISimpleProperty, or a ClassCastException is thrown.
        this.primaryKey = (ISimpleProperty) pk;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Direct property by name (exact, then case-insensitive), or null. */
    public DynamicProperty getProperty(String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty p = propertyMap.get(name);
        // Example: "BILLNO" misses the exact key and finds "BillNo" through "billno".
        return p != null ? p : propertyMap.get(name.toLowerCase(Locale.ROOT));
    }

    public void addProperty(DynamicProperty property) {
        // The parent is overwritten, so a property added to a second type now reports that type;
        // sub types use copy().
        property.setParent(this);
        properties.add(property);
        propertyMap.put(property.getName(), property);
        // putIfAbsent keeps an earlier lower-case entry, but an exact name added later replaces
        // it.
        propertyMap.putIfAbsent(property.getName().toLowerCase(Locale.ROOT), property);
    }

    /** A new empty data entity of this type (defaults set, entries empty). */
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public PkSnapshotSet getPkSnapshot(Object dataEntity) {
        if (dataEntity instanceof DynamicObject) {
            return ((DynamicObject) dataEntity).getPkSnapshotSet();
        }
        // Weak keys: the entry goes once the entity is unreachable; lookup uses the entity's
        // equals and hashCode.
        return dataEntity == null ? null : pojoSnapshots.get(dataEntity);
    }

    public void setPkSnapshot(Object dataEntity, PkSnapshotSet snapshotSet) {
        if (dataEntity instanceof DynamicObject) {
            ((DynamicObject) dataEntity).setPkSnapshotSet(snapshotSet);
        } else if (snapshotSet == null) {
            // Null removes the entry instead of storing null.
            pojoSnapshots.remove(dataEntity);
        } else {
            pojoSnapshots.put(dataEntity, snapshotSet);
        }
    }

    /**
     * An empty type of the same class with the same type-level attributes (name, table, route and
     * those of subclasses) and no properties; used to build sub types.
     */
    public DynamicObjectType createEmptyCopy() {
        DynamicObjectType t;
        try {
            // Keeps the subclass when it has an accessible no-argument constructor; otherwise a
            // plain DynamicObjectType is used.
            t = getClass().newInstance();
        } catch (ReflectiveOperationException e) {
            t = new DynamicObjectType();
        }
        // Only attributes are copied; properties and primary key stay empty.
        copyAttributesTo(t);
        return t;
    }

    /** Copies type-level attributes; subclasses with attributes of their own extend it. */
    protected void copyAttributesTo(DynamicObjectType target) {
        target.name = name;
        target.alias = alias;
        target.dbRouteKey = dbRouteKey;
    }

    /** True when the property is the primary key of this type. */
    public boolean isPrimaryKey(IDataEntityProperty property) {
        // Compared by identity, so a copy() of the key property is not the key.
        return property != null && property == primaryKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
