package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Rows of one type (entry rows of a parent entity, or a query result). clone() is shallow.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after Java deserialization the type is null.
     */
    private final transient DynamicObjectType type;

    /** (row type, owning entity or null; the owner is not kept) */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }
}
