package kd.bos.entity.operate;

public class Operations {

    public String getAudit() {
        throw new UnsupportedOperationException("TODO");
    }
}
