/*
 * Runs a resource method by reflection and turns its result into a JAX-RS Response. The resource
 * instance and the parameter array both come from instantiators that WsModel supplies, using the
 * same InjectionContext.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.jaxrs.models.MethodModel;

import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;

public class ResourceInvoker
{
	private WsModel model;
	
	public ResourceInvoker(WsModel model)
	{
		this.model = model;
	}

	public Response invoke(MethodModel methodModel, InjectionContext context) throws Throwable
	{
		// These calls sit outside the try, so their exceptions propagate as they are, without
		// wrapping.
		Object     resource = model.createResourceInstantiator().instantiate(methodModel.getResourceModel(), context);
		Object[]   params   = model.createParametersInstantiator().instantiate(methodModel, context);
		Response   response = null;

		try
		{
			Object result = methodModel.getMethod().invoke(resource, params);
			// A void method leaves the response null. A returned Response is passed through
			// unchanged, and any other value, even null, becomes the entity of a 200 OK response.
			if (methodModel.getMethod().getReturnType() != void.class)
			{
				if (result instanceof Response)
					response = (Response) result;
				else
					response = Response.ok().entity(result).build();
			}
		}
		catch (IllegalAccessException | IllegalArgumentException exception)
		{
			// Reflection access or argument mismatches become a ProcessingException that names the
			// method.
			throw new ProcessingException("Cannot execute method '" + methodModel.getMethod() + "'.", exception);
		}
		catch (InvocationTargetException exception)
		{
		    // An exception thrown by the method itself is passed to Utils.unwrapInvokeException,
		    // and whatever that returns is rethrown.
		    throw Utils.unwrapInvokeException(exception);
		}

		return response;
	}
}
