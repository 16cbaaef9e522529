package kd.bos.entity;

public class ISVSignInfo {

    public ISVSignInfo(String arg0, String arg1) {
    }

    public void setId(long arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
