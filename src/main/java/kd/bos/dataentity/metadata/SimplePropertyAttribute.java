package kd.bos.dataentity.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a field of a plain data class to a column. The property name is the field name in lower
 * case unless {@link #name()} is given. Fields without this annotation are not properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SimplePropertyAttribute {

    /** Column. */
    String alias();

    /**
     * A name given here is kept as written; lookups also try its lower-case form.
     */
    String name() default "";

    boolean isPrimaryKey() default false;
}
