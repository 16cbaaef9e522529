/*
 * Carries one decimal column for formatting. The property, key and controlling column name are
 * fixed at construction, while the controlling column's key is set afterwards.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A decimal column to format: its source property, its key (dots written as "_") and the
 * controlling (currency) column.
 */
public class FmtField {

    private final IDataEntityProperty fieldProp;
    private final String fieldKey;
    private final String controlFieldName;
    /**
     * Starts as "" rather than null, so readers get an empty key until the setter runs.
     */
    private String controlFieldKey = "";

    public FmtField(IDataEntityProperty fieldProp, String fieldKey, String controlFieldName) {
        this.fieldProp = fieldProp;
        this.fieldKey = fieldKey;
        this.controlFieldName = controlFieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    /**
     * NumberFormatProvider.getFormatPrecision matches columns by this key with equals.
     */
    public String getFieldKey() {
        return fieldKey;
    }

    public String getControlFieldName() {
        return controlFieldName;
    }

    public String getControlFieldKey() {
        return controlFieldKey;
    }

    public void setControlFieldKey(String controlFieldKey) {
        this.controlFieldKey = controlFieldKey;
    }
}
