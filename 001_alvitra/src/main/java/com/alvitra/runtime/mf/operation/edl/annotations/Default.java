package com.alvitra.runtime.mf.operation.edl.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that allows marking a field of a class as a default column field.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Default {
    /**
     * Single default value; empty unless given. The values array below holds several defaults.
     */
    String value() default  "";
    /**
     * Several default values; an empty array when none are listed.
     */
    String[] values() default {};
}
