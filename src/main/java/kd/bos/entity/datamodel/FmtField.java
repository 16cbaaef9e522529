package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FmtField {

    public FmtField(IDataEntityProperty arg0, String arg1, String arg2) {
    }

    public void setControlFieldKey(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
