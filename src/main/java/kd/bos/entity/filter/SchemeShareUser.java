package kd.bos.entity.filter;

public class SchemeShareUser {

    public SchemeShareUser() {
    }

    public void setId(long arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setPkId(long arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setUserId(long arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
