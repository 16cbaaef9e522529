package kd.bos.entity.bill;

/**
 * What a bill layout is matched on: bill type, main org and the org function whose superiors
 * are also looked at.
 */
public class BillLayoutParameter {

    /**
     * Unset fields stay 0 and null, read as "no bill type", "no org" and "no superior orgs".
     */
    private long billTypeId;
    private long orgId;
    private String orgFunc;

    /** Bill type id; 0 = none. */
    public long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(long billTypeId) {
        this.billTypeId = billTypeId;
    }

    /** Main org id; 0 = none. */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** Org function; blank means superior orgs are not looked at. */
    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
