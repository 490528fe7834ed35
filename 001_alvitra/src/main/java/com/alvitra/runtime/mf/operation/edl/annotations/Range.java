package com.alvitra.runtime.mf.operation.edl.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation allow to annotate information about a custom ranged definition from a field
 * describing the ranges allowed for field values as strings.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Range {
    /**
     * Name of the range definition; empty by default.
     */
    String name() default  "";
    /**
     * Start and end arrays are separate, so the start and end of one range are meant to share an
     * index.
     */
    String[] startvalues() default {};
    String[] endvalues() default {};
}
