package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The texts of a filter scheme by locale id (e.g. "zh_CN").
 */
public class LocaleFilterScheme {

    /**
     * A LinkedHashMap keeps locales in the order first put; replacing an entry keeps its position.
     */
    private final Map<String, FilterSchemeL> items = new LinkedHashMap<>();

    /** Puts or replaces the entry of a locale. */
    public void setItem(String localeId, FilterSchemeL item) {
        items.put(localeId, item);
    }

    /** The entry of a locale, or null. */
    public FilterSchemeL getItem(String localeId) {
        return items.get(localeId);
    }

    /** All entries, by locale id. */
    public Map<String, FilterSchemeL> getItems() {
        // The live map, so changes made through it change this object.
        return items;
    }
}
