package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Primary-key snapshots of a loaded data entity, one per table (main table and entry tables).
 */
public class PkSnapshotSet {

    /**
     * Header table first, then entry tables, when built by BusinessDataReader.
     */
    public List<PkSnapshot> Snapshots = new ArrayList<>();
}
