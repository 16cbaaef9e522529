package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Text property (JSON type "varchar"); as a primary key it means string keys.
 */
public class VarcharProp extends DynamicProperty implements ISimpleProperty {

    public VarcharProp() {
        // Values are typed as String.
        setPropertyType(String.class);
    }
}
