package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Metadata of base data (JSON kind "basedata"): adds the number/name/status property names, the
 * flex property and the master-id settings.
 */
public class BasedataEntityType extends MainEntityType {

    /**
     * Defaults: "number" and "name" properties, blank status and flex property, masteridType 0.
     */
    private String numberProperty = "number";
    private String nameProperty = "name";
    private String billStatus = "";
    private String flexProperty = "";
    private int masteridType;
    private String masteridPropName = "";

    /** Name of the status property, blank if none. */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /** Key of the property holding the flex configuration; blank when not configured. */
    public String getFlexProperty() {
        return flexProperty;
    }

    public void setFlexProperty(String flexProperty) {
        this.flexProperty = flexProperty;
    }

    /** Name of the reference to the master type (used when getMasteridType() is 2). */
    public String getMasteridPropName() {
        return masteridPropName;
    }

    public void setMasteridPropName(String masteridPropName) {
        this.masteridPropName = masteridPropName;
    }

    /** 2 means the master data comes from another base data type. */
    public int getMasteridType() {
        return masteridType;
    }

    public void setMasteridType(int masteridType) {
        this.masteridType = masteridType;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    @Override
    protected void copyAttributesTo(DynamicObjectType target) {
        // The base attributes are copied first.
        super.copyAttributesTo(target);
        // The extra settings are copied only to another BasedataEntityType; other targets get the
        // base attributes alone.
        if (target instanceof BasedataEntityType) {
            BasedataEntityType t = (BasedataEntityType) target;
            t.numberProperty = numberProperty;
            t.nameProperty = nameProperty;
            t.billStatus = billStatus;
            t.flexProperty = flexProperty;
            t.masteridType = masteridType;
            t.masteridPropName = masteridPropName;
        }
    }
}
