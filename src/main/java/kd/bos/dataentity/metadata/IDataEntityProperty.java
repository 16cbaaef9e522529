package kd.bos.dataentity.metadata;

/**
 * A property of a data entity type.
 */
public interface IDataEntityProperty {

    /** Physical column; null or empty for properties without a column of their own. */
    String getAlias();

    String getName();

    /** The entity or entry type that owns the property. */
    IDataEntityType getParent();

    /**
     * The class values are converted to; Object means no conversion.
     */
    Class<?> getPropertyType();
}
