package com.alvitra.sef.network.http.server.jaxrs.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to inject object like FabricConnection etc.
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD }) 
public @interface ServiceInject {

}
