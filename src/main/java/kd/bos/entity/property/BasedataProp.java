package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Reference to base data (JSON type "basedata"). The property itself has no column; its id
 * property "&lt;name&gt;_id" (a sibling in the same type) holds the column and the referenced id.
 * Reading the reference gives the object set on it, or, when only the id is known, a new object
 * of the referenced type holding just that primary key (null when the id is null or 0).
 */
public class BasedataProp extends DynamicProperty {

    private String baseEntityId;
    private DynamicProperty refIdProp;

    public BasedataProp() {
        // setDbIgnore(true) because the reference has no column; its id property is stored
        // instead.
        setPropertyType(DynamicObject.class);
        setDbIgnore(true);
    }

    /** Number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** Metadata of the referenced entity. */
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public DynamicProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    /**
     * Requires refIdProp to be set first.
     */
    public String getRefIdPropName() {
        return refIdProp.getName();
    }

    @Override
    public void initValue(DynamicObject dataEntity) {
    }

    @Override
    protected Object getDynamicValue(DynamicObject dataEntity) {
        Object id = dataEntity.getDataStorage().get(getRefIdPropName());
        Object ref = dataEntity.getDataStorage().get(getName());
        if (ref instanceof DynamicObject) {
            Object pk = ((DynamicObject) ref).getPkValue();
            // The held object is returned only when no id is set or the ids match. They are
            // compared as text, so Long 5 and "5" match.
            if (id == null || String.valueOf(id).equals(String.valueOf(pk))) {
                return ref;
            }
        }
        // An id of null, "0" or "" means no reference.
        if (id == null || "0".equals(id.toString()) || id.toString().isEmpty()) {
            return null;
        }
        DynamicObject stub;
        // Any RuntimeException while building the stub, a null type included, makes the read
        // return null instead of throwing.
        try {
            stub = getComplexType().createInstance();
            ((DynamicProperty) stub.getDynamicObjectType().getPrimaryKey()).setValue(stub, id);
        } catch (RuntimeException e) {
            return null;
        }
        // Kept, so later reads return the same stub while the id is unchanged.
        dataEntity.getDataStorage().put(getName(), stub);
        return stub;
    }

    /** Takes the referenced DynamicObject (its primary key becomes the id) or an id. */
    @Override
    protected void setDynamicValue(DynamicObject dataEntity, Object value) {
        if (value instanceof DynamicObject) {
            dataEntity.getDataStorage().put(getName(), value);
            refIdProp.setValue(dataEntity, ((DynamicObject) value).getPkValue());
        } else {
            // Drops the held object, so the next read builds a stub for the new id.
            dataEntity.getDataStorage().remove(getName());
            refIdProp.setValue(dataEntity, value);
        }
    }

    /** Copies the reference together with a copy of its id property. */
    @Override
    public DynamicProperty copy() {
        BasedataProp p = (BasedataProp) super.copy();
        // Each copy gets its own id property; sharing it would tie the copies together.
        p.refIdProp = refIdProp.copy();
        return p;
    }
}
