/*
 * A runtime-retained name-binding annotation that ties AuthorizedRequestFilter to the classes or
 * methods it marks.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

@NameBinding
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthorizedRequestFilterAnnotation
{
}
