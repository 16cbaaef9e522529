package kd.bos.dataentity.entity;

import java.util.List;

public class PkSnapshotSet {

    public List<PkSnapshot> Snapshots;
}
