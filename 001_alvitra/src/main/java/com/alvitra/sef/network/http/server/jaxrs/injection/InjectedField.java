/*
 * Pairs a reflective field with the resolver chosen for it at build time, so instantiation can
 * resolve and set the value without another registry lookup.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

import java.lang.reflect.Field;

public class InjectedField {
	private Field field;
	private InjectionResolver injectionResolver;
	
	public InjectedField(Field field, InjectionResolver injectionResolver) {
		setField(field);
		setInjectionResolver(injectionResolver);
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	public InjectionResolver getInjectionResolver() {
		return injectionResolver;
	}

	public void setInjectionResolver(InjectionResolver injectionResolver) {
		this.injectionResolver = injectionResolver;
	}
}
