package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {

    Object getValue(Object arg0);
}
