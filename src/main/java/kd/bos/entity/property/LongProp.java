package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Long property (JSON type "long"; also the id property of a reference and long primary keys).
 */
public class LongProp extends DynamicProperty implements ISimpleProperty {

    public LongProp() {
        // Values are typed as boxed Long.
        setPropertyType(Long.class);
    }
}
