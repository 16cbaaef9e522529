package kd.bos.orm.impl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Static metadata helpers of the ORM: the type of a dotted object path and what kind it is.
 */
public class ORMConfiguration {

    /** Entry types met below another entry (sub-entries). */
    private static final Set<IDataEntityType> SUB_ENTRIES =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private ORMConfiguration() {
    }

    /**
     * The type of the object at a dotted path that starts with an entity number, e.g.
     * "bill" (the entity), "bill.entry" (an entry), "bill.org" (referenced base data);
     * null when the path names no object. Results are kept in the given map.
     */
    public static IDataEntityType innerGetDataEntityType(String path, Map<String, IDataEntityType> cache) {
        // A cached path returns before any segment is resolved, so SUB_ENTRIES is filled only when
        // a path is first resolved.
        IDataEntityType known = cache.get(path);
        if (known != null) {
            return known;
        }
        // The first segment is the entity number; the others match property names ignoring case.
        String[] segs = path.split("\\.");
        IDataEntityType type = EntityMetadataCache.getDataEntityType(segs[0]);
        for (int i = 1; i < segs.length && type != null; i++) {
            IDataEntityProperty p = QuerySqlBuilder.findProperty(type, segs[i]);
            if (p instanceof EntryProp) {
                IDataEntityType item = ((EntryProp) p).getItemType();
                // An entry reached from a type that is already an entry is a sub-entry; types are
                // kept by identity, so only that type object counts.
                if (isEntryEntityType(type)) {
                    SUB_ENTRIES.add(item);
                }
                type = item;
            } else if (p instanceof BasedataProp) {
                // Later segments resolve on the referenced type; a null type ends the loop with
                // null.
                type = ((BasedataProp) p).getComplexType();
            } else {
                // A plain property names no object, e.g. "bill.org.name" gives null.
                type = null;
            }
        }
        // Null results are not cached, so they are resolved again on every call.
        if (type != null) {
            cache.put(path, type);
        }
        return type;
    }

    /** Entry types are the only object types of a path that are not entities. */
    public static boolean isEntryEntityType(IDataEntityType type) {
        return type != null && !(type instanceof MainEntityType);
    }

    /** The metadata format has no multi-select base data. */
    public static boolean isMulBasedata(IDataEntityType type) {
        return false;
    }

    public static boolean isSubEntityType(IDataEntityType type) {
        // True only for types recorded by innerGetDataEntityType; before any such path is resolved
        // it is false.
        return type != null && SUB_ENTRIES.contains(type);
    }
}
