package kd.bos.entity;

public class ISVInfo {

    public ISVInfo() {
    }

    public String getId() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getIsvId() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getName() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getSign() {
        throw new UnsupportedOperationException("TODO");
    }

    public String getType() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setId(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setIsvId(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setName(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setType(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
