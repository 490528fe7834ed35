/*
 * Resolves values for Context-annotated fields and parameters from the injection context. The
 * servlet request comes out of the wrapped request object, and every other supported type is
 * looked up under its own class.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Injection resolution for supported types for @Context.
 * 
 *
 */
@Provider
public class WsContextInjectionResolver extends AbstractInjectionResolver {

	/**
	 * Membership is exact, so ExceptionMapper here means an entry stored under the ExceptionMapper
	 * interface itself.
	 */
	private static final Set<Class<?>> types = new HashSet<Class<?>>(Arrays.asList(	HttpServletRequest.class,
																					HttpServletResponse.class,
																					ServletContext.class,
																					ServletConfig.class,
																					Application.class,
																					HttpHeaders.class,
																					UriInfo.class,
																					RuntimeContext.class,
																					ExceptionMapper.class));																			
	
	@Override
	public Class<?> getAnnotationType() {
		return Context.class;
	}
	
	@Override
	public Set<Class<?>> getInjectedTypes() {
		// Returns a copy so callers cannot change the shared static set.
		return new HashSet<Class<?>>(types);
	}

	@Override
	public <T> T resolve(Class<T> type, InjectionContext context) {
		Object result = null;
		
		if (type == HttpServletRequest.class) {
			// The request is not stored directly. It is read from the FabricHTTPRequest kept in
			// the context, so a context without that entry throws InjectionException.
			result = context.get(FabricHTTPRequest.class).getRequest();
		} else {
			// The object must have been put under this exact class; for example, UriInfo has to be
			// stored with UriInfo.class, not with an implementation class.
			result = context.get(type);
		}

		return (T)result;
	}
}
