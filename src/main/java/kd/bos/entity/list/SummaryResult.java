package kd.bos.entity.list;

import java.math.BigDecimal;
import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult {

    public SummaryResult(String arg0, BigDecimal arg1, int arg2) {
    }

    public String getFieldName() {
        throw new UnsupportedOperationException("TODO");
    }

    public NumberPrecision getNumberPrecision() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setNumberPrecision(NumberPrecision arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
