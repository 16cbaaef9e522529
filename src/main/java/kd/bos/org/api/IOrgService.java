package kd.bos.org.api;

import java.util.List;

/**
 * Org structure service (obtained through ServiceFactory).
 */
public interface IOrgService {

    /**
     * Superiors of the org in the structure of the given org function, from the top down to the
     * direct parent; empty when the org has none.
     */
    List<Long> getAllSuperiorOrgs(String orgFunction, long orgId);
}
