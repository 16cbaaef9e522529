package kd.bos.dataentity.metadata;

/**
 * A property holding a plain value (number, text, flag, date); primary keys are simple properties.
 */
public interface ISimpleProperty extends IDataEntityProperty {

    /**
     * Reads from a DynamicObject or from a plain Java object.
     */
    Object getValue(Object dataEntity);
}
