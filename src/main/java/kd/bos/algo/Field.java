package kd.bos.algo;

/**
 * One column of a {@link RowMeta}: its name (as selected), alias and type.
 */
public class Field {

    private final String name;
    private final String alias;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this(name, name, dataType);
    }

    public Field(String name, String alias, DataType dataType) {
        this.name = name;
        this.alias = alias;
        this.dataType = dataType == null ? DataType.ObjectType : dataType;
    }

    public String getAlias() {
        return alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
