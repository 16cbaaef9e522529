package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import kd.bos.entity.format.FormatObject;

public class NumberPrecision {

    public NumberPrecision(FormatObject arg0) {
    }

    public String getFmtString() {
        throw new UnsupportedOperationException("TODO");
    }

    public BigDecimal getResult() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setPrecision(int arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setResult(BigDecimal arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
