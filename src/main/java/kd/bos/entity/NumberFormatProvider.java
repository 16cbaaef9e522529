package kd.bos.entity;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.NumberPrecision;

public class NumberFormatProvider {

    public NumberFormatProvider(List<FmtField> arg0, DynamicObjectCollection arg1) {
    }

    public NumberPrecision getFormatPrecision(String arg0, DynamicObject arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
