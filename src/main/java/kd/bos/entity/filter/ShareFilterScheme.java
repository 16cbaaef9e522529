/*
 * Pairs a numeric record id with the String id of a filter scheme; the long id reads 0 until set.
 */
package kd.bos.entity.filter;

/**
 * A shared filter scheme record.
 */
public class ShareFilterScheme {

    private long id;
    private String schemeId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }
}
