package kd.bos.dataentity.entity;

/**
 * Primary keys of the rows of one table as they were loaded.
 */
public class PkSnapshot {

    /**
     * One key per row loaded from TableName.
     */
    public Object[] Oids;

    public String TableName;
}
