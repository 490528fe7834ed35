package com.alvitra.sef.network.http.server.jaxrs.injection;

/**
 * Base resolver for the ServiceInject annotation.
 * 
 *
 */
public abstract class AbstractServiceInjectionResolver extends AbstractInjectionResolver {

	@Override
	public Class<?> getAnnotationType() {
		// Resolvers that extend this class all claim the ServiceInject annotation.
		return ServiceInject.class;
	}
}
