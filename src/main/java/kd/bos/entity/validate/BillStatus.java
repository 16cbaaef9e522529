package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C, D, E;

    public String getValue() {
        return name();
    }
}
