/*
 * Plain holder of three long ids for one sharing entry; each reads 0 until set because the fields
 * are primitive.
 */
package kd.bos.entity.filter;

/**
 * A user a filter scheme is shared with.
 */
public class SchemeShareUser {

    private long id;
    private long pkId;
    private long userId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPkId() {
        return pkId;
    }

    public void setPkId(long pkId) {
        this.pkId = pkId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
