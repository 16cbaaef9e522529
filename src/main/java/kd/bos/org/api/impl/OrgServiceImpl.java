package kd.bos.org.api.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.org.api.IOrgService;

/**
 * Org service over the org structure table t_org_structure (route basedata): one row per org and
 * org function, with the org's parent in that function's structure (0 or null at the top).
 */
public class OrgServiceImpl implements IOrgService {

    private static final String PARENT_SQL =
            "select fparentid from t_org_structure where forgfunc = ? and forgid = ?";

    @Override
    public List<Long> getAllSuperiorOrgs(String orgFunction, long orgId) {
        List<Long> superiors = new ArrayList<>();
        long current = orgId;
        while (true) {
            // One query per level. No row gives null; a NULL column reads as 0 through getLong, so
            // both end the walk.
            Long parent = DB.query(DBRoute.basedata, PARENT_SQL, new Object[] {orgFunction, current},
                    rs -> rs.next() ? rs.getLong(1) : null);
            // stop at the top, and on a cycle in the data
            if (parent == null || parent == 0L || parent == orgId || superiors.contains(parent)) {
                break;
            }
            superiors.add(parent);
            // Walks up from the parent just found.
            current = parent;
        }
        // Collected bottom-up, then reversed: org 5 under 3 under 1 gives [1, 3].
        Collections.reverse(superiors);
        return superiors;
    }
}
