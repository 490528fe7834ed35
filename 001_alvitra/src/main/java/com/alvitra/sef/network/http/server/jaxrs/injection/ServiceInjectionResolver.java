/*
 * Supplies three service objects for the ServiceInject annotation: the runtime context singleton,
 * a fabric connection derived from the current request, and the authenticator stored as a servlet
 * context attribute. Any other requested type resolves to null.
 */
package com.alvitra.sef.network.http.server.jaxrs.injection;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.authentication.RuntimeAuthenticator;
import com.alvitra.sef.network.http.server.servlet.AbstractServlet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * Injection resolution for supported types for ServiceInject.
 * 
 *
 */
@Provider
public class ServiceInjectionResolver extends AbstractServiceInjectionResolver {

	private static final Set<Class<?>> types = new HashSet<Class<?>>(Arrays.asList(	RuntimeContext.class,
																					FabricConnection.class,
																					RuntimeAuthenticator.class));																			
	
	@Override
	public Set<Class<?>> getInjectedTypes() {
		// Returns a copy so callers cannot change the shared static set.
		return new HashSet<Class<?>>(types);
	}

	@Override
	public <T> T resolve(Class<T> type, InjectionContext context) {
		Object result = null;
		
		if (type == RuntimeContext.class) {
			result = RuntimeContext.getInstance();
		} else if (type == FabricConnection.class) {
			try {
				// Uses a fresh WsContextInjectionResolver to obtain the request. Any failure,
				// including a context without the wrapped request, is rethrown as
				// NotAuthorizedException, which JAX-RS answers with 401.
				result = AbstractServlet.getFabricConnectionOrThrowException((new WsContextInjectionResolver()).resolve(HttpServletRequest.class, context));
			} catch (Exception e) {
				throw new NotAuthorizedException("Failed to inject FabricConnection for unauthorized request.", e);
			}
		} else if (type == RuntimeAuthenticator.class) {
			// Goes through the registry, so this resolver must be registered alongside a Context
			// resolver that supports ServletContext; otherwise InjectionException is thrown.
			ServletContext servletContext = resolve(Context.class, ServletContext.class, context);
			
			result = servletContext.getAttribute(RuntimeAuthenticator.ATTRIBUTE);
		}
		
		return (T)result;
	}
}
