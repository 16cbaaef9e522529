package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.format.FormatObject;

/**
 * Decimal property (JSON type "decimal"); its precision is the optional JSON key "scale"
 * (default 10).
 */
public class DecimalProp extends DynamicProperty implements ISimpleProperty, INumberPrecision {

    private int scale = 10;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public NumberPrecision create(FormatObject format) {
        NumberPrecision np = new NumberPrecision(format);
        np.setPrecision(scale);
        return np;
    }

    @Override
    public int getDefaultPrecision() {
        return scale;
    }
}
