package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class FilterField {

    public static FilterField create(MainEntityType arg0, String arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public IDataEntityProperty getFieldProp() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getFullFieldName() {
        throw new UnsupportedOperationException("TODO");
    }
}
