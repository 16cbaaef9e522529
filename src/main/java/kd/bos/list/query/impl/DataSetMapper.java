package kd.bos.list.query.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.BasedataProp;

/**
 * Turns list rows into DynamicObjects of the return row type, in the order given. Each column
 * goes to the property of the same name (a base data column, which holds the id, to its id
 * property); columns without a property are left out. Rows whose key fields repeat a former
 * row's are dropped, so each key appears once.
 */
public class DataSetMapper {

    private final DynamicObjectType returnType;
    private final RowMeta rowMeta;
    private final List<Row> rows;
    private final List<ListField> pkFields;

    /** (entity queried - the row type alone names the columns; return row type; meta; rows; key fields) */
    public DataSetMapper(MainEntityType entityType, DynamicObjectType returnType, RowMeta rowMeta, List<Row> rows,
            List<ListField> pkFields) {
        this.returnType = returnType;
        this.rowMeta = rowMeta;
        this.rows = rows;
        this.pkFields = pkFields;
    }

    public DynamicObjectCollection getDynamicObjectCollection() {
        // Null parent: the collection belongs to no entity.
        DynamicObjectCollection collection = new DynamicObjectCollection(returnType, null);
        int n = rowMeta.getFieldCount();
        DynamicProperty[] props = new DynamicProperty[n];
        for (int i = 0; i < n; i++) {
            DynamicProperty prop = returnType.getProperty(rowMeta.getFieldName(i));
            // Properties are resolved once per column, not once per row.
            props[i] = prop instanceof BasedataProp ? (DynamicProperty) ((BasedataProp) prop).getRefIdProp() : prop;
        }
        int[] keyIndexes = new int[pkFields == null ? 0 : pkFields.size()];
        for (int k = 0; k < keyIndexes.length; k++) {
            // The index is used as given; below 0 is read as null for every row.
            keyIndexes[k] = rowMeta.getFieldIndex(pkFields.get(k).getFieldName());
        }
        // Keys are lists so equality compares values; arrays would compare by identity.
        Set<List<Object>> keys = new HashSet<>();
        for (Row row : rows) {
            if (keyIndexes.length > 0) {
                Object[] key = new Object[keyIndexes.length];
                for (int k = 0; k < key.length; k++) {
                    key[k] = keyIndexes[k] < 0 ? null : row.get(keyIndexes[k]);
                }
                // The first row of each key is kept, later ones dropped; without key fields every
                // row is kept.
                if (!keys.add(Arrays.asList(key))) {
                    continue;
                }
            }
            DynamicObject obj = returnType.createInstance();
            for (int i = 0; i < n; i++) {
                Object value = row.get(i);
                // Null values are left unset, so the property keeps its default.
                if (props[i] != null && value != null) {
                    props[i].setValue(obj, value);
                }
            }
            collection.add(obj);
        }
        return collection;
    }
}
