package kd.bos.isv.api;

import java.util.Map;

/**
 * Supplies the current ISV (developer) of the environment.
 */
public interface IISVService {

    /**
     * The current ISV with keys "id", "type", "name", "isvid"; null when it is to be read from
     * the T_BAS_ISV table.
     */
    Map<String, String> getCurrentISVInfo();
}
