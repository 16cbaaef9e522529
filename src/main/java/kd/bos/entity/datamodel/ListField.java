package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField {

    public ListField getControlField() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getFieldName() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getListFieldKey() {
        throw new UnsupportedOperationException("TODO");
    }

    public IDataEntityProperty getSrcFieldProp() {
        throw new UnsupportedOperationException("TODO");
    }

    public int getSummary() {
        throw new UnsupportedOperationException("TODO");
    }
}
