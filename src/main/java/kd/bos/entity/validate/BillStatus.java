package kd.bos.entity.validate;

/**
 * Status of a bill or base data record: A saved, B submitted, C audited.
 */
public enum BillStatus {
    A, B, C;

    /** The status code as stored in the status column ("A", "B", "C"). */
    public String getValue() {
        // Uses the constant's name, so renaming a constant changes the stored code.
        return name();
    }
}
