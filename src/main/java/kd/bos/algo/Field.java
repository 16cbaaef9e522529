package kd.bos.algo;

/**
 * One column of a {@link RowMeta}: its name (as selected, also its alias) and type.
 */
public class Field {

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        // The name is kept as given; RowMeta lookup does the trimming.
        this.name = name;
        // A null type becomes ObjectType, so getDataType never returns null.
        this.dataType = dataType == null ? DataType.ObjectType : dataType;
    }

    /** Same as the name: fields are not renamed. */
    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getName() {
        return name;
    }
}
