package kd.bos.orm.datamanager;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * In-process cache of the data entities of one entity type (by type name): single
 * entities by primary key (converted to the key type of the entity, as the data manager does), and
 * object arrays by filter set (the filters compared by value).
 */
public class DataEntityCacheManager {

    /**
     * Shared by all instances, so managers built for the same type name see and drop the same
     * entries.
     */
    private static final Map<String, TypeCache> CACHES = new ConcurrentHashMap<>();

    private final String typeKey;
    private final IDataEntityProperty pk;

    public DataEntityCacheManager(IDataEntityType type) {
        this.typeKey = type.getName();
        this.pk = type.getPrimaryKey();
    }

    /**
     * The very array stored by putCachePks for equal filters, or null when absent.
     */
    public Object[] getCachePks(QFilter[] filters) {
        TypeCache cache = CACHES.get(typeKey);
        // Lists compare element by element, so an equal filter array in the same order finds the
        // entry; a null array and an empty array share one key.
        return cache == null ? null : cache.byFilter.get(filterKey(filters));
    }

    public void putCachePks(QFilter[] filters, Object[] values) {
        typeCache().byFilter.put(filterKey(filters), values);
    }

    /** Cached entities of the given keys (stored without a variant). */
    public Map<Object, Object> get(Object[] pks) {
        return get(pks, "");
    }

    public void put(Object pk, Object entity) {
        put(pk, "", entity);
    }

    /**
     * Cached entities of the given keys loaded with the given variant (the shape of a sub type);
     * keys not cached are absent from the result.
     */
    public Map<Object, Object> get(Object[] pks, String variant) {
        Map<Object, Object> result = new LinkedHashMap<>();
        TypeCache cache = CACHES.get(typeKey);
        if (cache != null) {
            for (Object pk : pks) {
                Object key = key(pk);
                // A key that converts to null (null, blank text, zero) is never stored, so it is
                // never found.
                Map<String, Object> variants = key == null ? null : cache.byPk.get(key);
                Object value = variants == null ? null : variants.get(variant);
                // Only the requested variant counts; another variant of the same key is a miss.
                if (value != null) {
                    // The result is keyed by the key as passed, not the converted one, in input
                    // order.
                    result.put(pk, value);
                }
            }
        }
        return result;
    }

    public void put(Object pk, String variant, Object entity) {
        Object key = key(pk);
        if (key != null && entity != null) {
            // The per-key map is made on first put; each variant of a key is replaced on its own.
            typeCache().byPk.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(variant, entity);
        }
    }

    /** Drops every cached entry of this type. */
    public void removeByDt() {
        CACHES.remove(typeKey);
    }

    /** Drops the entries cached by filter set. */
    public void removeByFilterDt() {
        TypeCache cache = CACHES.get(typeKey);
        if (cache != null) {
            cache.byFilter.clear();
        }
    }

    /** Drops the entities of the given keys and, as they may appear in any list, the filter entries. */
    public void removeByPrimaryKey(Object[] pks) {
        TypeCache cache = CACHES.get(typeKey);
        if (cache == null) {
            return;
        }
        if (pks != null) {
            for (Object pk : pks) {
                Object key = key(pk);
                if (key != null) {
                    cache.byPk.remove(key);
                }
            }
        }
        // Filter entries go even when pks is null or empty, since a cached list may hold any
        // removed key.
        cache.byFilter.clear();
    }

    private Object key(Object value) {
        // Without a primary-key property the raw value is the key, so 1L and "1" are separate
        // entries.
        return pk == null ? value : EntityTable.toKey(pk, value);
    }

    private TypeCache typeCache() {
        return CACHES.computeIfAbsent(typeKey, k -> new TypeCache());
    }

    private static List<QFilter> filterKey(QFilter[] filters) {
        return filters == null ? Arrays.<QFilter>asList() : Arrays.asList(filters);
    }

    private static final class TypeCache {
        final Map<Object, Map<String, Object>> byPk = new ConcurrentHashMap<>();
        final Map<List<QFilter>, Object[]> byFilter = new ConcurrentHashMap<>();
    }
}
