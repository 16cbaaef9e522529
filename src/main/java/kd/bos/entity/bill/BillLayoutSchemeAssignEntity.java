package kd.bos.entity.bill;

public class BillLayoutSchemeAssignEntity {

    public BillLayoutSchemeAssignEntity() {
    }

    public long getBillType() {
        throw new UnsupportedOperationException("TODO");
    }

    public long getId() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getLayoutNumber() {
        throw new UnsupportedOperationException("TODO");
    }

    public long getOrg() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isIncludeSubOrg() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setBillType(long arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setFormNumber(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setId(long arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setIncludeSubOrg(boolean arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setLayoutNumber(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setOrg(long arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
