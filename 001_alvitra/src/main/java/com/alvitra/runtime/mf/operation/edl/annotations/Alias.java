package com.alvitra.runtime.mf.operation.edl.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that allow to specify an alias for a class.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Alias {
    /**
     * Defaults to an empty string, so an annotated class without an explicit alias gets an empty
     * alias.
     */
    String alias() default "";
}
