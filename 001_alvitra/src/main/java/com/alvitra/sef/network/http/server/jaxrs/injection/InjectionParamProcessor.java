/*
 * Adapts an injection resolver to parameter processing: the parameter's declared type is resolved
 * from the context.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

import com.alvitra.sef.network.http.server.jaxrs.params.ParamProcessor;

import java.lang.annotation.Annotation;

/**
 * Native support of injection.
 * 
 *
 */
public class InjectionParamProcessor extends ParamProcessor {

	private InjectionResolver injectionResolver;
	
	public InjectionParamProcessor(Annotation annotation, InjectionResolver injectionResolver) {
		super(annotation);
		
		this.injectionResolver = injectionResolver;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object process(InjectionContext context) {
		return this.injectionResolver.resolve(getParameter().getType(), context);
	}

	@Override
	public String getName() {
		// Produces the annotation's simple name, then " injected parameter ", then the parameter's
		// name, for example a name beginning "Context injected parameter".
		return getAnnotation().annotationType().getSimpleName() + " injected parameter " + getParameter().getName();
	}
}
