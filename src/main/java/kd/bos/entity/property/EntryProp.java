package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Entry (child table) property: holds a DynamicObjectCollection of rows of the item type, whose
 * alias is the entry table and whose rows point at the header through the parent column.
 */
public class EntryProp extends DynamicProperty {

    private DynamicObjectType itemType;
    private String parentColumn;

    public EntryProp() {
        setPropertyType(DynamicObjectCollection.class);
        // Flagged to be ignored by the database mapping of the owning entity; the rows are not a
        // value of the owner's own record.
        setDbIgnore(true);
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** Foreign-key column of the entry table pointing at the header primary key. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    @Override
    public void initValue(DynamicObject dataEntity) {
        // Each entity gets its own empty collection, with that entity as the parent of its rows.
        dataEntity.getDataStorage().put(getName(), new DynamicObjectCollection(itemType, dataEntity));
    }

    @Override
    protected Object getDynamicValue(DynamicObject dataEntity) {
        Object rows = dataEntity.getDataStorage().get(getName());
        // Created on first read when storage holds nothing, so the getter never returns null.
        if (rows == null) {
            rows = new DynamicObjectCollection(itemType, dataEntity);
            // Stored back so later reads and adds see this same instance.
            dataEntity.getDataStorage().put(getName(), rows);
        }
        return rows;
    }

    @Override
    protected void setDynamicValue(DynamicObject dataEntity, Object value) {
        // Stored as given, with no type check; a null here becomes a new empty collection on the
        // next read.
        dataEntity.getDataStorage().put(getName(), value);
    }
}
