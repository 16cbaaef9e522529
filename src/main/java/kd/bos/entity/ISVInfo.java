package kd.bos.entity;

import kd.bos.dataentity.metadata.DataEntityTypeAttribute;
import kd.bos.dataentity.metadata.SimplePropertyAttribute;

/**
 * The registered ISV (developer) of the environment, a row of T_BAS_ISV. The sign (registration
 * licence text) has no column there; it is kept in T_BAS_USERCONFIG by ISVService.
 */
@DataEntityTypeAttribute(tableName = "t_bas_isv", dbRouteKey = "meta", name = "bos_isvinfo")
public class ISVInfo {

    /**
     * The primary key is column fisvid; isvId is stored in column fid.
     */
    @SimplePropertyAttribute(alias = "fisvid", isPrimaryKey = true)
    private String id;

    @SimplePropertyAttribute(alias = "ftype")
    private String type;

    @SimplePropertyAttribute(alias = "fname")
    private String name;

    @SimplePropertyAttribute(alias = "fid")
    private String isvId;

    /**
     * Not annotated, so the ORM neither reads nor writes it. Callers fill it separately.
     */
    private String sign;

    public ISVInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsvId() {
        return isvId;
    }

    public void setIsvId(String isvId) {
        this.isvId = isvId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
