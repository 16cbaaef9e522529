package kd.bos.list.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class Mapper {

    public Mapper() {
    }

    public int index;

    public IDataEntityProperty property;
}
