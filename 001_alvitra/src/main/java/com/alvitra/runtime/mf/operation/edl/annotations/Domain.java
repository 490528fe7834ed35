package com.alvitra.runtime.mf.operation.edl.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation allow to annotate information about a custom enum definition from a field
 * describing the tokens allowed for a enumerated field element or a specific domain named.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Domain {
    /**
     * Name of the domain the field belongs to; empty when the tokens are listed inline instead.
     */
    String name() default  "";
    /**
     * Allowed tokens for the enumerated field; an empty array when none are listed.
     */
    String[] values() default {};
}
