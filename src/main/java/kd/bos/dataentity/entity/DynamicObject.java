/*
 * Keeps an entity's values in a map keyed by property name, but routes every read and write
 * through the type's DynamicProperty. That property converts values on set, and unknown names are
 * rejected with OrmException. Typed getters convert via DynamicProperty.convert and substitute 0,
 * zero or false for null. The pk snapshot is attached by DynamicObjectType.setPkSnapshot after
 * loading.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A data entity whose properties are described by a {@link DynamicObjectType}. Entry properties
 * hold a {@link DynamicObjectCollection}; a reference property gives the referenced object (or
 * null) and its "&lt;name&gt;_id" property the referenced id.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private PkSnapshotSet pkSnapshotSet;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        // Each property puts its default value, if any, so defaults are present before any set;
        // every property of the type is cast to DynamicProperty.
        for (Object p : type.getProperties()) {
            ((DynamicProperty) p).initValue(this);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Raw values by property name (used by the properties). */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    public Object get(String name) {
        return property(name).getValue(this);
    }

    public void set(String name, Object value) {
        property(name).setValue(this, value);
    }

    public Object getPkValue() {
        // Null when the type has no primary key.
        return type.getPrimaryKey() == null ? null : type.getPrimaryKey().getValue(this);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public int getInt(String name) {
        // Null gives 0, and so does blank text because convert turns it into null; a value such as
        // "12" parses to 12.
        Object v = DynamicProperty.convert(get(name), Integer.class);
        return v == null ? 0 : (Integer) v;
    }

    public long getLong(String name) {
        Object v = DynamicProperty.convert(get(name), Long.class);
        return v == null ? 0L : (Long) v;
    }

    /** Zero when the value is null. */
    public BigDecimal getBigDecimal(String name) {
        Object v = DynamicProperty.convert(get(name), BigDecimal.class);
        return v == null ? BigDecimal.ZERO : (BigDecimal) v;
    }

    public boolean getBoolean(String name) {
        Object v = DynamicProperty.convert(get(name), Boolean.class);
        // Null gives false; "1" or "TRUE" give true and any other text false, while a number is
        // true when its int value is non-zero.
        return v != null && (Boolean) v;
    }

    public Date getDate(String name) {
        // A plain cast without conversion, unlike the other typed getters.
        return (Date) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public PkSnapshotSet getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }

    private DynamicProperty property(String name) {
        // getProperty tries the exact name, then its lower-case form, so "Name" finds a property
        // named name.
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new OrmException("property '" + name + "' does not exist in entity type '" + type.getName() + "'");
        }
        return p;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
