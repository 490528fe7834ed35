package com.alvitra.sef.network.http.server.jaxrs.swagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that marks a JAX-RS method parameter as a file form parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface FileParam
{
	/**
	 * Defines the file form parameter name whose corresponding value will be bound
	 * to the annotated method parameter.
	 * @return Form parameter name
	 */
	String value();
}
