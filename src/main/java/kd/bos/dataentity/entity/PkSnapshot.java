package kd.bos.dataentity.entity;

public class PkSnapshot {

    public Object[] Oids;

    public String TableName;
}
