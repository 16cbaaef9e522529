/*
 * Pairs each name with the type at the same position; a null types array makes every column
 * ObjectType, and unequal lengths throw before any field is built.
 */
package kd.bos.algo;

/**
 * Builds row metas from parallel name and type arrays.
 */
public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        if (types != null && types.length != names.length) {
            throw new IllegalArgumentException("names and types differ in length");
        }
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types == null ? DataType.ObjectType : types[i]);
        }
        return new RowMeta(fields);
    }
}
