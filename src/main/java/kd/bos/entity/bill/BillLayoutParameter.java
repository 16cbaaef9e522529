package kd.bos.entity.bill;

public class BillLayoutParameter {

    public long getBillTypeId() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getOrgFunc() {
        throw new UnsupportedOperationException("TODO");
    }

    public long getOrgId() {
        throw new UnsupportedOperationException("TODO");
    }
}
