/*
 * Marker annotation with no members for methods or fields, retained at run time so reflection can
 * test for it.
 */
package com.alvitra.ds.stable.rplmethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
@Inherited
public @interface RPLMethodHidden {
}
