package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Boolean property (JSON type "boolean"). Its column is usually CHAR(1) holding '1'/'0', while the
 * DynamicObject always holds a Boolean: the DB layer binds a Boolean parameter bound as CHAR or
 * VARCHAR as "1"/"0", and whoever reads rows converts "1"/"0" back to Boolean when the property
 * type is Boolean (setting a "1"/"0" value on the property converts it too).
 */
public class BooleanProp extends DynamicProperty implements ISimpleProperty {

    public BooleanProp() {
        // Keep Boolean: the "1"/"0" conversion on read and bind is keyed on this property type.
        setPropertyType(Boolean.class);
    }
}
