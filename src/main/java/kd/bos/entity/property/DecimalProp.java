package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Decimal property (JSON type "decimal"); its precision is the optional JSON key "scale"
 * (default 10).
 */
public class DecimalProp extends DynamicProperty implements ISimpleProperty, INumberPrecision {

    /**
     * 10 unless setScale is called. setScale accepts any int unchecked, and getDefaultPrecision
     * returns it.
     */
    private int scale = 10;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public int getDefaultPrecision() {
        return scale;
    }
}
