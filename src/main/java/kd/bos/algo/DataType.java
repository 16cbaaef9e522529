package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Type of a data set column: a name and the Java class of its values.
 */
public final class DataType {

    public static final DataType IntegerType = new DataType("Integer", Integer.class);

    public static final DataType LongType = new DataType("Long", Long.class);

    public static final DataType StringType = new DataType("String", String.class);

    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);

    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);

    public static final DataType DateType = new DataType("Date", Date.class);

    public static final DataType TimestampType = new DataType("Timestamp", Timestamp.class);

    public static final DataType DoubleType = new DataType("Double", Double.class);

    public static final DataType ObjectType = new DataType("Object", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String toString() {
        return name;
    }
}
