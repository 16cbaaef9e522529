package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * One combination of flex field values. Numeric fields (base data references, long and
 * integer fields) hold a Long where 0 is the default; all other fields hold text where a blank
 * text is the default. {@link #concatFlexData()} is the text stored in the flex table's
 * fvalue column that identifies the combination.
 */
public class FlexEntireData {

    private Long id;
    private final List<FlexData> flexDatas = new ArrayList<>();

    public FlexEntireData() {
    }

    /**
     * Takes the values of every flex field of a flex data object: each property of the flex
     * entity except its primary key, entries and the fvalue / fcreatetime columns. The field
     * name is the property id written to fflexfield.
     */
    public void setFlexData(MainEntityType flexEntityType, DynamicObject flexObject) {
        // Cleared first, so calling this again replaces the fields instead of appending to them.
        flexDatas.clear();
        Collection<IDataEntityProperty> props = flexEntityType.getProperties();
        String pkName = flexEntityType.getPrimaryKey().getName();
        // First pass: collect the "_id" properties of references. The second pass then lists a
        // reference once, not again through its id sibling.
        Set<String> refIdNames = new HashSet<>();
        for (IDataEntityProperty prop : props) {
            if (prop instanceof BasedataProp) {
                refIdNames.add(((BasedataProp) prop).getRefIdPropName());
            }
        }
        for (IDataEntityProperty prop : props) {
            String name = prop.getName();
            String alias = prop.getAlias();
            if (name.equals(pkName) || refIdNames.contains(name)
                    || "fvalue".equalsIgnoreCase(alias) || "fcreatetime".equalsIgnoreCase(alias)
                    || DynamicObjectCollection.class.equals(prop.getPropertyType())) {
                continue;
            }
            if (prop instanceof BasedataProp) {
                // A reference is read through its id property, so the stored value is the
                // referenced id, not the object.
                flexDatas.add(new FlexData(name, flexObject.get(((BasedataProp) prop).getRefIdPropName()), FlexFieldDataType.LONG));
            } else if (Long.class.equals(prop.getPropertyType()) || Integer.class.equals(prop.getPropertyType())) {
                flexDatas.add(new FlexData(name, flexObject.get(name), FlexFieldDataType.LONG));
            } else {
                flexDatas.add(new FlexData(name, flexObject.get(name), FlexFieldDataType.TEXT));
            }
        }
    }

    /**
     * The key of this combination: "propId=value" of every field holding a non-default value,
     * sorted by property id and joined by ';' ('\', '=' and ';' in values are escaped with '\').
     * Empty when every field holds its default, so equal combinations give equal texts.
     */
    public String concatFlexData() {
        // Sorts a copy, so getFlexDatas keeps the order the fields were added.
        List<FlexData> sorted = new ArrayList<>(flexDatas);
        // Sorting by property id makes the key independent of property order. Example: b holds 7,
        // a holds "x;y" and c holds 0. The result is "a=x\;y;b=7", with c skipped as default.
        sorted.sort((a, b) -> a.getPropId().compareTo(b.getPropId()));
        StringBuilder sb = new StringBuilder();
        for (FlexData data : sorted) {
            String value = String.valueOf(data.getValue());
            // LONG values are Longs, so their text is "0" for the default. A non-blank TEXT value
            // is kept untrimmed.
            if (data.getDbType() == FlexFieldDataType.LONG ? "0".equals(value) : value.trim().isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(escape(data.getPropId())).append('=').append(escape(value));
        }
        return sb.toString();
    }

    /** The field values; callers may add FlexData items to build a combination by hand. */
    public List<FlexData> getFlexDatas() {
        return flexDatas;
    }

    /** Id of the flex table row of this combination; null until known. */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Number values are truncated by longValue (2.7 gives 2). Non-numeric text throws
     * NumberFormatException.
     */
    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : toLong(pk);
        }
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }

    private static String escape(String text) {
        // Backslash is escaped first, so the backslashes added for '=' and ';' are not doubled.
        // Example: "a\b=c" gives "a\\b\=c".
        return text.replace("\\", "\\\\").replace("=", "\\=").replace(";", "\\;");
    }

    /**
     * The value of one flex field: the property id (flex field name), its value and storage kind.
     */
    public static class FlexData {

        private final String propId;
        private final Object value;
        private final FlexFieldDataType dbType;
        /**
         * Stays 0 until setId is called; this field is not final, unlike the others.
         */
        private long id;

        /**
         * A LONG value is kept as a Long (null, blank or a reference object's id are read as
         * such); any other value as its text, null as "".
         */
        public FlexData(String propId, Object value, FlexFieldDataType dbType) {
            this.propId = propId;
            this.dbType = dbType;
            if (dbType == FlexFieldDataType.LONG) {
                this.value = toLong(value);
            } else {
                // Null becomes "", so TEXT values are never null and concatFlexData treats them as
                // default.
                this.value = value == null ? "" : String.valueOf(value);
            }
        }

        public FlexFieldDataType getDbType() {
            return dbType;
        }

        public String getPropId() {
            return propId;
        }

        /** A Long for LONG fields (0 = default), otherwise a String (blank = default). */
        public Object getValue() {
            return value;
        }

        /** Id of the flex table row this value was saved under; 0 until saved. */
        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }
    }

    /** Storage kind of a flex value: LONG goes to the "_bd" table, TEXT to the "_txt" table. */
    public enum FlexFieldDataType {
        LONG, TEXT
    }
}
