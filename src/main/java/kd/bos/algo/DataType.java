package kd.bos.algo;

/**
 * Type of a data set column, known by its name.
 */
public final class DataType {

    public static final DataType IntegerType = new DataType("Integer");

    public static final DataType LongType = new DataType("Long");

    public static final DataType StringType = new DataType("String");

    public static final DataType BigDecimalType = new DataType("BigDecimal");

    public static final DataType BooleanType = new DataType("Boolean");

    public static final DataType DateType = new DataType("Date");

    public static final DataType TimestampType = new DataType("Timestamp");

    public static final DataType DoubleType = new DataType("Double");

    public static final DataType ObjectType = new DataType("Object");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
