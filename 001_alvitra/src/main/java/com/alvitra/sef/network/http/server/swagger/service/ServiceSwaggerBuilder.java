/*
 * Generates a Swagger description of the REST endpoints used to invoke fabric services. build()
 * fills in host, info, security and base path, titles the document with the single selected
 * service's full name or a generic title, and then calls build(Swagger). build(Swagger) lists the
 * target services and opens one ServiceAccessor per service. For each service it adds a POST path
 * for every event handler allowed by that service's access list and, when a generic invoke mask is
 * set, a GET path whose query parameters invoke by handler name or event ID. Each accessor is
 * closed in a finally block, and the static helpers for accessor creation, service listing and
 * body or timeout parameters are public.
 */
package com.alvitra.sef.network.http.server.swagger.service;

import com.alvitra.Trace;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.lib.utils.SemanticTypeResolver;
import com.alvitra.runtime.mf.operation.service.ListServicesOperation;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.http.server.swagger.AbstractSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;
import com.alvitra.sef.network.http.server.swagger.dataspace.SwaggerTypeResolver;
import com.alvitra.service.osf.evh.EventHandler;

import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.RefModel;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.parameters.AbstractSerializableParameter;
import io.swagger.models.parameters.BodyParameter;
import io.swagger.models.parameters.QueryParameter;
import io.swagger.models.properties.StringProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

public class ServiceSwaggerBuilder extends AbstractSwaggerBuilder
	{
	/**
	 * Selects which node, services and handlers are described; also decides the default base path
	 * and the per-service URL prefix.
	 */
	private ServicesAccessList servicesAccessList;
	
	public ServiceSwaggerBuilder(ServicesAccessList servicesAccessList, String client)
		{
		super(client);
		this.servicesAccessList = servicesAccessList;
		}
	
	@Override
	public Swagger build() throws SwaggerBuilderException
		{
		Swagger swagger = new Swagger();
		
		setHost(swagger);
		
		setInfo(swagger);
		
		setSecurity(swagger);
		
		swagger.basePath(getBasePath());

		// When the list names exactly one service, the title is its full name, node-qualified when
		// a node is set; for example, node "N1" and service "Type.Name" give "N1.Type.Name".
		if (servicesAccessList.getServicesAccessList().isSingleName())
			{
			String fullName = servicesAccessList.getServicesAccessList().getSingleName();
			if (servicesAccessList.getNodeName()!=null)
				fullName = servicesAccessList.getNodeName() + "." + fullName;
				
			swagger.getInfo().title(fullName);
			// Type, name and full name are HTML-escaped before being placed in the HTML
			// description, so characters such as '<' or '&' in a name appear as text.
			swagger.getInfo().description("<div>" + "REST API for invoking Service Operations.<br>" + "<table>" +
							"<tr><td>Service Type:</td><td>" + escapeHtml(ModeratorUtils.extractComponentNameType(servicesAccessList.getServicesAccessList().getSingleName())) + "</td></tr>" +
							"<tr><td>Service Name:</td><td>" + escapeHtml(ModeratorUtils.extractComponentNameName(servicesAccessList.getServicesAccessList().getSingleName())) + "</td></tr>" + 
							"<tr><td>Full Name:</td><td>" + escapeHtml(fullName) + "</td></tr>" +
							"</table>" + "</div>");
			}
		else
			{			
			swagger.getInfo().title("AlviTra Service REST API.");
			swagger.getInfo().description("REST API for invoking Service Operations.");
			}
		
		return build(swagger);
		}
	
	/**
	 * Splits the name on dots; with three tokens the first one becomes the node and overrides the
	 * nodeName argument, so "N1.Type.Name" gives node N1, type Type and name Name. With two tokens
	 * the argument is kept, and a null node selects the node-less overload. A name with fewer than
	 * two tokens makes nextToken throw NoSuchElementException.
	 */
	public static ServiceAccessor createServiceAccessor(String serviceFullName, String nodeName, FabricConnection connection) throws FabricConnectionException, FabricComponentAccessorException
		{
		StringTokenizer tokenizer = new StringTokenizer(serviceFullName, ".");
		if (tokenizer.countTokens() == 3)
			nodeName = tokenizer.nextToken();
		
		String serviceType = tokenizer.nextToken();
		String serviceName = tokenizer.nextToken();
		
		return nodeName != null ? 
				connection.createServiceAccessor(nodeName, serviceType, serviceName) 
				: 
				connection.createServiceAccessor(serviceType, serviceName)
		;
		}
	
	@Override
	public Swagger build(Swagger swagger) throws SwaggerBuilderException 
		{
		// Sets the base path only when it is missing, so a Swagger object passed in with its own
		// base path keeps it.
		if (swagger.getBasePath() == null)
			swagger.setBasePath(getBasePath());
		
		// The resolver is created for each build and must exist before the loop, because
		// addEventHandlerOperation and addDataBodyParameter read it.
		swaggerTypeResolver = new SwaggerTypeResolver(swagger, new SemanticTypeResolver());

		List<String> services = listServices(servicesAccessList, connection);
		for (String service : services)
			{
			ServiceAccessor accessor = null;
			
			try
				{
				accessor = createServiceAccessor(service, servicesAccessList.getNodeName(), connection);

				String urlprefix = getPrefix(service);
				// Uses just the component type as the tag prefix when a single service is selected
				// and the base path already contains its name; for example, "Type.Name" with the
				// default base path "/service/invoke/Type.Name" does so. Otherwise tags read
				// "Service <name> : ".
				String tagprefix = servicesAccessList.getServicesAccessList().isSingleName() && getBasePath().contains(service) ? accessor.getComponentType() + " : " : "Service " + service + " : ";

				ServicesAccessList.ServiceObjectsAccessList serviceObjectsAccessList = getServiceObjectsAccessList(service);
				
				addEventHandlersCalls(swagger, urlprefix, tagprefix, accessor, service, serviceObjectsAccessList);
				
				// The generic GET endpoint is added only when the service's access list carries an
				// invoke method mask.
				if (serviceObjectsAccessList.getGenericInvokeMethodMask() != null)
					addGenericInvokeCall(swagger, urlprefix, tagprefix, accessor, service, serviceObjectsAccessList.getGenericInvokeMethodMask());
				}
			catch (SwaggerBuilderException exception)
				{
				// Rethrown unchanged so the catch below does not wrap it a second time.
				throw exception;
				}
			catch (Exception exception)
				{
				// Any other failure is logged and wrapped with the service name; the first failing
				// service stops the whole build.
				Trace.logError(this, exception.getMessage());
				
				throw new SwaggerBuilderException("Failed to create service accessor to '" + service + "'.", exception);
				}
			finally
				{
				// Closes the accessor on every path, and ignores errors from close so they cannot
				// replace the original exception or the returned result.
				try { if (accessor!=null) accessor.close(); } catch (Exception e) {  }
				}
			}
		
		return swagger;
		}
	
	private void addGenericInvokeCall(Swagger swagger, String urlprefix, String tagprefix, ServiceAccessor accessor, String serviceFullName, String genericInvokeMethodMask) throws SwaggerBuilderException
		{
		Path path = new Path();
		// Registered at the service prefix itself with no handler suffix; with one service and no
		// explicit base path, this is "/".
		swagger.path(urlprefix, path);

		String tag = tagprefix + "General Service Invoke";
		swagger.tag(new Tag().name(tag));
		
		// The mask is checked by substring: "*" or any text containing "GET" enables the
		// operation, so "GET,POST" enables it, while "POST" leaves only the tag and an empty path.
		if (genericInvokeMethodMask.contains("*") || genericInvokeMethodMask.contains("GET"))
			{
			Operation operation = new Operation();
			operation.tag(tag);
			
			operation.summary("Generic REST call to invoke service '" + serviceFullName + "'.");
			operation.description("Generic REST call to invoke service '" + serviceFullName + "'." + "<br>" + "Service can be invoked by handler name or by event ID depending on specified parameters.");
			
			setSecurityDefinitionsForOperation(swagger, operation);
			
			addDefaultProduces(operation);
			addDefaultResponses(operation);
			
			QueryParameter parameter = new QueryParameter()
									.name("eventHandler")
									.description("Service handler name. One of handlerName or eventId should be specified.")
									.required(false)
									.type("string")
			;
			
			List<String> handlers = null;
			try
				{
				// A failure to list handlers is logged and not thrown; the parameter is then added
				// without an enum of allowed values.
				handlers = accessor.listEventHandlers();
				}
			catch (Exception exception)
				{
				Trace.logError(this, "Failed to list event handlers for service " + serviceFullName);
				Trace.logException(this, exception, false);
				}
						
			if (handlers != null)
				{
				// Sorted case-insensitively so the Swagger UI shows handler names in a stable
				// alphabetical order.
				handlers.sort( (o1, o2) -> { return o1.compareToIgnoreCase(o2); } );
				
				parameter._enum(handlers);
				}
			
			operation.parameter(parameter);
			
			List<String> eventIds = null;
			try
				{
				// Collects each handler's request event ID and drops null or blank IDs; a failure
				// here is logged like the listing above.
				eventIds = accessor.getEventHandlers().stream().map(h -> h.getRequestEventId()).filter(e -> e != null && e.trim().length() > 0).collect(Collectors.toList());
				}
			catch (Exception exception)
				{
				Trace.logError(this, "Failed to get event handlers for service " + serviceFullName);
				Trace.logException(this, exception, false);
				}
			
			parameter =	new QueryParameter()
					    .name("eventId")
					    .description("Event ID. One of 'handlerName' or 'eventId' should be specified.")
					    .required(false)
					    .type("string");
			
			if (eventIds != null)
				{
				eventIds.sort( (o1, o2) -> { return o1.compareToIgnoreCase(o2); } );
				
				parameter._enum(eventIds);
				}
			
			operation.parameter(parameter);
			
			operation.parameter(new 
					            QueryParameter()
					            .name("data")
					            .description("Data object serialized in corresponding format. One of 'data' or 'event' should be specified.")
					            .required(false)
					            .type("string")
					           );
			
			operation.parameter(new 
		            			QueryParameter()
		            			.name("event")
		            			.description("Event serialized in corresponding format. One of 'eventId', 'event' or 'dataHandler' should be specified.")
		            			.required(false)
		            			.type("string")
		            		   );

			addTimeoutParameter(operation);

			addLoadBalanceParameter(operation);
			
			operation.parameter(new 
		            			QueryParameter()
		            			.name("correlationId")
		            			.description("Event correlation ID.")
		            			.required(false)
		            			.type("string")
		            		   );
			
			operation.parameter(new 
		            			QueryParameter()
		            			.name("eventGroupId")
		            			.description("Event group ID.")
		            			.required(false)
		            			.type("string")
		            		   );


			operation.parameter(new 
		            			QueryParameter()
		            			.name("eventKey")
		            			.description("Event key.")
		            			.required(false)
		            			.type("string")
		            		   );

			operation.parameter(new 
		            			QueryParameter()
		            			.name("durable")
		            			.description("Event durable or not.")
		            			.required(false)
		            			.type("boolean")
		            		   );

			operation.parameter(new 
		            			QueryParameter()
		            			.name("eventProperties")
		            			.description("Event properties in format propertyName1=value1;....")
		            			.required(false)
		            			.type("string")
		            		   );

			// Replaces the plain 200 entry set by addDefaultResponses with one whose schema is a
			// string.
			operation.response(200, new Response().description("Response").schema(new StringProperty()));		
			
			addRequestFormatParameter(operation);
			addResponseFormatParameter(operation);

			path.get(operation);
			}
		}

	private void addEventHandlersCalls(Swagger swagger, String urlprefix, String tagprefix, ServiceAccessor accessor, String serviceFullName, ServicesAccessList.ServiceObjectsAccessList serviceObjectsAccessList) throws SwaggerBuilderException
		{
		// Only handlers that this service's handler access list allows for "POST" get an endpoint.
		ServicesAccessList.ServiceObjectsAccessList serviceAccessList = servicesAccessList.getServiceObjectsAccessList(serviceFullName);
		
		try
			{
			List<EventHandler> handlers = new ArrayList<EventHandler>(accessor.getEventHandlers());
			// Copied into a new list and sorted by handler name, so paths and tags are added in
			// case-insensitive alphabetical order.
			handlers.sort( (o1, o2) -> { return o1.getHandlerName().compareToIgnoreCase(o2.getHandlerName()); } );
			for (EventHandler eventHandler : handlers)
				if (serviceAccessList.getHandlers().isAllowed(eventHandler.getHandlerName(), "POST"))
					addEventHandlerCallByName(swagger, urlprefix, tagprefix, serviceFullName, eventHandler);
			}
		catch (FabricComponentAccessorException exception)
			{
			// A handler listing failure is wrapped with the service name and ends the build.
			throw new SwaggerBuilderException("Failed to get event handlers list for service '" + serviceFullName + "'.", exception);
			}
		}
	
	private void addEventHandlerCallByName(Swagger swagger, String urlprefix, String tagprefix, String serviceFullName, EventHandler eventHandler) throws SwaggerBuilderException
		{
		// Makes sure exactly one slash joins the prefix and the handler name: "/" becomes "/h" and
		// "/Type.Name" becomes "/Type.Name/h".
		urlprefix = urlprefix + (urlprefix.endsWith("/") ? "" : "/");
		urlprefix = urlprefix + eventHandler.getHandlerName();
		
		Path path = new Path();
		swagger.path(urlprefix, path);

		// Each handler gets its own tag, so the UI groups every handler separately.
		String tag = tagprefix + eventHandler.getHandlerName();
		swagger.tag(new Tag().name(tag));
		
		addEventHandlerOperation(swagger, path, tag, serviceFullName, eventHandler);
		}

	private void addEventHandlerOperation(Swagger swagger, Path path, String tag, String serviceFullName, EventHandler eventHandler) throws SwaggerBuilderException
		{
		Operation operation = new Operation();
		operation.tag(tag);
		
		operation.summary("REST call to invoke service event handler.");
		
		setSecurityDefinitionsForOperation(swagger, operation);
		
		operation.description("REST call to invoke service event handler.");		
		
		addDefaultResponses(operation);
	
		addDefaultProducesXmlJson(operation);
		
		// getSemanticTypeOrEventId returns the very eventId object when it picks the event ID, so
		// the reference comparison below tells the two cases apart. An event ID gets an event
		// schema; a semantic type gets a type schema.
		String result = getSemanticTypeOrEventId(eventHandler.getResponseSemanticType(), eventHandler.getResponseEventId(), swaggerTypeResolver);
		// When neither a type nor an event ID is known, no typed 200 response is added, and the
		// client chooses the response format through a parameter instead.
		if (result != null)
			{
			if (result == eventHandler.getResponseEventId())
				{
				Response response = new Response().description("Event handler response");
				schemaEvent(response, result);
				operation.response(200, response);
				}
			else
				{
				Response response = new Response().description("Event handler response");
				schema(response, result);
				operation.response(200, response);
				}
			}
		else
			addResponseFormatParameter(operation);
		
		addDefaultConsumesXmlJson(operation);
		
		addDataBodyParameter(eventHandler, operation, swaggerTypeResolver, this);

		addTimeoutParameter(operation);
		
		path.post(operation);
		}
	
	/**
	 * Adds the required "data" body parameter, described as a serialized event when the request is
	 * an event ID and as a data object otherwise. An event ID gets an event wrapper schema named
	 * after the handler, a semantic type gets its own schema, and an unknown type falls back to a
	 * "string" reference model.
	 */
	public static void addDataBodyParameter(EventHandler eventHandler, Operation operation, SwaggerTypeResolver swaggerTypeResolver, AbstractSwaggerBuilder builder) throws SwaggerBuilderException
		{
		String result = getSemanticTypeOrEventId(eventHandler.getRequestSemanticType(), eventHandler.getRequestEventId(), swaggerTypeResolver);
		
		String dataParameterDescription = "Data object of type '" + eventHandler.getRequestSemanticType() + "' serialized in corresponding format.";
		if (result == eventHandler.getRequestEventId())
			dataParameterDescription = "Event [" + eventHandler.getRequestEventId() + "] serialized in corresponding format.";
		
		BodyParameter bodyParameter = new BodyParameter();
		
		// For a "void" request type, in any letter case, no body parameter is added, so the
		// operation takes no input.
		if (result == null || !result.equalsIgnoreCase("void")) // Handle special case of void type.
			{
			if (result != null)
				if (result == eventHandler.getRequestEventId())
					builder.schemaEventWrapper(bodyParameter, eventHandler.getHandlerName(), result);
				else
					builder.schema(bodyParameter, result);
			else
				bodyParameter.schema(new RefModel("string"));
			
			bodyParameter
				.name("data")
				.description(dataParameterDescription);
			
			bodyParameter.setRequired(true);
			operation.parameter(bodyParameter);			
			}
		}
	
	/**
	 * Returns the event ID when the semantic type is null or blank, or when it resolves to
	 * ImmutableEventDatagram or a subclass; otherwise returns the semantic type. If resolution
	 * throws, it falls back to matching the names "event" or "ImmutableEventDatagram". The result
	 * is the same String object as one of the arguments, which callers compare by reference.
	 */
	public static String getSemanticTypeOrEventId(String semanticType, String eventId, SwaggerTypeResolver swaggerTypeResolver)
		{
		if (semanticType == null || semanticType.trim().length() == 0)
			return eventId;
		
		try 
			{
			Class<?> semanticTypeClass = swaggerTypeResolver.getSemanticTypeResolver().resolveSemanticType(semanticType);
			if (ImmutableEventDatagram.class.isAssignableFrom(semanticTypeClass))
				return eventId;
			else
				return semanticType;
			} 
		catch (Exception exception)
			{
			if (semanticType.equals("event") || semanticType.equals(ImmutableEventDatagram.class.getSimpleName()))
				return eventId;
			else
				return semanticType;
			}
		}
	
	private void addTimeoutParameter(Operation operation)
		{
		addTimeoutParameter(operation, new QueryParameter().name("timeout"));
		}
	
	/**
	 * Takes any serializable parameter so callers choose its kind and name; here it is the
	 * "timeout" query parameter, typed integer and optional.
	 */
	public static void addTimeoutParameter(Operation operation, AbstractSerializableParameter parameter)
		{
		operation.parameter(	
							parameter
		            					.description("Invoke timeout in milliseconds. Default value is 30000ms.")
		            					.required(false)
		            					.type("integer")
		            			   );
		}
	
	/**
	 * Offers four distribution strategies as an enum of their toString values.
	 */
	private void addLoadBalanceParameter(Operation operation)
		{
		operation.parameter(
                			new QueryParameter()
                				.name("loadBalance")
                				.description("Load balance.")
                				.required(false)
                				.type("string")
                				._enum(Arrays.asList(RequestDistributionStrategy.AUCTION.toString(), RequestDistributionStrategy.CYCLIC.toString(), RequestDistributionStrategy.FAIR.toString(), RequestDistributionStrategy.WEIGHTED.toString()))
                		   ); 
		}
	
	/**
	 * A 500 response uses the base class's exception response model; callers may later replace the
	 * 200 entry.
	 */
	private void addDefaultResponses(Operation operation) throws SwaggerBuilderException 
		{
		operation.response(200, new Response().description("OK"));
		operation.response(400, new Response().description("Invalid Request"));
		operation.response(404, new Response().description("Not Found"));
		operation.response(500, httpExceptionResponse().description("Service error"));
		}
	
	/**
	 * Returns the explicitly named services when there are any. Otherwise it discovers the
	 * services on the named node, or on the connection's own node when no node is set, and keeps
	 * only non-system service components that pass the exclusion and allow checks.
	 */
	public static List<String> listServices(ServicesAccessList accessList, FabricConnection connection) throws SwaggerBuilderException
		{
		String nodeName = accessList.getNodeName();
		
		List<String> services = accessList.getServicesAccessList().getExactNames();
		if (services.size() == 0) // Generate swagger for all available services within fabric.
			{
			FabricNodeReference node;
			
			try
				{
				if (nodeName != null)
					{
					node = connection.getModerator().lookupFabricNode(nodeName);
					// A node name that cannot be found is an error and is not replaced by the
					// local node.
					if (node == null)
						throw new SwaggerBuilderException("Node '" + nodeName + "' not found.");
					}
				else
					{
					node = connection.getModerator().getFabricNode();
					}
				}
			catch (SwaggerBuilderException exception)
				{
				// Rethrown as is so the "not found" message is not hidden behind the generic
				// wrapper.
				throw exception;
				}
			catch(Exception exception)
				{
				throw new SwaggerBuilderException("Failed to get fabric node.", exception);
				}

			List<String> componentNames = node.listComponents();
			for (String componentName : componentNames)
				{
				ComponentReference component = node.lookupComponent(componentName);
				// Components of any other model, such as non-service components, are skipped.
				if (component.getModel() != ComponentModel.SERVICE)
					continue;
				
				componentName = ModeratorUtils.extractComponentName(componentName);
				
				String componentFullName = componentName;
				if (nodeName != null)
					componentFullName = nodeName + "." + componentName;
				
				if (ListServicesOperation.isSystemService(ModeratorUtils.extractComponentNameType(componentName), ModeratorUtils.extractComponentNameName(componentName)))
					continue;

			// Exclusion is tested for both the short and the node-qualified name; either match
			// drops the service. For node N1 and component "Type.Name", excluding "Type.Name" or
			// "N1.Type.Name" has the same effect.
			if (accessList.getServicesAccessList().isExcluded(componentName))
				continue;
			
			if (accessList.getServicesAccessList().isExcluded(componentFullName))
				continue;

			// The service is kept if either name form is allowed.
			if (!accessList.getServicesAccessList().isAllowed(componentName) && !accessList.getServicesAccessList().isAllowed(componentFullName))
				continue;
				
				// The node-qualified form is stored so that createServiceAccessor later reads the
				// first of its three tokens as the node.
				services.add(componentFullName);
				}
			}
		
		return services;
		}
	
	/**
	 * An explicit base path wins; otherwise one service gives "/service/invoke/<name>" and several
	 * services give "/service/invoke".
	 */
	private String getBasePath()
		{
		if (basePath != null)
			return basePath;
		else		
			return servicesAccessList.getServicesAccessList().isSingleName() ? "/service/invoke/" + servicesAccessList.getServicesAccessList().getSingleName() : "/service/invoke";
		}

	/**
	 * Returns the path prefix for a service relative to the base path. For basePath "/" it is
	 * "/service/invoke/<name>", for "/service" it is "/invoke/<name>", and for any other explicit
	 * base it is "", so paths sit directly under it. With no base path, one service gives "/"
	 * because the name is already in the base path, and several give "/<name>".
	 */
	private String getPrefix(String service)
		{
		if (basePath != null)
			{
			if (basePath.equals("/"))
				return "/service/invoke/" + service; // Generate full urls
			else if (basePath.equalsIgnoreCase("/service"))
				return "/invoke/" + service; // Should generate /service/invoke/service-name
			else
				return "";
			}
		else
			return servicesAccessList.getServicesAccessList().isSingleName() ? "/" : "/" + service;
		}

	private ServicesAccessList.ServiceObjectsAccessList getServiceObjectsAccessList(String service)
		{
		return servicesAccessList.getServiceObjectsAccessList(service);
		}

	/**
	 * Replaces the five characters &, <, >, " and ' with entities, so "a<b" becomes "a&lt;b"; a
	 * null input is returned as null.
	 */
	private static String escapeHtml(String text)
		{
		if (text == null)
			return null;
		
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
			{
			char c = text.charAt(i);
			switch (c)
				{
				case '&': builder.append("&amp;"); break;
				case '<': builder.append("&lt;"); break;
				case '>': builder.append("&gt;"); break;
				case '"': builder.append("&quot;"); break;
				case '\'': builder.append("&#39;"); break;
				default: builder.append(c);
				}
			}
		return builder.toString();
		}
	}
