/*
 * Loads entity metadata lazily from JSON resources on the class path, builds typed entity and
 * property objects from it, and keeps them in static maps for the life of the JVM. getEntityType
 * is the single loading point. Under a lock on TYPES it reads the JSON, builds the type through
 * buildEntityType, fillType and buildProperty (which recurses into entries), and stores the
 * operations before publishing the type. The other public methods go through getEntityType first.
 * getSubDataEntityType narrows a loaded type to requested properties via subType and caches each
 * narrowed type separately.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.property.VarcharProp;

/**
 * Entity metadata by entity number, read once from the class-path file
 * {@code metadata/<number>.json} (format in the README) and cached for the life of the JVM.
 */
public class EntityMetadataCache {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Entity number to built type; written only inside the synchronized block of getEntityType.
     */
    private static final Map<String, EntityType> TYPES = new ConcurrentHashMap<>();
    /**
     * Filled for a number just before its type is put into TYPES, so any number already in TYPES
     * has its operations.
     */
    private static final Map<String, Operations> OPERATIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by number plus the sorted requested names, e.g. "bill|[amount, billno]".
     */
    private static final Map<String, DynamicObjectType> SUB_TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** Metadata of an entity of any kind (bill, basedata, flex, query). */
    public static EntityType getEntityType(String number) {
        // Lock-free fast path; the second get under the lock stops two threads from both building
        // the same entity.
        EntityType type = TYPES.get(number);
        if (type == null) {
            synchronized (TYPES) {
                type = TYPES.get(number);
                if (type == null) {
                    // readJson throws when the resource is missing, and nothing is cached then, so
                    // a later call tries again.
                    Map<String, Object> json = readJson(number);
                    type = buildEntityType(json);
                    // The operations go in before the type at the next line, so a reader that
                    // finds the type without locking also finds its operations.
                    OPERATIONS.put(number, new Operations(EntityMetadataCache.<Map<String, Object>>castMap(json.get("operations"))));
                    TYPES.put(number, type);
                }
            }
        }
        return type;
    }

    /** Metadata of a bill, basedata or flex entity. */
    public static MainEntityType getDataEntityType(String number) {
        EntityType type = getEntityType(number);
        // QueryEntityType extends MainEntityType, so query entities pass this check as well.
        if (!(type instanceof MainEntityType)) {
            throw new OrmException("entity '" + number + "' is not a bill or basedata entity");
        }
        return (MainEntityType) type;
    }

    /**
     * A type of the entity holding only the given properties and the primary key. "entry.x" (or
     * a bare name found only inside an entry) puts x into that entry, which keeps its own primary
     * key; a bare entry name keeps the whole entry; a reference brings its id property.
     */
    public static DynamicObjectType getSubDataEntityType(String number, Collection<String> properties) {
        // Sorting makes the key independent of caller order and duplicates:
        // ["billno","amount","billno"] and ["amount","billno"] both give "bill|[amount, billno]".
        String key = number + "|" + new TreeSet<>(properties);
        DynamicObjectType sub = SUB_TYPES.get(key);
        // There is no lock here, so concurrent callers may each build a sub type for one key; the
        // later put replaces the earlier entry.
        if (sub == null) {
            // LinkedHashSet keeps the caller's order and drops repeated names before subType
            // classifies them.
            sub = subType(getEntityType(number), new LinkedHashSet<>(properties));
            SUB_TYPES.put(key, sub);
        }
        return sub;
    }

    /** Operations of the entity (never null for a known entity). */
    public static Operations getDataEntityOperations(String number) {
        // Called for its side effect: loading the entity fills OPERATIONS, and an unknown entity
        // throws OrmException here.
        getEntityType(number);
        return OPERATIONS.get(number);
    }

    /** The JSON object of one operation, with its "parameter" map; null if absent. */
    public static Map<String, Object> getDataEntityOperate(String number, String operationKey) {
        Operations ops = getDataEntityOperations(number);
        return ops == null ? null : ops.getOperate(operationKey);
    }

    private static Map<String, Object> readJson(String number) {
        String path = "metadata/" + number + ".json";
        // The thread's context loader is preferred; the class's own loader is the fallback when
        // the thread has none.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = EntityMetadataCache.class.getClassLoader();
        }
        // try-with-resources closes the stream, and a null stream means no such resource.
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) {
                throw new OrmException("entity metadata not found: " + path);
            }
            return castMap(MAPPER.readValue(in, Map.class));
        } catch (IOException e) {
            // Jackson parse errors are IOExceptions too, so malformed JSON also ends here as an
            // OrmException.
            throw new OrmException("cannot read entity metadata " + path + ": " + e.getMessage(), e);
        }
    }

    private static EntityType buildEntityType(Map<String, Object> json) {
        // A file without "kind" builds a MainEntityType, the same as "bill".
        String kind = str(json, "kind", "bill");
        EntityType type;
        if ("basedata".equals(kind)) {
            type = new BasedataEntityType();
        } else if ("flex".equals(kind)) {
            type = new FlexEntityType();
        } else if ("query".equals(kind)) {
            type = new QueryEntityType();
        } else if ("bill".equals(kind)) {
            type = new MainEntityType();
        } else {
            // The name is read from the JSON because setName has not run yet.
            throw new OrmException("unknown entity kind '" + kind + "' of " + json.get("number"));
        }
        type.setName(str(json, "number", null));
        type.setAlias(str(json, "table", ""));
        type.setDBRouteKey(str(json, "dbRoute", ""));
        if (type instanceof BasedataEntityType) {
            BasedataEntityType bt = (BasedataEntityType) type;
            bt.setNumberProperty(str(json, "numberProperty", "number"));
            bt.setNameProperty(str(json, "nameProperty", "name"));
            bt.setBillStatus(str(json, "billStatus", ""));
            bt.setFlexProperty(str(json, "flexProperty", ""));
            // masteridType must be a JSON number when present; absent gives 0.
            bt.setMasteridType(json.get("masteridType") == null ? 0 : ((Number) json.get("masteridType")).intValue());
            bt.setMasteridPropName(str(json, "masteridPropName", ""));
        }
        // Properties are filled after the kind-specific settings, on every kind.
        fillType(type, json);
        return type;
    }

    /**
     * Used for the entity and, through buildEntry, for each entry item type, so entries nest to
     * any depth; the primary key goes first, then "fields" in list order.
     */
    private static void fillType(DynamicObjectType type, Map<String, Object> json) {
        Map<String, Object> pk = castMap(json.get("pk"));
        if (pk != null) {
            type.setPrimaryKey(buildProperty(type, pk));
        }
        Object fields = json.get("fields");
        // A missing or non-list "fields" leaves the type with only its primary key.
        if (fields instanceof List) {
            for (Object f : (List<?>) fields) {
                Map<String, Object> field = castMap(f);
                DynamicProperty p = buildProperty(type, field);
                type.addProperty(p);
                // Each reference is followed by its id property, e.g. field "currency" adds
                // "currency" and then "currency_id".
                if (p instanceof BasedataProp) {
                    type.addProperty(((BasedataProp) p).getRefIdProp());
                }
            }
        }
    }

    private static DynamicProperty buildProperty(DynamicObjectType owner, Map<String, Object> f) {
        String name = str(f, "name", null);
        // A field without "type" becomes a varchar.
        String t = str(f, "type", "varchar");
        DynamicProperty p;
        switch (t) {
            case "varchar":
                p = new VarcharProp();
                break;
            case "long":
                p = new LongProp();
                break;
            case "integer":
                p = new IntegerProp();
                break;
            case "decimal":
                DecimalProp dp = new DecimalProp();
                // Without "scale" the DecimalProp keeps its own default scale.
                if (f.get("scale") != null) {
                    dp.setScale(((Number) f.get("scale")).intValue());
                }
                p = dp;
                break;
            case "boolean":
                p = new BooleanProp();
                break;
            case "date":
                p = new DateProp();
                break;
            case "billstatus":
                p = new BillStatusProp();
                break;
            case "basedata":
            case "group":
            case "parent":
                p = buildReference(t, f);
                break;
            case "entry":
                p = buildEntry(owner, f);
                break;
            default:
                throw new OrmException("unknown property type '" + t + "' of " + name);
        }
        p.setName(name);
        // References and entries take no column: a reference's column goes on its id property in
        // buildReference, and an entry maps to its own table.
        if (!(p instanceof BasedataProp) && !(p instanceof EntryProp)) {
            p.setAlias(str(f, "column", null));
        }
        if (f.get("default") != null) {
            // The JSON default is converted to the property's type, so a number written as text
            // still yields the right value type.
            p.setDefValue(DynamicProperty.convert(f.get("default"), p.getPropertyType()));
        }
        return p;
    }

    private static BasedataProp buildReference(String t, Map<String, Object> f) {
        BasedataProp p;
        if ("basedata".equals(t)) {
            p = new BasedataProp();
        } else {
            // "parent" gives a ParentBasedataProp and "group" a plain GroupProp.
            GroupProp g = "parent".equals(t) ? new ParentBasedataProp() : new GroupProp();
            // Only a JSON boolean true sets custom; the string "true" leaves it false.
            g.setCustom(Boolean.TRUE.equals(f.get("custom")));
            g.setGroupTableName(str(f, "groupTable", ""));
            if (g instanceof ParentBasedataProp && f.get("longNumberDLM") != null) {
                ((ParentBasedataProp) g).setLongNumberDLM(str(f, "longNumberDLM", "."));
            }
            p = g;
        }
        p.setBaseEntityId(str(f, "ref", null));
        LongProp id = new LongProp();
        // The id property is named from the field, "currency" giving "currency_id", and takes the
        // field's column.
        id.setName(str(f, "name", null) + "_id");
        id.setAlias(str(f, "column", null));
        p.setRefIdProp(id);
        return p;
    }

    private static EntryProp buildEntry(DynamicObjectType owner, Map<String, Object> f) {
        EntryProp p = new EntryProp();
        DynamicObjectType item = new DynamicObjectType(str(f, "name", null));
        item.setAlias(str(f, "table", ""));
        // An entry shares the route key of its owner, so both are read from one database route.
        item.setDBRouteKey(owner.getDBRouteKey());
        fillType(item, f);
        p.setItemType(item);
        p.setParentColumn(str(f, "parentColumn", null));
        return p;
    }

    /**
     * Three passes: sort the requested names into direct ones and per-entry ones, copy matching
     * properties in declaration order, then check that every entry named exists.
     */
    private static DynamicObjectType subType(DynamicObjectType type, Set<String> names) {
        Set<String> direct = new LinkedHashSet<>();
        Map<String, Set<String>> inEntries = new HashMap<>();
        for (String name : names) {
            int dot = name.indexOf('.');
            // A dotted name that is not itself a property splits at its first dot: "entry.qty"
            // adds "qty" under "entry", and "a.b.c" adds "b.c" under "a" for the recursive call to
            // split again.
            if (dot > 0 && type.getProperty(name) == null) {
                inEntries.computeIfAbsent(name.substring(0, dot), k -> new LinkedHashSet<>()).add(name.substring(dot + 1));
            } else if (type.getProperty(name) != null) {
                direct.add(name);
            } else {
                // A bare name that is only inside an entry goes under the first entry holding it,
                // searched depth-first.
                String entry = entryHolding(type, name);
                if (entry == null) {
                    throw new OrmException("property '" + name + "' does not exist in entity type '" + type.getName() + "'");
                }
                inEntries.computeIfAbsent(entry, k -> new LinkedHashSet<>()).add(name);
            }
        }
        // Id property names of references are collected so the last branch below does not add them
        // a second time.
        Set<String> refIds = new LinkedHashSet<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof BasedataProp) {
                refIds.add(((BasedataProp) p).getRefIdPropName());
            }
        }
        DynamicObjectType sub = type.createEmptyCopy();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            String name = dp.getName();
            // The primary key is copied whether or not it was requested.
            if (type.isPrimaryKey(dp)) {
                sub.setPrimaryKey(dp.copy());
            } else if (dp instanceof BasedataProp) {
                // Requesting either the reference or its id brings both, e.g. "currency_id" alone
                // still adds "currency" and "currency_id".
                if (direct.contains(name) || direct.contains(((BasedataProp) dp).getRefIdPropName())) {
                    BasedataProp copy = (BasedataProp) dp.copy();
                    sub.addProperty(copy);
                    sub.addProperty(copy.getRefIdProp());
                }
            } else if (dp instanceof EntryProp) {
                EntryProp entry = (EntryProp) dp;
                // A bare entry name copies the whole entry and takes precedence over narrowed
                // names for the same entry.
                if (direct.contains(name)) {
                    sub.addProperty(dp.copy());
                } else if (inEntries.containsKey(name)) {
                    EntryProp copy = (EntryProp) dp.copy();
                    // The recursive call narrows the item type and keeps the entry's own primary
                    // key.
                    copy.setItemType(subType(entry.getItemType(), inEntries.get(name)));
                    sub.addProperty(copy);
                }
            } else if (direct.contains(name) && !refIds.contains(name)) {
                sub.addProperty(dp.copy());
            }
        }
        // This runs after copying, so e.g. "billno.x" with billno a varchar copies nothing for it
        // and then fails here.
        for (String entry : inEntries.keySet()) {
            if (!(type.getProperty(entry) instanceof EntryProp)) {
                throw new OrmException("entry '" + entry + "' does not exist in entity type '" + type.getName() + "'");
            }
        }
        return sub;
    }

    /**
     * Returns the name of the entry at this level that holds the name directly or in any nested
     * entry; null when none does.
     */
    private static String entryHolding(DynamicObjectType type, String name) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getItemType();
                if (item.getProperty(name) != null || entryHolding(item, name) != null) {
                    return p.getName();
                }
            }
        }
        return null;
    }

    private static String str(Map<String, Object> json, String key, String def) {
        Object v = json.get(key);
        // Non-string values become text through toString; a missing key and a JSON null both give
        // the default.
        return v == null ? def : v.toString();
    }

    /**
     * The cast is checked against Map at run time, so a JSON value that is not an object throws
     * ClassCastException, while null passes through.
     */
    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> castMap(Object o) {
        return (Map<String, V>) o;
    }
}
