package kd.bos.entity.operate;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Operations of an entity: the JSON "operations" object, operation key -> operation metadata.
 */
public class Operations {

    private final Map<String, Map<String, Object>> operations;

    public Operations(Map<String, Map<String, Object>> operations) {
        // Copied into a LinkedHashMap, so later changes to the caller's map are not seen. The copy
        // keeps its order, which getAudit relies on. Null becomes an empty map.
        this.operations = operations == null ? Collections.<String, Map<String, Object>>emptyMap()
                : new LinkedHashMap<>(operations);
    }

    /** Metadata of one operation, or null. */
    public Map<String, Object> getOperate(String key) {
        return operations.get(key);
    }

    /**
     * Key of the audit operation: the operation whose "type" is "audit", else the one keyed
     * "audit"; null if none.
     */
    public String getAudit() {
        // When several operations have type "audit", the first in map order wins. Entries with
        // null metadata are skipped here.
        for (Map.Entry<String, Map<String, Object>> e : operations.entrySet()) {
            if (e.getValue() != null && "audit".equals(e.getValue().get("type"))) {
                return e.getKey();
            }
        }
        // Returned only when the key exists, even if its metadata is null.
        return operations.containsKey("audit") ? "audit" : null;
    }
}
