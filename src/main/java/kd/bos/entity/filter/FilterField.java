package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * A field of an entity named by its path ("billno", "entry.amount", "currency.number"), resolved
 * to its property.
 */
public class FilterField {

    private final String fullFieldName;
    private final IDataEntityProperty fieldProp;

    private FilterField(String fullFieldName, IDataEntityProperty fieldProp) {
        this.fullFieldName = fullFieldName;
        this.fieldProp = fieldProp;
    }

    /**
     * The field of the path, or null when the path names no property. A key written with "_"
     * for "." (a list result key such as "entry_amount") is resolved when the path as written is
     * not found.
     */
    public static FilterField create(MainEntityType entityType, String fieldKey) {
        IDataEntityProperty prop = resolve(entityType, fieldKey);
        // The fallback runs only when the key as written finds nothing. Every "_" becomes ".",
        // e.g. "entry_amount" becomes "entry.amount".
        if (prop == null && fieldKey.indexOf('_') >= 0) {
            String dotted = fieldKey.replace('_', '.');
            prop = resolve(entityType, dotted);
            // After the fallback the path is stored dotted, since that is the form that resolved.
            fieldKey = dotted;
        }
        return prop == null ? null : new FilterField(fieldKey, prop);
    }

    private static IDataEntityProperty resolve(DynamicObjectType type, String path) {
        IDataEntityProperty prop = null;
        // Each part steps into an entry's item type or a reference's complex type. A simple
        // property ends the path.
        for (String part : path.split("\\.")) {
            // Reached when the previous part was a simple property, or a reference without a
            // complex type. A further part then names nothing.
            if (type == null) {
                return null;
            }
            prop = type.getProperty(part);
            if (prop instanceof EntryProp) {
                type = ((EntryProp) prop).getItemType();
            } else if (prop instanceof BasedataProp) {
                type = ((BasedataProp) prop).getComplexType();
            } else if (prop == null) {
                return null;
            } else {
                type = null;
            }
        }
        // The property of the last part, e.g. the "number" property of the referenced type for
        // "currency.number".
        return prop;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /** The ORM path of the field. */
    public String getFullFieldName() {
        return fullFieldName;
    }
}
