/*
 * Registry of resolvers, queried by annotation type alone or together with the requested type.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class InjectionResolvers {
	
	private List<InjectionResolver> resolvers = new ArrayList<InjectionResolver>();
	
	/**
	 * Only AbstractInjectionResolver instances can be registered; any other type fails this cast
	 * with ClassCastException.
	 */
	public void register(InjectionResolver resolver) {
		((AbstractInjectionResolver)resolver).injectionResolvers = this;
		resolvers.add(resolver);
	}
	
	public InjectionResolver lookup(Class<?> annotationType, Class<?> type) {
		// The first registered match wins, and the type must be in the resolver's set exactly, so
		// a subtype is not matched.
		return resolvers.stream().filter(p -> (p.getAnnotationType() == annotationType) && p.getInjectedTypes().contains(type)).findFirst().orElse(null);
	}
	
	public List<InjectionResolver> lookup(Class<? extends Annotation> annotationType) {
		return resolvers.stream().filter(p -> (p.getAnnotationType() == annotationType)).collect(Collectors.toList());
	}
	
	public boolean isRegistered(Class<?> injectionResolverClass) {
		// Compares exact classes, so a subclass of the given resolver class does not count.
		return resolvers.stream().filter(p -> p.getClass() == injectionResolverClass).findAny().isPresent();
	}
}
