package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setVariableValue(String arg0, String arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean tryGetVariableValue(String arg0, RefObject<String> arg1) {
        throw new UnsupportedOperationException("TODO");
    }
}
