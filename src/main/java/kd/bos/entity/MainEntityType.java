package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Metadata of a bill-like entity (JSON kind "bill"): header properties plus entries.
 */
public class MainEntityType extends EntityType {

    /**
     * Property by name anywhere: the header, then the entries (also "entry.field"); null if absent.
     */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name);
    }

    /** Every property of the header and of the entries except the entries themselves, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    /**
     * Lookup order: the exact name in this type first, so a property named with a dot wins. Next
     * comes "entry.field" through that entry only. Last, a bare name is searched depth-first in
     * the entries, and the first match wins.
     */
    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        if (name == null) {
            return null;
        }
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty e = type.getProperty(name.substring(0, dot));
            // A prefix that is not an entry gives null at once, without searching the entries.
            return e instanceof EntryProp ? find(((EntryProp) e).getItemType(), name.substring(dot + 1)) : null;
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                IDataEntityProperty found = find(((EntryProp) prop).getItemType(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                collect(((EntryProp) prop).getItemType(), fields);
            } else {
                // Duplicate names across header and entries keep the first one met in property
                // order.
                fields.putIfAbsent(prop.getName(), prop);
            }
        }
    }
}
