package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * One column of a list: its key, the ORM path read for it, its source property, the controlling
 * (currency) column of an amount and its summary kind.
 */
public class ListField {

    private final String listFieldKey;
    private String fieldName;
    private IDataEntityProperty srcFieldProp;
    /**
     * Null when the column has no controlling currency column.
     */
    private ListField controlField;
    /**
     * 0 until set.
     */
    private int summary;

    /** (list key with dots, e.g. "entry.amount"; its source property) - the ORM path is the key. */
    public ListField(String listFieldKey, IDataEntityProperty srcFieldProp) {
        this.listFieldKey = listFieldKey;
        // The ORM path starts equal to the key. setFieldName can point it elsewhere, e.g.
        // "entry.id".
        this.fieldName = listFieldKey;
        this.srcFieldProp = srcFieldProp;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    /** ORM path read for the column, e.g. "id" or "entry.id". */
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public ListField getControlField() {
        return controlField;
    }

    public void setControlField(ListField controlField) {
        this.controlField = controlField;
    }

    /** Summary kind of the column (1 = sum). */
    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
