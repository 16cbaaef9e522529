package kd.bos.dataentity.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plain Java class as a data entity stored in a table (read by OrmUtils.getDataEntityType).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntityTypeAttribute {

    /** Main table. */
    String tableName();

    /** Entity name; empty means the simple class name in lower case. */
    String name() default "";

    /** Database route key. */
    String dbRouteKey() default "";
}
