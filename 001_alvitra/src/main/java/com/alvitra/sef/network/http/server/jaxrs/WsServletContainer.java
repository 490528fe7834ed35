/*
 * Servlet that dispatches each HTTP request through a WsModel. For every request it builds an
 * injection context of servlet objects, then runs the global request filters. It matches a
 * MethodModel, runs name-bound filters for the resource and then the method, invokes the method
 * and writes the Response with ResponseWriter. Any Throwable on the way becomes a Response through
 * the model's exception mapper, and a failed write gets two further mapped attempts before it is
 * logged and rethrown.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.jaxrs.models.AbstarctResourceMethodModel;
import com.alvitra.sef.network.http.server.jaxrs.models.MethodModel;
import com.alvitra.sef.network.http.server.jaxrs.models.NameBindingModel;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;

public class WsServletContainer extends HttpServlet {

	private WsModel model;
	private ResponseWriter responseWriter;

	public WsServletContainer(WsModel model) {
		this.model = model;
		this.responseWriter = new ResponseWriter(model);
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		FabricHTTPRequest url = new FabricHTTPRequest(req);
		InjectionContext injectionContext = createInjectionContext(url, resp);
		Response response = null;
		try {
			// Global filters run before matching, so they also run for requests that end in
			// NotFoundException.
			applyGlobalContainerRequestFilters(url);
			MethodModel methodModel = matchMethodModel(url);
			injectionContext.put(MethodModel.class, methodModel);
			injectionContext.put(ExceptionMapper.class, model.getExceptionMapper());
			// Resource-level bindings run before method-level ones, and both run after the method
			// model and exception mapper are in the context, so bound filters can be injected with
			// them.
			applyNameBindings(url, methodModel.getResourceModel(), injectionContext);
			applyNameBindings(url, methodModel, injectionContext);
			response = invokeResourceMethod(methodModel, injectionContext);
		} catch (Throwable exception) {
			response = model.getExceptionMapper().toResponse(exception);
		}

		try {
			responseWriter.write(injectionContext, response);
		} catch (Throwable exception) {
			// If writing fails, the failure itself is mapped and written. If that write fails too,
			// its failure is mapped once more, and only a third failure is logged and rethrown, as
			// IOException when it is one and wrapped in ServletException otherwise.
			try {
				responseWriter.write(injectionContext, model.getExceptionMapper().toResponse(exception));
			} catch (Throwable e) {
				try {
					responseWriter.write(injectionContext, model.getExceptionMapper().toResponse(e));
				} catch (Throwable ee) {
					Trace.logException(this, ee, true);
					if (ee instanceof IOException) {
						throw (IOException)ee;
					}
					throw new ServletException(ee);
				}
			}
		}
	}

	private MethodModel matchMethodModel(FabricHTTPRequest url) {
		return model.lookup(url);
	}

	private void applyGlobalContainerRequestFilters(FabricHTTPRequest url) throws IOException {
		for (ContainerRequestFilter filter: model.getGlobalContainerRequestFilters()) {
			executeContainerRequestFilter(url, filter);
		}
	}

	private void applyNameBindings(FabricHTTPRequest url, AbstarctResourceMethodModel resourceMethodModel, InjectionContext injectionContext) throws IOException {
		for (NameBindingModel nameBindingModel: resourceMethodModel.getNameBindingModels()) {
			// A new filter instance is created for each request from the request's injection
			// context, so it can receive request-scoped values.
			final ContainerRequestFilter filter = (ContainerRequestFilter)model.createInjectionInstantiator().instantiate(nameBindingModel.getProviderInjectionClassModel(), injectionContext);
			executeContainerRequestFilter(url, filter);
		}
	}

	private void executeContainerRequestFilter(FabricHTTPRequest url, final ContainerRequestFilter filter) throws IOException {
		filter.filter(new ContainerRequestContextImpl(url));
	}
	
	private Response invokeResourceMethod(MethodModel methodModel, InjectionContext injectionContext) throws Throwable {
		return model.createResourceInvoker().invoke(methodModel, injectionContext);
	}

	/**
	 * Registers the request under its runtime class rather than a fixed type, alongside servlet,
	 * header and URI objects built from the same request.
	 */
	private InjectionContext createInjectionContext(FabricHTTPRequest url, HttpServletResponse resp) {
		InjectionContext injectionContext = model.createInjectionContext();
		injectionContext.put(HttpServlet.class, this);
		injectionContext.put(url.getClass(), url);
		injectionContext.put(HttpServletRequest.class, url.getRequest());
		injectionContext.put(HttpServletResponse.class, resp);
		injectionContext.put(ServletConfig.class, getServletConfig());
		injectionContext.put(ServletContext.class, getServletContext());
		injectionContext.put(HttpHeaders.class, new HttpHeadersImpl(url));
		injectionContext.put(UriInfo.class, new UriInfoImpl(url));
		return injectionContext;
	}
}
