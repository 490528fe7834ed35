/*
 * Run-time method annotation holding text metadata that RPLMethodInfo reads back through its
 * accessors.
 */
package com.alvitra.ds.stable.rplmethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Inherited
public @interface RPLMethod {
    public String syntax() default "";
    public String returnType() default "";
    /**
     * The default is a one-element array holding an empty string, which RPLMethodInfo.samples
     * reports as null.
     */
    public String[] samples() default "";
    public String description() default "";
}
