/*
 * Marker annotation with no members, placed on methods and retained at run time for reflective
 * checks.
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
public @interface IsMethod {
}
