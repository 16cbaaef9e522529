package kd.bos.dataentity.metadata.dynamicobject;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a {@link DynamicObjectType}. Values live in the data storage of a
 * {@link DynamicObject}; for types built from plain Java classes (OrmUtils) they live in a field
 * of the object, read and written by reflection. Values set are converted to the property type.
 */
public class DynamicProperty implements IDataEntityProperty, Cloneable {

    private String name;
    private String alias;
    private Class<?> propertyType = Object.class;
    private DynamicObjectType parent;
    private Object defValue;
    private boolean dbIgnore;
    private Field field;

    public DynamicProperty() {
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
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** Default value given to new instances; null when none. */
    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** True when the property has no column of its own (entries, references, no alias). */
    public boolean isDbIgnore() {
        // Example: an alias of null or "" counts as ignored even when dbIgnore is false.
        return dbIgnore || alias == null || alias.isEmpty();
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The field that holds the value on a plain Java data class (OrmUtils types). */
    public void setField(Field field) {
        // Made accessible once here, so later reads and writes work on private fields.
        field.setAccessible(true);
        this.field = field;
    }

    /** Raw stored value, without conversion or lazy work. */
    public Object getDTValueFast(DynamicObject dataEntity) {
        // Reads storage directly, so getDynamicValue overrides in subclasses are bypassed.
        return dataEntity.getDataStorage().get(name);
    }

    public Object getValue(Object dataEntity) {
        // Any object other than a DynamicObject goes through the reflected field, which must be
        // set.
        if (dataEntity instanceof DynamicObject) {
            return getDynamicValue((DynamicObject) dataEntity);
        }
        try {
            return requireField().get(dataEntity);
        } catch (IllegalAccessException e) {
            throw new OrmException("cannot read property " + name, e);
        }
    }

    public void setValue(Object dataEntity, Object value) {
        if (dataEntity instanceof DynamicObject) {
            setDynamicValue((DynamicObject) dataEntity, value);
            return;
        }
        Field f = requireField();
        Object v = convert(value, f.getType());
        // Primitive fields cannot hold null: null becomes 0, 0L, 0.0 or false.
        if (v == null && f.getType().isPrimitive()) {
            v = convert(0, f.getType());
        }
        try {
            f.set(dataEntity, v);
        } catch (IllegalAccessException e) {
            throw new OrmException("cannot write property " + name, e);
        }
    }

    /** Puts the starting value of a new instance (the default value, if any). */
    public void initValue(DynamicObject dataEntity) {
        // The same default object goes to every instance; it is not copied.
        if (defValue != null) {
            dataEntity.getDataStorage().put(name, defValue);
        }
    }

    protected Object getDynamicValue(DynamicObject dataEntity) {
        return dataEntity.getDataStorage().get(name);
    }

    protected void setDynamicValue(DynamicObject dataEntity, Object value) {
        // Stored converted, so storage holds propertyType values; bad text throws here, not on
        // read.
        dataEntity.getDataStorage().put(name, convert(value, propertyType));
    }

    /** A detached copy (no parent), used to build sub types. */
    public DynamicProperty copy() {
        try {
            // Shallow: the Field and default value are shared with the original.
            DynamicProperty p = (DynamicProperty) super.clone();
            // Cleared so that addProperty on the sub type sets the new parent.
            p.parent = null;
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field requireField() {
        if (field == null) {
            throw new OrmException("property " + name + " has no field on a plain data entity");
        }
        return field;
    }

    /**
     * Converts a value read from anywhere (database, caller) to the given type: numbers between
     * number types, "1"/"0"/"true"/"false" to Boolean, anything to String with toString().
     */
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type == null || type == Object.class) {
            return value;
        }
        // Boxed so primitive target types match wrapper values.
        Class<?> t = box(type);
        if (t.isInstance(value)) {
            return value;
        }
        if (t == String.class) {
            return value.toString();
        }
        // Blank text becomes null for every target except Boolean, where it gives false.
        if (value instanceof String && ((String) value).trim().isEmpty() && t != Boolean.class) {
            return null;
        }
        if (t == Long.class) {
            // Numbers are truncated, so 3.9 gives 3; text must be a whole number, so "3.9" throws
            // NumberFormatException.
            return value instanceof Number ? (Object) ((Number) value).longValue() : (Object) Long.parseLong(value.toString().trim());
        }
        if (t == Integer.class) {
            // intValue wraps on overflow: 3000000000L gives -1294967296.
            return value instanceof Number ? (Object) ((Number) value).intValue() : (Object) Integer.parseInt(value.toString().trim());
        }
        if (t == BigDecimal.class) {
            // Through text, so a Double 0.1 gives 0.1 rather than its binary expansion.
            return new BigDecimal(value.toString().trim());
        }
        if (t == Boolean.class) {
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String s = value.toString().trim();
            // Other text, such as "yes", gives false.
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (t == Double.class && value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (t == Date.class && value instanceof Number) {
            // Numbers are taken as epoch milliseconds.
            return new Date(((Number) value).longValue());
        }
        // Other combinations return the value unchanged, for example text for a Double or Date
        // type.
        return value;
    }

    /** The wrapper class of a primitive long, int, boolean or double type; other types as given. */
    public static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        // Other primitives, such as short or float, come back unboxed.
        return type;
    }
}
