/*
 * Column types as fixed singletons: the private constructor allows no others, and code compares
 * them with ==.
 */
package kd.bos.algo;

/**
 * Type of a data set column; the constants are told apart by identity.
 */
public final class DataType {

    public static final DataType IntegerType = new DataType();

    public static final DataType LongType = new DataType();

    public static final DataType StringType = new DataType();

    public static final DataType BigDecimalType = new DataType();

    public static final DataType BooleanType = new DataType();

    public static final DataType DateType = new DataType();

    public static final DataType TimestampType = new DataType();

    public static final DataType DoubleType = new DataType();

    /**
     * Fallback type: Field and RowMetaFactory use it when a type is null.
     */
    public static final DataType ObjectType = new DataType();

    private DataType() {
    }
}
