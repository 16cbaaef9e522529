package kd.bos.entity.property;

import kd.bos.entity.BasedataEntityType;

public class GroupProp extends BasedataProp {

    public String getBaseEntityId() {
        throw new UnsupportedOperationException("TODO");
    }

    public BasedataEntityType getEntityType() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getGroupTableName() {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isCustom() {
        throw new UnsupportedOperationException("TODO");
    }
}
