package kd.bos.entity.flex;

public class FlexType {

    public String getFormNumber() {
        throw new UnsupportedOperationException("TODO");
    }
}
