package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public String getBillStatus() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getFlexProperty() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getMasteridPropName() {
        throw new UnsupportedOperationException("TODO");
    }

    public int getMasteridType() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getNameProperty() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getNumberProperty() {
        throw new UnsupportedOperationException("TODO");
    }
}
