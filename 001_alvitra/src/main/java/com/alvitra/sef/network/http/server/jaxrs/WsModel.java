/*
 * Builds an in-memory model of a JAX-RS application from a WsConfig and answers request-time
 * questions against it. init registers the context resolver, then the providers, then the
 * resources, in that order because parameter analysis and name-binding attachment for resources
 * read the resolvers and name-binding models that providers add. Each method with an HTTP verb
 * annotation becomes a MethodModel. It is stored in a PathModel under the path from
 * getMethodFullPath, keyed there by verb, and lookup walks that registry for each request. The
 * reader, writer, exception-mapper and filter collections, plus the factory methods, are the
 * shared state that request-time classes reach through this instance.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.lib.reflection.ReflectionProvider;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.apicustomizer.UriMatcher;
import com.alvitra.sef.network.http.server.jaxrs.exception.ExceptionMappersChain;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionClassModel;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionClassModelBuilder;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContext;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContextConfigurator;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionContextImpl;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionException;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionInstantiator;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionParamProcessor;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionResolver;
import com.alvitra.sef.network.http.server.jaxrs.injection.InjectionResolvers;
import com.alvitra.sef.network.http.server.jaxrs.injection.WsContextInjectionResolver;
import com.alvitra.sef.network.http.server.jaxrs.models.AbstarctResourceMethodModel;
import com.alvitra.sef.network.http.server.jaxrs.models.MethodModel;
import com.alvitra.sef.network.http.server.jaxrs.models.NameBindingModel;
import com.alvitra.sef.network.http.server.jaxrs.models.PathModel;
import com.alvitra.sef.network.http.server.jaxrs.models.ResourceModel;
import com.alvitra.sef.network.http.server.jaxrs.params.ParamProcessor;
import com.alvitra.sef.network.http.server.jaxrs.params.ParametersInstantiator;
import com.alvitra.sef.network.http.server.uri.UriRegistry;
import com.alvitra.sef.network.http.server.uri.UriTree;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Encoded;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;

import org.eclipse.jetty.http.HttpMethod;

public class WsModel extends Application {
	/**
	 * Set by init and read by nearly every other method, so nothing else may be called before
	 * init.
	 */
	private WsConfig config;
	/**
	 * Holds one PathModel per distinct method path, each carrying the method models for its HTTP
	 * verbs.
	 */
	private UriRegistry<PathModel> registry;
	/**
	 * Collects every ExceptionMapper provider in providerClasses order and is handed out as the
	 * single mapper for any Throwable.
	 */
	private ExceptionMappersChain exceptionMappersChain = new ExceptionMappersChain();
	/**
	 * Searched in registration order by getMessageBodyReader; the first reader that accepts wins.
	 */
	private List<MessageBodyReader> messageBodyReaders = new ArrayList<>();
	private List<MessageBodyWriter> messageBodyWriters = new ArrayList<>();
	/**
	 * Starts with the WsContextInjectionResolver registered in init; resolver providers are added
	 * after it.
	 */
	private InjectionResolvers injectionResolvers = new InjectionResolvers();
	/**
	 * Request filters whose class has no name-binding annotation; one shared instance of each runs
	 * for every request.
	 */
	private List<ContainerRequestFilter> globalContainerRequestFilters = new ArrayList<>();
	/**
	 * Request filters tied to a name-binding annotation; they are attached to resources and
	 * methods that carry the same annotation type.
	 */
	private List<NameBindingModel> nameBindingsModels = new ArrayList<>();
	/**
	 * Optional hook; createInjectionContext skips it while it is null.
	 */
	private InjectionContextConfigurator injectionContextConfigurator;

	public void init(WsConfig config) {
		this.config = config;
		this.registry = new UriRegistry<>();

		injectionResolvers.register(new WsContextInjectionResolver());

		initNameBindings();
		initProviders();
		initResources();
	}

	private void initResources() {
		for (Class<?> resourceClass : config.resourceClasses) {
			ResourceModel resourceModel = new ResourceModel();
			resourceModel.setPath(getPath(resourceClass.getAnnotation(Path.class)));
			configureCommonAnnotations(resourceModel, resourceClass);

			InjectionClassModel injectionClassModel = new InjectionClassModelBuilder(injectionResolvers)
					.build(resourceClass);
			resourceModel.setInjectionClassModel(injectionClassModel);

			// getMethods yields only public methods, inherited ones included, so non-public
			// annotated methods are never registered.
			for (Method method : resourceClass.getMethods()) {
				Set<HttpMethod> httpMethods = getHttpMethods(method);
				if (httpMethods.size() == 0) {
					// not a resource method, skip
					continue;
				}
				// Suppresses Java access checks so that the later reflective call on this method
				// is not refused.
				method.setAccessible(true);
				MethodModel methodModel = buildMethodModel(resourceModel, method);
				// Methods that resolve to the same full path share one PathModel and differ only
				// by verb.
				PathModel pathModel = registry.getData(methodModel.getMethodFullPath());
				if (pathModel == null) {
					pathModel = new PathModel();
					pathModel.setPath(methodModel.getMethodFullPath());
					try {
						registry.register(pathModel.getPath(), pathModel, false);
					} catch (UriTree.UriException exception) {
						// A registration failure aborts init, and the message names the offending
						// method.
						throw new WsResourceException("Failed to register method '" + method + "'.", exception);
					}
				}
				// A method carrying several verb annotations, e.g. @GET and @HEAD, is added once
				// under each verb.
				for (HttpMethod httpMethod : httpMethods) {
					pathModel.add(httpMethod, methodModel);
				}
			}
		}
	}

	private MethodModel buildMethodModel(ResourceModel resourceModel, Method method) {
		String methodPath = getPath(method.getAnnotation(Path.class));
		if (methodPath == null) {
			methodPath = "/";
		}
		MethodModel methodModel = new MethodModel();
		methodModel.setResourceModel(resourceModel);
		methodModel.setMethod(method);
		methodModel.setMethodPath(methodPath);
		configureCommonAnnotations(methodModel, method);

		List<ParamProcessor> parameterProcessors = new ArrayList<>();
		for (Parameter parameter : method.getParameters()) {

			List<ParamProcessor> oneParameterProcessors = new ArrayList<>();
			DefaultValue defaultValue = null;
			boolean encoded = false;

			for (Annotation annotation : parameter.getAnnotations()) {
				ParamProcessor processor = ParamProcessor.createProcessor(annotation);
				if (processor != null) {
					oneParameterProcessors.add(processor);
				}
				// @DefaultValue and @Encoded are only recorded during the scan and applied after
				// it, so their position among the parameter's annotations does not matter.
				if (annotation.annotationType() == DefaultValue.class) {
					// can be applied to whatever processor
					defaultValue = (DefaultValue) annotation;
				}
				if (annotation.annotationType() == Encoded.class) {
					encoded = true;
				}

				// Looks up a resolver by annotation type and parameter type. If none fits the type
				// but some resolver handles this annotation, the parameter type is unsupported and
				// model building fails.
				InjectionResolver injectionResolver = injectionResolvers.lookup(annotation.annotationType(), parameter.getType());
				if (injectionResolver != null) {
					oneParameterProcessors.add(new InjectionParamProcessor(annotation, injectionResolver));
				}
				else if (injectionResolvers.lookup(annotation.annotationType()).size() > 0) {
					throw new InjectionException("Unsupported type '" + parameter.getType() + "' for injection annotation '" + annotation.annotationType() + "'.");
				}
			}
			// No annotation produced a processor, so the fallback processor created for a null
			// annotation is used.
			if (oneParameterProcessors.size() == 0) {
				oneParameterProcessors.add(ParamProcessor.createProcessor(null));
			}
			// For example, a parameter whose two annotations each yield a processor fails here,
			// and the message lists both annotation types.
			if (oneParameterProcessors.size() > 1) {
				throw new WsResourceException("Parameter '" + parameter.getName() + "' in method '" + method + "' already with more then one annotations '" + oneParameterProcessors.stream().map(p->p.getAnnotation().annotationType().toString()).collect(Collectors.joining(",")) + "'.");
			}
			if (defaultValue != null) {
				oneParameterProcessors.get(0).setDefaultValue(defaultValue.value());
			}
			oneParameterProcessors.get(0).setEncoded(encoded);
			oneParameterProcessors.get(0).setParameter(parameter);
			parameterProcessors.add(oneParameterProcessors.get(0));
		}
		methodModel.setParameterProcessors(parameterProcessors);
		return methodModel;
	}

	/**
	 * Applies the name bindings and the @Consumes / @Produces annotations declared
	 * on a resource class or method to its model.
	 * @param model
	 * @param clazz
	 */
	private void configureCommonAnnotations(AbstarctResourceMethodModel model, AnnotatedElement clazz) {
		// Checks name bindings before @Consumes and @Produces. Every name-binding model whose
		// annotation type matches is added, so several filters bound to one annotation all apply.
		for(Annotation annotation: clazz.getAnnotations()) {
			if (config.nameBindingClasses.contains(annotation.annotationType())) {
				for (NameBindingModel nameBindingModel: getNameBindingsModels().stream().filter(m->m.getAnnotation().annotationType() == annotation.annotationType()).collect(Collectors.toList())) {
					model.addNameBindingModel(nameBindingModel);
				}
			}
			else if (annotation.annotationType() == Consumes.class) {
				model.setConsumes(MediaTypeParser.parse(((Consumes)annotation).value()));
			}
			else if (annotation.annotationType() == Produces.class) {
				model.setProduces(MediaTypeParser.parse(((Produces)annotation).value()));
			}
		}
	}

	/**
	 * Fails with NotFoundException in two cases: no registered path matches, or the path matches
	 * but has no model for the request's HTTP verb. Registry errors are wrapped in
	 * ProcessingException.
	 */
	public MethodModel lookup(FabricHTTPRequest url) {
		try {
			PathModel pathModel = registry.lookupPathInfo(url);
			if (pathModel == null) {
				throw new NotFoundException();
			}
			MethodModel methodModel = pathModel.get(url.getRequest().getMethod());
			if (methodModel == null) {
				throw new NotFoundException();
			}
			return methodModel;
		} catch (UriTree.UriException exception) {
				throw new ProcessingException("Uri registery lookup failed.", exception);
		}
	}

	private void initNameBindings() {

	}

	@SuppressWarnings("unchecked")
	private void initProviders() {
		for (Class<?> providerClass : config.providerClasses) {
			if (MessageBodyReader.class.isAssignableFrom(providerClass)) {
				messageBodyReaders.add((MessageBodyReader)newProviderInstance(providerClass));
			}
			if (MessageBodyWriter.class.isAssignableFrom(providerClass)) {
				messageBodyWriters.add((MessageBodyWriter)newProviderInstance(providerClass));
			}
			if (ExceptionMapper.class.isAssignableFrom(providerClass)) {
				exceptionMappersChain.add((ExceptionMapper)newProviderInstance(providerClass));
			}

			// A resolver class is skipped when injectionResolvers.isRegistered reports it.
			if (InjectionResolver.class.isAssignableFrom(providerClass) && !injectionResolvers.isRegistered(providerClass)) {
				injectionResolvers.register((InjectionResolver)newProviderInstance(providerClass));
			}
			if (ContainerRequestFilter.class.isAssignableFrom(providerClass)) {
				// Name-bound filters are not instantiated here; only their injection class model
				// is built, and WsServletContainer creates an instance from it per request.
				Annotation nameBindingAnnotation = getNamebindingAnnotation(providerClass);
				if (nameBindingAnnotation != null) {
					NameBindingModel nameBindingModel = new NameBindingModel();
					nameBindingModel.setAnnotation(nameBindingAnnotation);
					nameBindingModel.setProviderInjectionClassModel(new InjectionClassModelBuilder(injectionResolvers).build(providerClass));
					nameBindingsModels.add(nameBindingModel);
				}
				else {
					getGlobalContainerRequestFilters().add((ContainerRequestFilter)newProviderInstance(providerClass));
				}
			}
		}
	}

	/**
	 * Returns the first annotation on the class whose type is listed in config.nameBindingClasses;
	 * any later ones are ignored, and null means none.
	 */
	private Annotation getNamebindingAnnotation(Class<?> clazz) {
		for (Annotation annotation: clazz.getAnnotations()) {
			if (config.nameBindingClasses.contains(annotation.annotationType())) {
				return annotation;
			}
		}
		return null;
	}

	private Object newProviderInstance(Class<?> providerClass) {
		return ReflectionProvider.getInstance().newInstance(providerClass);
	}

	private String getPath(Path path) {
		if (path == null) {
			return null;
		}
		String value = path.value();
		if (value == null || value.trim().length() == 0) {
			value = "/";
		}
		value = UriMatcher.normalizeUriWithLastSlashRemove(value);
		return value;
	}

	/**
	 * Only these six annotation types mark a method as a resource method.
	 */
	private static Set<Class<?>> methodAnnotations = new HashSet<>(Arrays.asList(new Class<?>[]{
		javax.ws.rs.POST.class,
		javax.ws.rs.GET.class,
		javax.ws.rs.DELETE.class,
		javax.ws.rs.HEAD.class,
		javax.ws.rs.OPTIONS.class,
		javax.ws.rs.PUT.class
	}));
	/**
	 * Turns each verb annotation's simple name, e.g. "GET", into a Jetty HttpMethod; an empty set
	 * means the method is not a resource method.
	 */
	private Set<HttpMethod> getHttpMethods(Method method) {
		Set<HttpMethod> result = new HashSet<>();
		for (Annotation annotation: method.getAnnotations()) {
			if (methodAnnotations.contains(annotation.annotationType())) {
				result.add(HttpMethod.fromString(annotation.annotationType().getSimpleName()));
			}
		}
		return result;
	}

	public ExceptionMapper<Throwable> getExceptionMapper() {
		return exceptionMappersChain;
	}

	/**
	 * Each factory call returns a new object bound to this model.
	 */
	public ResourceInvoker createResourceInvoker() {
		return new ResourceInvoker(this);
	}

	public InjectionInstantiator createInjectionInstantiator() {
		return new InjectionInstantiator(this);
	}

	public ResourceInstantiator createResourceInstantiator() {
		return new ResourceInstantiator(this);
	}

	public ParametersInstantiator createParametersInstantiator() {
		return new ParametersInstantiator(this);
	}

	/**
	 * Builds a fresh context on every call, seeded with this Application and the RuntimeContext
	 * instance; the configurator, when set, runs last and can add entries.
	 */
	public InjectionContext createInjectionContext() {
		InjectionContext context = new InjectionContextImpl();
		context.put(Application.class, this);
		context.put(RuntimeContext.class, RuntimeContext.getInstance());
		if (injectionContextConfigurator != null) {
			injectionContextConfigurator.configure(context);
		}
		return context;
	}

	public InjectionContextConfigurator getInjectionContextConfigurator() {
		return injectionContextConfigurator;
	}

	public void setInjectionContextConfigurator(InjectionContextConfigurator injectionContextConfigurator) {
		this.injectionContextConfigurator = injectionContextConfigurator;
	}

	/**
	 * Tries the registered readers first, then the config default reader, and uses the default
	 * only if it too accepts the type and media type; null when nothing accepts.
	 */
	public MessageBodyReader getMessageBodyReader(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {

		for (MessageBodyReader messageBodyReader: messageBodyReaders) {
			if (messageBodyReader.isReadable(type, genericType, annotations, mediaType)) {
				return messageBodyReader;
			}
		}

		if (config.getDefaultMessageBodyReader() != null && config.getDefaultMessageBodyReader().isReadable(type, genericType, annotations, mediaType)) {
			return config.getDefaultMessageBodyReader();
		}

		return null;
	}

	/**
	 * Unlike the reader lookup, this does not fall back to the config default; callers get that
	 * writer separately through getDefaultMessageBodyWriter.
	 */
	public MessageBodyWriter getMessageBodyWriter(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		for (MessageBodyWriter messageBodyWriter: messageBodyWriters) {
			if (messageBodyWriter.isWriteable(type, genericType, annotations, mediaType)) {
				return messageBodyWriter;
			}
		}
		return null;
	}

	public MessageBodyWriter<?> getDefaultMessageBodyWriter() {
		return config.getDefaultMessageBodyWriter();
	}

	/**
	 * Returns the internal list itself, so callers that change it change what
	 * configureCommonAnnotations attaches.
	 */
	public List<NameBindingModel> getNameBindingsModels() {
		return nameBindingsModels;
	}


	public List<ContainerRequestFilter> getGlobalContainerRequestFilters() {
		return globalContainerRequestFilters;
	}

	/**
	 * Builds a new set on each call from the resource, provider and name-binding classes;
	 * duplicates across the three collapse.
	 */
	@Override
	public Set<Class<?>> getClasses() {
		Set<Class<?>> result = new HashSet<>();
		result.addAll(config.resourceClasses);
		result.addAll(config.providerClasses);
		result.addAll(config.nameBindingClasses);
		return result;
	}

	/**
	 * No singletons are exposed; provider instances are created in initProviders.
	 */
	@Override
	public Set<Object> getSingletons() {
		return Collections.emptySet();
	}

	@Override
	public Map<String, Object> getProperties() {
		return Collections.emptyMap();
	}


}
