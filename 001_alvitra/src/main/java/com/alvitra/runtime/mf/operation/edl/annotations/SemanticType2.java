package com.alvitra.runtime.mf.operation.edl.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that allows marking a field of a class as a secondary for field attribute.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SemanticType2 {
    /**
     * Same members as SemanticType; required type, with optional alias and type1.
     */
    String type();
    String alias() default  "";
    String type1() default  "";
}
