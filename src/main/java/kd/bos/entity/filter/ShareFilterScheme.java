package kd.bos.entity.filter;

public class ShareFilterScheme {

    public ShareFilterScheme() {
    }

    public void setId(long arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setSchemeId(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}
