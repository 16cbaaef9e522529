package kd.bos.entity.property;

import kd.bos.entity.BasedataEntityType;

/**
 * Group reference (JSON type "group"): a reference to group base data; "custom" and "groupTable"
 * describe a group kept in a group table of its own.
 */
public class GroupProp extends BasedataProp {

    private boolean custom;
    private String groupTableName;

    /** Metadata of the group entity. */
    public BasedataEntityType getEntityType() {
        // Casts without a check, so a complex type of another kind throws ClassCastException.
        return (BasedataEntityType) getComplexType();
    }

    public String getGroupTableName() {
        return groupTableName;
    }

    public void setGroupTableName(String groupTableName) {
        this.groupTableName = groupTableName;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
