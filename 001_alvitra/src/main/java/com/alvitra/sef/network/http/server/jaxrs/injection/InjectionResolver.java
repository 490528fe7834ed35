/*
 * A resolver names the annotation it serves and the types it can supply, and produces a value of a
 * requested type from a context.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

import java.util.Set;

public interface InjectionResolver {
	Class<?> getAnnotationType();
	
	Set<Class<?>> getInjectedTypes();
	
	<T> T resolve(Class<T> type, InjectionContext context);
}
