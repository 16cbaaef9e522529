package kd.bos.list.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Where a list column is found in a row (its index) and the property that reads it.
 */
public class Mapper {

    public Mapper() {
    }

    /**
     * Position of the column in the row meta.
     */
    public int index;

    /**
     * For a base data column, its id property.
     */
    public IDataEntityProperty property;
}
