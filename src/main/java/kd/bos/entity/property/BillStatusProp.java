package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Bill status property (JSON type "billstatus"): a text status such as "A", with the default
 * value from the JSON key "default".
 */
public class BillStatusProp extends DynamicProperty implements ISimpleProperty {

    public BillStatusProp() {
        // Only the type is set here. The status is plain text, with no check of allowed values.
        setPropertyType(String.class);
    }
}
