package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Rows of one type (entry rows of a parent entity, or a query result). clone() is shallow.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final transient Object parent;

    /** (row type, owning entity or null) */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    /** Adds and returns a new row of the collection's type. */
    public DynamicObject addNew() {
        DynamicObject row = type.createInstance();
        row.setParent(parent);
        add(row);
        return row;
    }
}
