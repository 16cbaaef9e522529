package kd.bos.db;

/**
 * Column metadata of a table, read from the JDBC driver.
 */
public class FieldInfo {

    private final String fieldName;
    private final int dataLength;

    /**
     * dataLength is the driver's COLUMN_SIZE for the column.
     */
    public FieldInfo(String fieldName, int dataLength) {
        this.fieldName = fieldName;
        this.dataLength = dataLength;
    }

    public int getDataLength() {
        return dataLength;
    }

    public String getFieldName() {
        return fieldName;
    }
}
