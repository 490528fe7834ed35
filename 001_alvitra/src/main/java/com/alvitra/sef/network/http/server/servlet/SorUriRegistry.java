/*
 * Maps SOR page URI templates to the AbstractPage subclasses that render them, held in a lazily
 * built singleton. instance() creates the object, runs init() to register every template, and only
 * then stores it. registry() is the usual entry point and returns the underlying UriRegistry
 * filled with the template-to-class pairs. Two prefixes, /sor and /sorquilt, are set before any
 * template is added, and many templates contain braced segments such as {serviceName}.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.html.AbstractPage;
import com.alvitra.sef.network.http.server.html.ApiKeyWebApplicationsHtmlTable;
import com.alvitra.sef.network.http.server.html.ConnectionFactoriesHtmlTable;
import com.alvitra.sef.network.http.server.html.ConvertersHtmlTable;
import com.alvitra.sef.network.http.server.html.DataspacesHtmlTable;
import com.alvitra.sef.network.http.server.html.EventPreviewPage;
import com.alvitra.sef.network.http.server.html.EventPrototypeHtml;
import com.alvitra.sef.network.http.server.html.EventPrototypesHtmlTable;
import com.alvitra.sef.network.http.server.html.MappersHtmlTable;
import com.alvitra.sef.network.http.server.html.RemoteServicesHtmlTable;
import com.alvitra.sef.network.http.server.html.SQLQueriesHtmlTable;
import com.alvitra.sef.network.http.server.html.SemanticTypeHtml;
import com.alvitra.sef.network.http.server.html.SemanticTypePreviewPage;
import com.alvitra.sef.network.http.server.html.SemanticTypesHtmlTable;
import com.alvitra.sef.network.http.server.html.ServiceActionableEventsHtmlTable;
import com.alvitra.sef.network.http.server.html.ServiceAdvisoriesHtmlTable;
import com.alvitra.sef.network.http.server.html.ServiceConfigurationPreviewPage;
import com.alvitra.sef.network.http.server.html.ServiceEventHandlersHtmlTable;
import com.alvitra.sef.network.http.server.html.ServiceEventTriggersHtmlTable;
import com.alvitra.sef.network.http.server.html.ServiceHtml;
import com.alvitra.sef.network.http.server.html.ServiceMetricsHtmlTable;
import com.alvitra.sef.network.http.server.html.ServicesHtmlTable;
import com.alvitra.sef.network.http.server.html.SorHtml;
import com.alvitra.sef.network.http.server.html.SorLoginHtml;
import com.alvitra.sef.network.http.server.html.SwaggerStaticApisHtmlTable;
import com.alvitra.sef.network.http.server.html.WebAppsHtmlTable;
import com.alvitra.sef.network.http.server.uri.UriRegistry;

public class SorUriRegistry
{
    /**
     * Null until the first instance() call; the fast path reads it without taking the lock.
     */
    private static SorUriRegistry instance = null;
    /**
     * The value type is a page class, not a page object: the table records which AbstractPage
     * subclass belongs to a template, and nothing here creates pages.
     */
    private UriRegistry<Class<? extends AbstractPage>> registry = new UriRegistry<>();

    /**
     * Builds into a local and assigns the static field only after init() has returned; the second
     * check under the class lock means concurrent first callers create at most one registry.
     */
    public static SorUriRegistry instance()
    {
        if (instance == null) {
            synchronized (SorUriRegistry.class) {
                if (instance == null) {
                    SorUriRegistry tmp = new SorUriRegistry();
                    tmp.init();
                    instance = tmp;
                }
            }
        }
        return instance;
    }

    /**
     * Goes through instance(), so the first call anywhere, including
     * SorServletCss.getNavigateButtons, triggers the full registration.
     */
    public static UriRegistry<Class<? extends AbstractPage>> registry()
    {
        SorUriRegistry instance = instance();
        return instance.registry;
    }

    /**
     * Replaces the field's initial registry with a new one before registering. If a register call
     * throws, the exception is printed and logged, templates added before it stay, later ones are
     * skipped, and instance() still publishes the partly filled registry because nothing escapes.
     */
    private void init()
    {
    	registry = new UriRegistry<>();
    	try
    	{
	        registry.setPrefixes("/sor", "/sorquilt");
	        // The root template maps to SorHtml, followed by top-level templates for login,
	        // swaggerapis, apikeyapps and webapps.
	        registry.register("/", SorHtml.class);
	        registry.register("/login", SorLoginHtml.class);
	        registry.register("/swaggerapis", SwaggerStaticApisHtmlTable.class);
	        registry.register("/apikeyapps", ApiKeyWebApplicationsHtmlTable.class);
	        // Detail templates extend a list path with a braced segment and map to a class nested
	        // in that list's table class.
	        registry.register("/apikeyapps/{applicationId}", ApiKeyWebApplicationsHtmlTable.ApiKeyWebApplicationHtml.class);
	        registry.register("/webapps", WebAppsHtmlTable.class);
	        registry.register("/webapps/upload", WebAppsHtmlTable.WebAppsUploadHtml.class);
	        // Deploy, undeploy and remove each get their own template and page class under the
	        // same {webAppName} segment.
	        registry.register("/webapps/{webAppName}/deploy", WebAppsHtmlTable.WebAppsDeployHtml.class);
	        registry.register("/webapps/{webAppName}/undeploy", WebAppsHtmlTable.WebAppsUndeployHtml.class);
	        registry.register("/webapps/{webAppName}/remove", WebAppsHtmlTable.WebAppsRemoveHtml.class);
	        // SQL queries, mappers, converters and connection factories share one pattern:
	        // /<kind>/list maps to the table class and /<kind>/{name}/describe to its nested
	        // detail class.
	        registry.register("/sqlquery/list", SQLQueriesHtmlTable.class);
	        registry.register("/sqlquery/{queryName}/describe", SQLQueriesHtmlTable.SQLQueryHtml.class);
	        registry.register("/mapper/list", MappersHtmlTable.class);
	        registry.register("/mapper/{mapperName}/describe", MappersHtmlTable.MapperHtml.class);
	        registry.register("/converter/list", ConvertersHtmlTable.class);
	        registry.register("/converter/{converterName}/describe", ConvertersHtmlTable.ConverterHtml.class);
	        registry.register("/factory/list", ConnectionFactoriesHtmlTable.class);
	        registry.register("/factory/{factoryName}/describe", ConnectionFactoriesHtmlTable.ConnectionFactoryHtml.class);
	        // Events break that pattern: describe and preview map to top-level classes rather than
	        // nested ones.
	        registry.register("/event/list", EventPrototypesHtmlTable.class);
	        registry.register("/event/{eventId}/describe", EventPrototypeHtml.class);
	        registry.register("/event/{eventId}/preview", EventPreviewPage.class);	    
	        // Dataspace templates nest two levels, /dataspace/{dataspaceName}/<area>/list and
	        // /<area>/{name}/describe, for functions, collections, timers, event triggers and
	        // actors; for example /dataspace/{dataspaceName}/timer/{timerName}/describe maps to
	        // DataspaceTimerHtml.
	        registry.register("/dataspace/list", DataspacesHtmlTable.class);
	        registry.register("/dataspace/{dataspaceName}/list", DataspacesHtmlTable.DataspaceHtml.class);
	        registry.register("/dataspace/{dataspaceName}/function/list", DataspacesHtmlTable.DataspaceFunctionsHtmlTable.class);
	        registry.register("/dataspace/{dataspaceName}/function/{functionName}/describe", DataspacesHtmlTable.DataspaceFunctionHtml.class);
	        registry.register("/dataspace/{dataspaceName}/collection/list", DataspacesHtmlTable.DataspaceCollectionsHtmlTable.class);
	        registry.register("/dataspace/{dataspaceName}/collection/{collectionName}/describe", DataspacesHtmlTable.DataspaceCollectionHtml.class);
	        registry.register("/dataspace/{dataspaceName}/timer/list", DataspacesHtmlTable.DataspaceTimersHtmlTable.class);
	        registry.register("/dataspace/{dataspaceName}/timer/{timerName}/describe", DataspacesHtmlTable.DataspaceTimerHtml.class);
	        registry.register("/dataspace/{dataspaceName}/EventTriggers/list", DataspacesHtmlTable.DataspaceEventTriggersHtmlTable.class);
	        registry.register("/dataspace/{dataspaceName}/EventTriggers/{triggerName}/describe", DataspacesHtmlTable.DataspaceEventTriggerHtml.class);
	        registry.register("/dataspace/{dataspaceName}/actors/list", DataspacesHtmlTable.DataspaceActorsHtmlTable.class);
	        registry.register("/dataspace/{dataspaceName}/actors/{actorName}/describe", DataspacesHtmlTable.DataspaceActorHtml.class);	        
	        // Remote dataspaces have only a list page, served by a class nested in
	        // DataspacesHtmlTable.
	        registry.register("/remotedataspace/list", DataspacesHtmlTable.RemoteDataspacesHtmlTable.class);
	        // Service pages mix standalone and nested classes: describe, configuration preview and
	        // the lists for actionable events, triggers, advisories, metrics and handlers are
	        // standalone.
	        registry.register("/service/list", ServicesHtmlTable.class);
	        registry.register("/service/{serviceName}/configuration/preview", ServiceConfigurationPreviewPage.class);
	        registry.register("/service/{serviceName}/describe", ServiceHtml.class);
	        registry.register("/service/{serviceName}/ActionableEvents/list", ServiceActionableEventsHtmlTable.class);
	        registry.register("/service/{serviceName}/EventTriggers/list", ServiceEventTriggersHtmlTable.class);
	        registry.register("/service/{serviceName}/EventTriggers/{triggerName}/describe", ServiceEventTriggersHtmlTable.ServiceEventTriggerHtml.class);
	        registry.register("/service/{serviceName}/advisories/list", ServiceAdvisoriesHtmlTable.class);
	        registry.register("/service/{serviceName}/metrics/list", ServiceMetricsHtmlTable.class);
	        registry.register("/service/{serviceName}/EventHandlers/list", ServiceEventHandlersHtmlTable.class);
	        registry.register("/service/{serviceName}/EventHandlers/{handlerName}/describe", ServiceEventHandlersHtmlTable.ServiceEventHandlerHtml.class);
	        // A handler can be addressed three ways: by handler name, by the literal segment
	        // eventId plus an id, or by the literal segment methodName plus a name; each form has
	        // its own describe class.
	        registry.register("/service/{serviceName}/EventHandlers/eventId/{eventId}/describe", ServiceEventHandlersHtmlTable.ServiceEventHandlerByEventIdHtml.class);	        
	        registry.register("/service/{serviceName}/EventHandlers/methodName/{methodName}/describe", ServiceEventHandlersHtmlTable.ServiceEventHandlerByMethodNameHtml.class);	        
	        // Each of the four preview page classes, request object, response object, request
	        // event and response event, is registered under all three addressing forms, so twelve
	        // templates share those four classes.
	        registry.register("/service/{serviceName}/EventHandlers/{handlerName}/requestObject/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerRequestObjectPage.class);
	        registry.register("/service/{serviceName}/EventHandlers/eventId/{eventId}/requestObject/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerRequestObjectPage.class);	        	        
	        registry.register("/service/{serviceName}/EventHandlers/methodName/{methodName}/requestObject/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerRequestObjectPage.class);	        	        
	        registry.register("/service/{serviceName}/EventHandlers/{handlerName}/responseObject/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerResponseObjectPage.class);
	        registry.register("/service/{serviceName}/EventHandlers/eventId/{eventId}/responseObject/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerResponseObjectPage.class);
	        registry.register("/service/{serviceName}/EventHandlers/methodName/{methodName}/responseObject/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerResponseObjectPage.class);
	        registry.register("/service/{serviceName}/EventHandlers/{handlerName}/requestEvent/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerRequestEventPage.class);
	        registry.register("/service/{serviceName}/EventHandlers/eventId/{eventId}/requestEvent/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerRequestEventPage.class);	        	        
	        registry.register("/service/{serviceName}/EventHandlers/methodName/{methodName}/requestEvent/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerRequestEventPage.class);	        	        
	        registry.register("/service/{serviceName}/EventHandlers/{handlerName}/responseEvent/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerResponseEventPage.class);
	        registry.register("/service/{serviceName}/EventHandlers/eventId/{eventId}/responseEvent/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerResponseEventPage.class);
	        registry.register("/service/{serviceName}/EventHandlers/methodName/{methodName}/responseEvent/preview", ServiceEventHandlersHtmlTable.ServiceEventHandlerResponseEventPage.class);
	        // Remote service detail needs two braced segments, node name then service name.
	        registry.register("/remoteservice/list", RemoteServicesHtmlTable.class);
	        registry.register("/remoteservice/{nodeName}/{serviceName}/describe", RemoteServicesHtmlTable.RemoteServiceHtml.class);
	        // Semantic types close the table with list, describe and preview pages.
	        registry.register("/type/list", SemanticTypesHtmlTable.class);
	        registry.register("/type/{semanticTypeName}/describe", SemanticTypeHtml.class);
	        registry.register("/type/{semanticTypeName}/preview", SemanticTypePreviewPage.class);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
            Trace.logError(this, "Initialization of SorUriRegistery failed. Cause: " + e.getMessage());    		
    	}
    }
}
