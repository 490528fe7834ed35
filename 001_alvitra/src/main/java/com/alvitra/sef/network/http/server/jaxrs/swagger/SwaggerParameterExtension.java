/*
 * Makes Swagger's JAX-RS reader describe a method parameter marked with FileParam as one form
 * parameter of type "file", named by the annotation's value. Skipped types yield no parameter, and
 * all other parameters go to the inherited handling.
 */
package com.alvitra.sef.network.http.server.jaxrs.swagger;

import io.swagger.jaxrs.ext.AbstractSwaggerExtension;
import io.swagger.jaxrs.ext.SwaggerExtension;
import io.swagger.models.parameters.FormParameter;
import io.swagger.models.parameters.Parameter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class SwaggerParameterExtension extends AbstractSwaggerExtension
{
	@Override
	public List<Parameter> extractParameters(List<Annotation> annotations, final Type type, Set<Type> typesToSkip, Iterator<SwaggerExtension> chain)
	{
		// A type the reader has asked to skip produces no parameter at all.
		if (shouldIgnoreType(type, typesToSkip))
		{
			return Collections.emptyList();
		}

		// A parameter annotated with FileParam is described as a form parameter of type 'file'
		Optional<Annotation> optional = annotations.stream().filter(a -> a.annotationType() == FileParam.class).findFirst();
		if (optional.isPresent())
		{
			FileParam param = (FileParam)optional.get();
			FormParameter parameter = (FormParameter)new FormParameter().type("file");
			// Only the first FileParam annotation is used, and the remaining extension chain is
			// not consulted for this parameter.
			return Collections.singletonList(parameter.name(param.value()));
		}
		
		// Parameters without FileParam are passed to the inherited handling along with the
		// remaining chain.
		return super.extractParameters(annotations, type, typesToSkip, chain);
	}
}
