package kd.bos.algo;

public class DataType {

    public static DataType IntegerType;

    public static DataType LongType;

    public static DataType StringType;
}
