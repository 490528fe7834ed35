/*
 * Base for resolvers that delegate part of a lookup to other resolvers. The registry field is set
 * by InjectionResolvers.register, so resolve only works after registration.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

import java.lang.annotation.Annotation;

public abstract class AbstractInjectionResolver implements InjectionResolver {

	protected InjectionResolvers injectionResolvers;
	
	protected <T> T resolve(Class<? extends Annotation> annotationType, Class<T> type, InjectionContext context) {
		InjectionResolver resolver = injectionResolvers.lookup(annotationType, type);
		
		if (resolver == null) {
			throw new InjectionException("Unsupported type '" + type + "' for injection annotation '" + annotationType + "'.");
		}
		
		return resolver.resolve(type, context);
	}
}
