package com.alvitra.sef.network.http.server.jaxrs.injection;

import com.alvitra.lib.utils.ClassUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.PostConstruct;

/**
 * Builds the injection specifications from an existing class model.
 * This one extract all fields and methods that needs an injection.
 * 
 *
 */
public class InjectionClassModelBuilder {
	private InjectionResolvers injectionResolvers;

	public InjectionClassModelBuilder(InjectionResolvers injectionResolvers) {
		this.injectionResolvers = injectionResolvers;
	}
	
	public InjectionClassModel build(Class<?> clazz) {
		InjectionClassModel model = new InjectionClassModel(clazz);

		for (Field field : ClassUtils.getAllFields(clazz)) {
			for (Annotation annotation : field.getAnnotations()) {
				// A resolver is picked by both annotation and exact field type. Subtypes and
				// supertypes of a supported type do not match.
				InjectionResolver injectionResolver = injectionResolvers.lookup(annotation.annotationType(), field.getType());
				
				if (injectionResolver != null) {
					// Needed so that private fields can later be set through reflection.
					field.setAccessible(true);
					model.addInjectedField(new InjectedField(field, injectionResolver));
				} else if (injectionResolvers.lookup(annotation.annotationType()).size() > 0) {
					// The annotation is a known injection annotation, but no resolver supports the field type.
					throw new InjectionException("Unsupported type '" + field.getType() + "' for injection annotation '" + annotation.annotationType() + "'.");
				}
			}
		}
		
		for (Method method : ClassUtils.getAllMethods(clazz)) {
			if (method.isAnnotationPresent(PostConstruct.class)) {
				// Post-construct methods are later invoked with no arguments, so any parameters
				// are rejected here.
				if (method.getParameterCount() > 0) {
					throw new InjectionException("PostContract method '" + method + "' has non empty parameters lists.");
				}
				
				model.addPostConstructMethod(method);
			}
		}
		
		return model;
	}
}
