/*
 * Store of objects keyed by class that resolvers read from.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

public interface InjectionContext {
	void put(Class<?> clazz, Object object);
	
	<T> T get(Class<T> clazz);

	boolean exists(Class<?> clazz);
}
