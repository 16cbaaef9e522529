/*
 * Maps one layout-scheme assignment row to a plain bean through ORM annotations: each field
 * carries its column alias and fid is marked as the primary key. It records the layout number, the
 * form it belongs to, the org and bill type it applies to, and whether sub-orgs are included. It
 * has a no-argument constructor and a getter and setter per field, so the ORM can create and fill
 * it.
 */
package kd.bos.entity.bill;

import kd.bos.dataentity.metadata.DataEntityTypeAttribute;
import kd.bos.dataentity.metadata.SimplePropertyAttribute;

/**
 * One assignment of a layout scheme (T_CTS_LAYOUTSCHEME joined with T_CTS_LAYOUTSCHEMEASSIGN):
 * the scheme applies to an org (0 = any) and a bill type (0 = any), optionally to sub-orgs too.
 */
@DataEntityTypeAttribute(tableName = "t_cts_layoutschemeassign", dbRouteKey = "basedata", name = "bos_layoutschemeassign")
public class BillLayoutSchemeAssignEntity {

    @SimplePropertyAttribute(alias = "fid", isPrimaryKey = true)
    private long id;

    @SimplePropertyAttribute(alias = "flayoutnumber")
    private String layoutNumber;

    /**
     * Primitive long, so an unset org reads as 0.
     */
    @SimplePropertyAttribute(alias = "forgid")
    private long org;

    /**
     * Primitive long as well; an unset bill type reads as 0.
     */
    @SimplePropertyAttribute(alias = "fbilltypeid")
    private long billType;

    @SimplePropertyAttribute(alias = "fformnumber")
    private String formNumber;

    /**
     * Primitive boolean, so a row not yet filled reads as false.
     */
    @SimplePropertyAttribute(alias = "fincludesuborg")
    private boolean includeSubOrg;

    public BillLayoutSchemeAssignEntity() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLayoutNumber() {
        return layoutNumber;
    }

    public void setLayoutNumber(String layoutNumber) {
        this.layoutNumber = layoutNumber;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getBillType() {
        return billType;
    }

    public void setBillType(long billType) {
        this.billType = billType;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public boolean isIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }
}
