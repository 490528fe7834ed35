package com.alvitra.runtime.mf.operation.edl.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that allows marking a field of a class as a for field attribute.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SemanticType {
    /**
     * Required; alias and type1 below default to empty strings.
     */
    String type();
    String alias() default  "";
    String type1() default  "";
}
