/*
 * The constructor fixes the property type to java.util.Date; all other behaviour comes from
 * DynamicProperty.
 */
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Date/time property (JSON type "date"), value java.util.Date.
 */
public class DateProp extends DynamicProperty implements ISimpleProperty {

    public DateProp() {
        setPropertyType(Date.class);
    }
}
