/*
 * Builds, once per class, a DynamicObjectType for a Java class annotated with
 * DataEntityTypeAttribute. The type's name, table alias and route key come from that annotation.
 * Every field carrying SimplePropertyAttribute, in the class or any superclass, becomes a property
 * chosen by the field's Java type and bound to that field. Later calls for the same class return
 * the cached instance.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.DataEntityTypeAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;

/**
 * Data entity types of plain Java data classes, built once per class from the annotations
 * {@link DataEntityTypeAttribute} (table, route, name) and {@link SimplePropertyAttribute}
 * (column and primary key of each field). The properties read and write the fields.
 */
public class OrmUtils {

    private static final Map<Class<?>, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> cls) {
        // computeIfAbsent stores nothing when build throws, so a class without the annotation
        // fails the same way on every call.
        return TYPES.computeIfAbsent(cls, OrmUtils::build);
    }

    private static DynamicObjectType build(Class<?> cls) {
        DataEntityTypeAttribute ta = cls.getAnnotation(DataEntityTypeAttribute.class);
        if (ta == null) {
            throw new OrmException(cls.getName() + " is not annotated with @DataEntityTypeAttribute");
        }
        // A blank name falls back to the simple class name in lower case, e.g. class SaleOrder
        // gives "saleorder".
        DynamicObjectType type = new DynamicObjectType(ta.name().isEmpty()
                ? cls.getSimpleName().toLowerCase(Locale.ROOT) : ta.name());
        type.setAlias(ta.tableName());
        type.setDBRouteKey(ta.dbRouteKey());
        List<Field> fields = new ArrayList<>();
        // Walks up to but not including Object, so a subclass's own annotated fields come before
        // its superclass's.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(SimplePropertyAttribute.class)) {
                    fields.add(f);
                }
            }
        }
        // the primary key first, then the other fields in declaration order
        for (int pass = 0; pass < 2; pass++) {
            for (Field f : fields) {
                SimplePropertyAttribute pa = f.getAnnotation(SimplePropertyAttribute.class);
                // Pass 0 keeps only primary-key fields and pass 1 only the rest, so each field is
                // handled once; e.g. fields name, id (key) and qty give the key id, then the
                // properties name and qty.
                if (pa.isPrimaryKey() != (pass == 0)) {
                    continue;
                }
                DynamicProperty p = simpleProperty(f.getType());
                // The property name defaults to the field name in lower case, e.g. field billNo
                // gives "billno".
                p.setName(pa.name().isEmpty() ? f.getName().toLowerCase(Locale.ROOT) : pa.name());
                p.setAlias(pa.alias());
                p.setField(f);
                if (pa.isPrimaryKey()) {
                    type.setPrimaryKey(p);
                } else {
                    type.addProperty(p);
                }
            }
        }
        return type;
    }

    /**
     * Boxed and primitive forms map to the same property class, and any Date subclass such as
     * java.sql.Timestamp gives a DateProp. A type not listed gets a plain DynamicProperty that
     * records the Java type.
     */
    private static DynamicProperty simpleProperty(Class<?> t) {
        if (t == long.class || t == Long.class) {
            return new LongProp();
        }
        if (t == int.class || t == Integer.class) {
            return new IntegerProp();
        }
        if (t == boolean.class || t == Boolean.class) {
            return new BooleanProp();
        }
        if (t == BigDecimal.class) {
            return new DecimalProp();
        }
        if (Date.class.isAssignableFrom(t)) {
            return new DateProp();
        }
        if (t == String.class) {
            return new VarcharProp();
        }
        DynamicProperty p = new DynamicProperty();
        p.setPropertyType(t);
        return p;
    }
}
