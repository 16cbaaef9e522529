package kd.bos.entity.list;

public class AmountGroupInfo {

    public AmountGroupInfo(Object arg0) {
    }

    public Object getCurrencyId() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setAbbreviation(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setValue(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
