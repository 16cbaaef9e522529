/*
 * Declares a simple dynamic property whose values are Integer; the constructor sets that type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Integer property (JSON type "integer").
 */
public class IntegerProp extends DynamicProperty implements ISimpleProperty {

    public IntegerProp() {
        setPropertyType(Integer.class);
    }
}
