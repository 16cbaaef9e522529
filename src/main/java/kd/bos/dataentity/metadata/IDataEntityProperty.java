package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getAlias();

    String getName();

    IDataEntityType getParent();

    Class<?> getPropertyType();
}
