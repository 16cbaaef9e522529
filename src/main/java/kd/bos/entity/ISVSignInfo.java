/*
 * Holds the metadata sign of one form for the t_bas_metasign table, with the form number and sign
 * given at construction and the id set afterwards.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.DataEntityTypeAttribute;
import kd.bos.dataentity.metadata.SimplePropertyAttribute;

/**
 * The metadata sign of one form, a row of T_BAS_METASIGN.
 */
@DataEntityTypeAttribute(tableName = "t_bas_metasign", dbRouteKey = "meta", name = "bos_metasign")
public class ISVSignInfo {

    @SimplePropertyAttribute(alias = "fid", isPrimaryKey = true)
    private long id;

    @SimplePropertyAttribute(alias = "fnumber")
    private String formNumber;

    @SimplePropertyAttribute(alias = "fsign")
    private String sign;

    /** (form number, sign) */
    public ISVSignInfo(String formNumber, String sign) {
        this.formNumber = formNumber;
        this.sign = sign;
    }

    /**
     * The id is not a constructor argument, so it stays 0 until this is called.
     */
    public void setId(long id) {
        this.id = id;
    }
}
