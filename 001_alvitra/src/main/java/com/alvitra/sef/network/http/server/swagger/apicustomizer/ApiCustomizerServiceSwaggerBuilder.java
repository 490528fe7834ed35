/*
 * Builds a Swagger document for customized REST endpoints that call service event handlers, as
 * defined by API customizer service rules. build() sets host, info, security and a title taken
 * from the access list, then build(Swagger) walks the filtered rules and adds one path per
 * matching service and handler. Rule filtering and path generation both go through
 * acceptsServices, which applies a rule's service-name macros to each listed service. Service
 * names, filtered rules and per-service handler lists are cached on first use, so one instance
 * keeps reflecting the services and handlers found by its first lookups.
 */
package com.alvitra.sef.network.http.server.swagger.apicustomizer;

import com.alvitra.Trace;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.lib.utils.SemanticTypeResolver;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.service.AbstractServiceRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.AbstractServiceRuleParametersResolver;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceRuleWrapper;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilderException;
import com.alvitra.sef.network.http.server.swagger.dataspace.SwaggerTypeResolver;
import com.alvitra.sef.network.http.server.swagger.service.ServiceSwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.service.ServicesAccessList;
import com.alvitra.service.osf.evh.EventHandler;

import io.swagger.models.Operation;
import io.swagger.models.Path;
import io.swagger.models.Response;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.models.parameters.AbstractSerializableParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class ApiCustomizerServiceSwaggerBuilder extends AbstractApiCustomizerSwaggerBuilder {

  private final ServicesAccessList servicesAccessList;
  /**
   * Null means not yet computed; once assigned, the list is returned as is, even when empty.
   */
  private List<AbstractServiceRule> serviceRules = null;
  private List<String> servicesList;
  /**
   * Per-service handler lists, sorted by name; services whose lookup failed are not stored and are
   * looked up again on the next call.
   */
  private Map<String, List<EventHandler>> eventHandlersMap = new HashMap<>();

  public ApiCustomizerServiceSwaggerBuilder(String client, ServicesAccessList servicesAccessList) {
    super(client);
    this.servicesAccessList = servicesAccessList;
  }

  @Override
  protected List getRules() throws SwaggerBuilderException {
    return getServiceRulesThatSatisfyToServicesAccessList();
  }

  @Override
  public Swagger build() throws SwaggerBuilderException {

    final Swagger swagger = new Swagger();

    setHost(swagger);
    setInfo(swagger);
    setSecurity(swagger);

    swagger.basePath(getBasePath());

    // With exactly one service, the title is its name, prefixed by the node name and a dot when
    // one is given, e.g. node "n1" and service "x" give "n1.x"; the type and name rows are split
    // from the bare service name, without the node prefix.
    if( servicesAccessList.getServicesAccessList().isSingleName() ) {
      String fullName = servicesAccessList.getServicesAccessList().getSingleName();
      if( servicesAccessList.getNodeName() != null ) {
        fullName = servicesAccessList.getNodeName()+"."+fullName;
      }
      swagger.getInfo().title(fullName);
      swagger.getInfo().description( "<div>REST API for invoking Service Operations.<br>"+
          "<table><tr><td>Service Type:</td><td>"+ModeratorUtils.extractComponentNameType(servicesAccessList.getServicesAccessList().getSingleName())+"</td></tr>"+
          "<tr><td>Service Name:</td><td>"+ModeratorUtils.extractComponentNameName(servicesAccessList.getServicesAccessList().getSingleName())+"</td></tr>"+
          "<tr><td>Full Name:</td><td>"+fullName+"</td></tr></table></div>");
    }
    else {
      // Without a single service, title and description both name the current runtime node.
      swagger.getInfo().title("Customized API to services in node '" + RuntimeContext.getInstance().getName() + "'.");
      swagger.getInfo().description("Customized API to services in node '" + RuntimeContext.getInstance().getName() + "'.");
    }

    return build(swagger);
  }

  @Override
  public Swagger build(Swagger swagger) throws SwaggerBuilderException {

    // Also callable directly on an existing document; a base path already present is kept.
    if (servicesAccessList == null) {
      return swagger;
    }

    if (swagger.getBasePath() == null) {
      swagger.setBasePath(getBasePath());
    }

    // Bound to this document and read by addEventHandlerCall for response and request schemas, so
    // it must be created before the rule loop.
    swaggerTypeResolver = new SwaggerTypeResolver(swagger, new SemanticTypeResolver());

    for( final AbstractServiceRule rule : getServiceRulesThatSatisfyToServicesAccessList() ) {


      try {

        // A rule whose wrapper creation throws APICustomizerException is skipped, and the next
        // rule is processed.
        final ServiceRuleWrapper wrapper = (ServiceRuleWrapper) rule.createWrapper();

        // breakIfFound is false and the callback always returns true, so every accepted service
        // gets paths; a failure for one service is logged and the rest continue.
        acceptsServices( wrapper, (service,oal) -> {
          try {
            addEventHandlerCalls(wrapper, swagger, service);
          } catch (SwaggerBuilderException exception) {
            Trace.logException(this, exception, true);
          }
          return true;
        }, false);
      }
      catch( APICustomizerException ex ) {
        continue;
      }
    }

    return swagger;
  }

  private void addEventHandlerCalls(ServiceRuleWrapper wrapper, Swagger swagger, String service) throws SwaggerBuilderException {

    // Only handlers whose name passes the rule's event handler macros get a path; an exception for
    // one handler is logged and the others are still added.
    for( EventHandler eventHandler : getEventHandlersList(service) ) {

      try {
        if( !wrapper.getEventHandlerMacros().acceptsValue(eventHandler.getHandlerName()) ) {
          continue;
        }

        addEventHandlerCall(wrapper, swagger, service, eventHandler);
      }
      catch( Exception excepton ) {
        Trace.logException(this, excepton, true);
      }
    }
  }

  private void addEventHandlerCall(ServiceRuleWrapper wrapper, Swagger swagger, String service, EventHandler eventHandler) throws SwaggerBuilderException {

    // The URI gets the concrete service and handler name, while every other parameter becomes a
    // Swagger path placeholder, e.g. a correlation id parameter named cid yields "{cid}". A null
    // URI means no path for this handler.
    String uri = buildUri(wrapper, new AbstractServiceRuleParametersResolver(wrapper) {
      @Override
      protected String onGetServiceName() { return service; }
      @Override
      protected String onGetEventHandler(String parameterName) { return eventHandler.getHandlerName(); }

      @Override protected String onGetCorrelationId(String parameterName) { return "{"+parameterName+"}"; }
      @Override protected String onGetDataContent(String parameterName) { return "{"+parameterName+"}"; }
      @Override protected String onGetDurable(String parameterName) { return "{"+parameterName+"}"; }
      @Override protected String onGetEventGroupId(String parameterName) { return "{"+parameterName+"}"; }
      @Override protected String onGetEventId(String parameterName) { return "{"+parameterName+"}"; }
      @Override protected String onGetEventKey(String parameterName) { return "{"+parameterName+"}"; }
      @Override protected String onGetLoadBalance(String parameterName) { return "{"+parameterName+"}"; }
      @Override protected String onGetTimeout(String parameterName) { return "{"+parameterName+"}"; }
      @Override protected String onGetEventProperty(String name) { return "{"+name+"}"; }
    });
    if( uri == null ) {
      return;
    }

    // The rule's HTTP method, the URI and "GET" go to acceptedByApplication; a null result skips
    // the handler.
    String method = acceptedByApplication(wrapper.getRule().getHttpMethod(), uri, "GET");
    if( method == null ) {
      return;
    }

    // The rule's external URI is used as the tag, so all operations from one rule are grouped
    // together.
    final String tag = wrapper.getRule().getExternalURI();

    swagger.tag(new Tag().name(tag));
    final Operation operation = new Operation();
    operation.tag(tag);

    operation.summary("Customization of event handler call.");
    operation.description("Customization of event handler call.");

    final Path path = new Path();
    path.set(method, operation);

    // Paths are keyed relative to the base path, and each handler gets a fresh Path holding only
    // this method.
    swagger.path(relativeUriFromBasePath(uri), path);

    setSecurityDefinitionsForOperation( swagger, operation );
    addCustomizedProduces( operation, wrapper, true);
    addCustomizedResponses(operation, wrapper);

    String result = ServiceSwaggerBuilder.getSemanticTypeOrEventId(eventHandler.getResponseSemanticType(), eventHandler.getResponseEventId(), swaggerTypeResolver);
    if( result != null ) {
      // The reference comparison tells whether the helper returned the event id string itself,
      // which selects an event schema over a semantic-type schema; a null result adds no 200
      // response.
      if(result == eventHandler.getResponseEventId()) {
        final Response response = new Response().description("Event handler response");
        schemaEvent(response, result);
        operation.response(200, response);
      }
      else {
        final Response response = new Response().description("Event handler response");
        schema(response, result);
        operation.response(200, response);
      }
    }


    // A simple data parameter is a required string described by the request type. Otherwise, when
    // data comes from the HTTP body as content or bytes, a body parameter and consumed media types
    // are added instead.
    AbstractSerializableParameter parameter = createParameterFromMacros(wrapper.getDataContentAsMacros());
    if (parameter != null) {

      String result1 = ServiceSwaggerBuilder.getSemanticTypeOrEventId(eventHandler.getRequestSemanticType(), eventHandler.getRequestEventId(), swaggerTypeResolver);
      String dataParameterDescription = "Data object of type '" + eventHandler.getRequestSemanticType() + "' serialized in corresponding format.";
      // The same reference check as for the response switches the wording to the event id when
      // that was chosen.
      if(result1 == eventHandler.getRequestEventId()) {
        dataParameterDescription = "Event [" + eventHandler.getRequestEventId() + "] serialized in corresponding format.";
      }
      operation.parameter(parameter.description(dataParameterDescription).required(true).type("string"));
    } else if ( wrapper.getDataContentAsMacros() != null && (wrapper.getDataContentAsMacros().isHttpContent() || wrapper.getDataContentAsMacros().isHttpContentBytes()) ) {
      ServiceSwaggerBuilder.addDataBodyParameter(eventHandler, operation, swaggerTypeResolver, this);
      addCustomizedConsumes(operation, wrapper, true);
    }

    addRequestFormatParameter(operation, wrapper, true);
    addResponseFormatParameter(operation, wrapper, true);

    // A timeout parameter is added only when the timeout macros yield one.
    parameter = createParameterFromMacros(wrapper.getTimeoutMacros());
    if( parameter != null ) {
      ServiceSwaggerBuilder.addTimeoutParameter( operation, parameter );
    }
  }

  /**
   * Computes the filtered rules once; a missing configuration caches an empty list. A rule is kept
   * when some service accepted by its service macros has a handler passing both the access list's
   * handler restriction and the rule's handler macros.
   */
  private List<AbstractServiceRule> getServiceRulesThatSatisfyToServicesAccessList() throws SwaggerBuilderException {

    if( serviceRules != null ) {
      return serviceRules;
    }

    serviceRules = new ArrayList<>();

    APICustomizerConfiguration apiCustomizerConfiguration = getApiCustomizerConfiguration();
    if( apiCustomizerConfiguration == null ) {
      return serviceRules;
    }

    for (final AbstractServiceRule rule : apiCustomizerConfiguration.listAllServiceRules()) {

      try {
        // Held in a one-element array because the lambda cannot assign a captured local variable.
        boolean satisfy[] = {false};

        ServiceRuleWrapper wrapper = (ServiceRuleWrapper) rule.createWrapper();

        acceptsServices( wrapper, (service,oal) -> {

          for( EventHandler eventHandler : getEventHandlersList(service) ) {

            // The access list's handler restriction applies only when an object access list with
            // handlers exists and does not allow everything.
            if( oal != null && oal.getHandlers() != null && !oal.getHandlers().isAllAllowed() && !oal.getHandlers().isAllowed(eventHandler.getHandlerName()) ) {
              continue;
            }

            if (!wrapper.getEventHandlerMacros().acceptsValue(eventHandler.getHandlerName())) {
              continue;
            }

            // The rule applies to at least one allowed event handler of this service.
            satisfy[0] = true;
            return true;
          }
          return false;
        }, true);

        if( satisfy[0] ) {
          serviceRules.add(rule);
        }
      } catch (APICustomizerException e) {
        continue;
      }
    }

    return serviceRules;
  }

  /**
   * Iterates the cached services, skipping those the service-name macros reject, and passes each
   * service with its object access list, which may be null, to the callback; with breakIfFound,
   * stops after the first true result.
   */
  private void acceptsServices(ServiceRuleWrapper wrapper,
                               BiFunction<String, ServicesAccessList.ServiceObjectsAccessList, Boolean> onService,
                               boolean breakIfFound) throws SwaggerBuilderException {

    for( String service : getServicesList() ) {

      if( !isServiceMacroAcceptsValue( wrapper.getServiceNameMacros(), service) ) {
        continue;
      }

      ServicesAccessList.ServiceObjectsAccessList oal = servicesAccessList.getServiceObjectsAccessList(service);

      if( onService.apply(service, oal) ) {
        if( breakIfFound ) {
          break;
        }
      }
    }
  }

  private boolean isServiceMacroAcceptsValue(ParameterMacros macros, String value){
    if(macros.acceptsValue(value)){
      return true;
    }
    return false;
  }

  /**
   * Listed through the connection on first call and cached; a null result would be fetched again
   * next time.
   */
  public List<String> getServicesList() throws SwaggerBuilderException {
    if( servicesList == null ) {
      servicesList = ServiceSwaggerBuilder.listServices(servicesAccessList, connection );
    }
    return servicesList;
  }

  /**
   * Handlers are sorted case-insensitively by name, so paths come out in a stable order. On
   * failure the error is logged and nothing is cached; the returned value is null if the fetch
   * itself failed.
   */
  public List<EventHandler> getEventHandlersList(String service) {
    List<EventHandler> eventHandlersList = eventHandlersMap.get(service);
    if(eventHandlersList != null )
      return eventHandlersList;

    ServiceAccessor accessor = null;

    try {
      accessor = ServiceSwaggerBuilder.createServiceAccessor(service, null, connection);
      eventHandlersList = accessor.getEventHandlers();
      eventHandlersList.sort((o1, o2) -> o1.getHandlerName().compareToIgnoreCase(o2.getHandlerName()));
      eventHandlersMap.put(service, eventHandlersList);
    } catch (Exception exception) {
      Trace.logError(this, "Failed to create accessor to service '{}'.", service);
      Trace.logException(this, exception, true);
      return eventHandlersList;
    } finally {
      // The accessor is closed whenever it was created, both on success and after an exception.
      if (accessor != null)
        accessor.close();
    }
    return eventHandlersList;
  }

}
