/*
 * Per-class injection plan: the fields to inject, each with its resolver, and the parameterless
 * methods to call afterwards. The builder fills both lists, and the instantiator reads them in
 * that order.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a class to inject needed data.
 * 
 *
 */
public class InjectionClassModel {
	private Class<?> clazz;
	private List<InjectedField> injectedFields = new ArrayList<>();
	private List<Method> postConstructMethods = new ArrayList<>();
	
	public InjectionClassModel(Class<?> clazz) {
		this.clazz = clazz;
	}
	
	public Class<?> getInjectedClass() {
		return this.clazz;
	}

	public void addInjectedField(InjectedField injectedField) {
		this.injectedFields.add(injectedField);
	}
	
	/**
	 * Returns the live list, not a copy, so later additions are visible to callers.
	 */
	public List<InjectedField> getInjectedFields() {
		return this.injectedFields;
	}

	public void addPostConstructMethod(Method method) {
		this.postConstructMethods.add(method);
	}

	public List<Method> getPostConstructMethods() {
		return this.postConstructMethods;
	}
}
