/*
 * Keeps each column's name and type by position and resolves a name to that position; a row's
 * value array is read by those positions. Both the constructor and getFields clone the array, so
 * the meta cannot be changed from outside.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Column list of a data set. Field lookup by name is exact first, then on the trimmed name,
 * then case-insensitive.
 */
public final class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        // Filling from the last field back lets the first of a repeated name win: fields a, b, a
        // give index a=0.
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName(), i);
        }
    }

    /** Index of the named field, or -1 when there is none. */
    public int getFieldIndex(String name) {
        if (name == null) {
            return -1;
        }
        // Three tiers: the exact key, then the trimmed name as a key, then a scan comparing
        // trimmed names without case. Example: fields " Code" and "name"; "NAME" misses both map
        // lookups, and the scan returns 1.
        Integer i = index.get(name);
        if (i == null) {
            i = index.get(name.trim());
        }
        if (i != null) {
            return i;
        }
        String t = name.trim();
        for (int k = 0; k < fields.length; k++) {
            if (fields[k].getName().trim().equalsIgnoreCase(t)) {
                return k;
            }
        }
        return -1;
    }

    /** Index of the named field; IllegalArgumentException when there is none. */
    public int getFieldIndexStrict(String name) {
        int i = getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
        }
        return i;
    }

    public Field getField(String name) {
        return fields[getFieldIndexStrict(name)];
    }

    public Field getField(int i) {
        return fields[i];
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String getFieldName(int i) {
        return fields[i].getName();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        // A copy, so callers cannot alter the columns.
        return fields.clone();
    }

    public List<DataType> getTypes() {
        List<DataType> types = new ArrayList<>(fields.length);
        for (Field f : fields) {
            types.add(f.getDataType());
        }
        return Collections.unmodifiableList(types);
    }
}
