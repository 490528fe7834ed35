/*
 * Renders an HTML admin page for one service named by a "type.name" URI parameter. init reads the
 * acceptor configuration from the servlet context and loads the service configuration from the
 * repository. getHtml then writes a properties table, a bar of link buttons to the service's
 * handler, actionable event, trigger, advisory and metric tables, and a section of example API
 * calls. The call section comes from makeServiceCallHtml, which asks makeServiceCallTable, for
 * each event handler, for a direct invoke URL with a default JSON body plus any requests the API
 * customizer's service rules produce. getTitle and getHtml depend on init having set both fields
 * first, and other pages reuse the static helpers, link classes and getServiceConfiguration.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.lib.reflection.creator.ObjectCreatorFactory;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.CustomizedRequestBuilder;
import com.alvitra.sef.network.http.server.apicustomizer.service.AbstractServiceRuleParametersResolver;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceRuleWrapper;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.service.osf.evh.EventHandler;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;

public class ServiceHtml extends AbstractHtmlPage
   {
   public static String SOR_SERVICE_URI = "/sor/service/";

   /**
    * Acceptor configuration taken from the servlet context in init. It supplies the base URL with
    * schema for every example call and the API customizer rules for the public calls.
    */
   private HTTPAcceptorConfiguration serverConfig;
   /**
    * Service configuration loaded in init. getTitle and getHtml read it without a null check, so
    * both need init to have completed first.
    */
   private ServiceConfigurationObject config;

   // Icons used by Service and other pages
   public static ImageToken SERVICE_IMAGE = new ImageToken("/public/images/small-javabean.png");
   public static ImageToken TYPE_BEAN_IMAGE = new ImageToken("/public/images/TypeBean.png");

   public static ImageToken EVENT_IMAGE = new ImageToken("/public/images/event.gif");
   public static ImageToken EVENT_HANDLER_IMAGE = new ImageToken("/public/images/event_handler.png");
   public static ImageToken EVENT_TRIGGER_IMAGE = new ImageToken("/public/images/evtrigger.gif");
   public static ImageToken ACTIONABLE_EVENT_IMAGE = new ImageToken("/public/images/actionable_event.png");
   public static ImageToken ADVISORY_IMAGE = new ImageToken("/public/images/advisory.png");
   public static ImageToken METRIC_IMAGE = new ImageToken("/public/images/metric.png");

   public static ImageToken METHOD_IMAGE = new ImageToken("/public/images/method.png");
   public static ImageToken SEMANTIC_TYPE_IMAGE = new ImageToken("/public/images/semantic_type.png");
   public static ImageToken PAGES_LIST_IMAGE = new ImageToken("/public/images/pages_list.gif");

   /**
    * Link to the event handlers table of one service. The four link classes below work the same
    * way: SorUriRegistry resolves the target from the table class plus "type.name", so type Foo
    * and name Bar give the key "Foo.Bar".
    */
   public static class ServiceEventHandlersLink extends LinkToken
      {
      public ServiceEventHandlersLink(String serviceType, String serviceName)
         {
         // The default label is the event handler icon followed by fixed text.
         this(serviceType, serviceName, new ComplexToken().append(EVENT_HANDLER_IMAGE).append("Event Handlers"));
         }

      /**
       * displayName is an Object, so a caller can pass plain text or a composed token as the
       * label.
       */
      public ServiceEventHandlersLink(String serviceType, String serviceName, Object displayName)
         {
         super(SorUriRegistry.registry().formatFullUri(ServiceEventHandlersHtmlTable.class, serviceType + "." + serviceName), displayName);
         }
      }

   /**
    * Link to the actionable events table, built the same way as ServiceEventHandlersLink.
    */
   public static class ServiceActionableEventsLink extends LinkToken
      {
      public ServiceActionableEventsLink(String serviceType, String serviceName)
         {
         this(serviceType, serviceName, new ComplexToken().append(ACTIONABLE_EVENT_IMAGE).append("Actionable Events"));
         }

      public ServiceActionableEventsLink(String serviceType, String serviceName, Object displayName)
         {
         super(SorUriRegistry.registry().formatFullUri(ServiceActionableEventsHtmlTable.class, serviceType + "." + serviceName), displayName);
         }
      }

   /**
    * Link to the event triggers table, with the trigger icon as its default label.
    */
   public static class ServiceEventTriggersLink extends LinkToken
      {
      public ServiceEventTriggersLink(String serviceType, String serviceName)
         {
         this(serviceType, serviceName, new ComplexToken().append(EVENT_TRIGGER_IMAGE).append("Event Triggers"));
         }

      public ServiceEventTriggersLink(String serviceType, String serviceName, Object displayName)
         {
         super(SorUriRegistry.registry().formatFullUri(ServiceEventTriggersHtmlTable.class, serviceType + "." + serviceName), displayName);
         }
      }

   /**
    * Link to the advisories table, with the advisory icon as its default label.
    */
   public static class ServiceAdvisoriesLink extends LinkToken
      {
      public ServiceAdvisoriesLink(String serviceType, String serviceName)
         {
         this(serviceType, serviceName, new ComplexToken().append(ADVISORY_IMAGE).append("Advisories"));
         }

      public ServiceAdvisoriesLink(String serviceType, String serviceName, Object displayName)
         {
         super(SorUriRegistry.registry().formatFullUri(ServiceAdvisoriesHtmlTable.class, serviceType + "." + serviceName), displayName);
         }
      }

   /**
    * Link to the metrics table (ServiceMetricsHtmlTable), with the metric icon as its default
    * label.
    */
   public static class ServiceMetricsLink extends LinkToken
      {
      public ServiceMetricsLink(String serviceType, String serviceName)
         {
         this(serviceType, serviceName, new ComplexToken().append(METRIC_IMAGE).append("Metrics"));
         }

      public ServiceMetricsLink(String serviceType, String serviceName, Object displayName)
         {
         super(SorUriRegistry.registry().formatFullUri(ServiceMetricsHtmlTable.class, serviceType + "." + serviceName), displayName);
         }
      }

   @Override
   public void init(RuntimeContext runtimeContext, HTTPServerFabricConnection connection, FabricHTTPRequest request) throws Exception
      {
      // The acceptor puts its configuration in the servlet context under
      // HTTPAcceptorConfiguration.ATTRIBUTE. If that attribute is absent, serverConfig stays null,
      // and the call section later fails on getResolvedUrlWithSchema.
      serverConfig = (HTTPAcceptorConfiguration) request.getRequest().getServletContext().getAttribute(HTTPAcceptorConfiguration.ATTRIBUTE);
      // Throws ServletException when the parameter has no dot or the repository load fails, which
      // aborts the page before any HTML is built.
      config = getServiceConfiguration(runtimeContext, request);
      }

   @Override
   public String getTitle()
      {
      // For type Foo and name Bar the title is "Service: Foo.Bar".
      return "Service: " + config.getServiceType() + "." + config.getServiceName();
      }

   @Override
   public String getHtml()
      {
      final StringBuilder html = new StringBuilder();
      html.append(getHeaderHtml());

      // Write Service properties
      PropertiesHtmlTable table = new PropertiesHtmlTable();
      table.addIfNotNull("Display Name", config.getServiceDisplayName());
      table.addIfNotNull("Service Description", config.getServiceDescription());
      // toString() runs before addIfNotNull sees the value, so a null event scope throws here
      // instead of being skipped like the other rows.
      table.addIfNotNull("Service Event Scope", config.getEventScope().toString());
      table.addIfNotNull("Service Class Name", config.getServiceClassName());
      table.addIfNotNull("Configuration Object", new ServicesHtmlTable.ServiceConfigurationLink(config.getServiceType() + "." + config.getServiceName()));
      table.addIfNotNull("Daemon", config.isDaemonService());
      table.addIfNotNull("Interruptable", config.isInterruptableService());
      table.addIfNotNull("Invoke Mode", config.getInvokeMode());
      // listNodesWithService always returns a token, even when no node matches, so this row is
      // always added.
      table.addIfNotNull("Accessible in nodes", listNodesWithService(config.getServiceType(), config.getServiceName()));

      html.append(table.getHtml());

      // Write links for all event handlers, triggers, advisories, metrics
      html.append("<div class=\"" + SorServletCss.DEFAULT_DIV_STYLE + "\">\n");
      // One formatter renders all five link buttons into the same div.
      HtmlTokenFormatter formatter = new HtmlTokenFormatter();

      // Each link gets the button style and goes on its own line. The order of these appends is
      // the order of the buttons on the page.
      html.append(
         new ServiceEventHandlersLink(config.getServiceType(), config.getServiceName()).addStyle(SorServletCss.LINK_BUTTON_STYLE).format(formatter)
      ).append("\n");
      html.append(
         new ServiceActionableEventsLink(config.getServiceType(), config.getServiceName()).addStyle(SorServletCss.LINK_BUTTON_STYLE).format(formatter)
      ).append("\n");
      html.append(
         new ServiceEventTriggersLink(config.getServiceType(), config.getServiceName()).addStyle(SorServletCss.LINK_BUTTON_STYLE).format(formatter)
      ).append("\n");
      html.append(
         new ServiceAdvisoriesLink(config.getServiceType(), config.getServiceName()).addStyle(SorServletCss.LINK_BUTTON_STYLE).format(formatter)
      ).append("\n");
      html.append(
         new ServiceMetricsLink(config.getServiceType(), config.getServiceName()).addStyle(SorServletCss.LINK_BUTTON_STYLE).format(formatter)
      ).append("\n");

      html.append("</div>\n");


      // Make API call URLs
      html.append(makeServiceCallHtml(serverConfig, config.getServiceType(), config.getServiceName(), config.getEventHandlers()));

      return html.toString();
      } // getHtml()

   public static ComplexToken listNodesWithService(String serviceType, String serviceName)
      {
      ComplexToken result = new ComplexToken();

      String fullServiceName = serviceType + "." + serviceName;

      final Moderator moderator = RuntimeContext.getInstance().getModerator();
      // cut is false until the first match, so a separator goes before every match except the
      // first: three matches give "a, b, c".
      boolean cut = false;
      for(ComponentReference componentReference: moderator.getComponents(EventScope.GLOBAL))
         {
         // Consider only global services whose name ends with the full service name
         if(componentReference.getModel() == ComponentModel.SERVICE && componentReference.getName().endsWith(fullServiceName))
            {
            if(!cut)
               {
               cut = true;
               }
            else
               {
               result.append(", ");
               }

            // A matching name without "://" makes indexOf return -1, and substring then throws
            // StringIndexOutOfBoundsException.
            String nodeName = componentReference.getName().substring(0, componentReference.getName().indexOf("://"));
            // The node name serves as both the link's target node and its visible label.
            result.append(
               new RemoteServicesHtmlTable.RemoteServiceLink(nodeName, fullServiceName, nodeName)
            );
            }
         }

      return result;
      }

   public static String makeServiceCallHtml(HTTPAcceptorConfiguration serverConfig, String serviceType, String serviceName, List<EventHandler> eventHandlers)
      {
      // Passing a null nodeName makes the direct call URLs leave out the nodeName parameter.
      return makeServiceCallHtml(serverConfig, serviceType, serviceName, eventHandlers, null);
      }
   /**
    * Generate HTML text for all service handlers.
    *
    * @param serverConfig  HTTP Acceptor service configuration
    * @param serviceType   Type of the service that is called.
    * @param serviceName   Name of the instated service
    * @param eventHandlers List of service's event handlers
    * @param nodeName      Name of the node where the service is located. Can be <code>null</code>.
    * @return HTML snippet.
    */
   public static String makeServiceCallHtml(HTTPAcceptorConfiguration serverConfig, String serviceType, String serviceName, List<EventHandler> eventHandlers, String nodeName)
      {
      final StringBuilder html = new StringBuilder();

      {
      html.append("<div class=\"" + SorServletCss.DEFAULT_DIV_STYLE + "\">\n");

      html.append("<br>").append(SorServletCss.bold("Service API Calls")).append("<br><br>");
      // The table has a single "Value" column. Each handler adds two rows: a header with the
      // method icon and a link to that handler, then its call table.
      ExtendedRowMetaData rowMetaData = new ExtendedRowMetaData();
      rowMetaData.addColumn("Value", ExtendedRowMetaData.Align.LEFT);
      RowSet rowSetCalls = new RowSet(rowMetaData);

      // An empty handler list leaves rowSetCalls without rows. The heading above is written in
      // every case.
      for(EventHandler eh : eventHandlers)
         {
         try
            {
            Row row = rowSetCalls.newRow();
            row.setColumn("Value",
                    new SpanToken(
                       new ComplexToken().append(METHOD_IMAGE).append(
                          new ServiceEventHandlersHtmlTable.ServiceEventHandlerLink(serviceType, serviceName, eh.getHandlerName())
                       )
                    ).addStyle(SorServletCss.SERVICE_CALL_TAB_STYLE)
            );
            rowSetCalls.addToRowSet(row);

            row = rowSetCalls.newRow();
            row.setColumn("Value", makeServiceCallTable(serverConfig, serviceType, serviceName, eh, nodeName));
            rowSetCalls.addToRowSet(row);
            }
         catch(RowException e)
            {
            Trace.logException(ServiceHtml.class, e, false);
            }
         catch(SQLException e)
            {
            Trace.logException(ServiceHtml.class, e, false);
            }
         }

      // Now let's make nice html out of it:
      html.append(
         new RowSetHtmlFormatter(
            SorServletCss.TABLE_METHODS_STYLE,
            SorServletCss.TABLE_METHODS_STYLE_ALT
         ).formatHorizontal(rowSetCalls, false)
      );

      html.append("</div>\n");
      }

      return html.toString();
      }

   public static Token makeServiceCallTable(HTTPAcceptorConfiguration serverConfig, final String serviceType, final String serviceName, final EventHandler eventHandler, String nodeName)
      {
      // data stays "" when the default object can't be built or serialized, so URLs then end with
      // "data=".
      String dataString = "";
      try
         {
         // Builds a default instance of the handler's request semantic type and serializes it with
         // the REST JSON serializer. The result is the example request body used by both the
         // direct and the public calls.
         Object requestDataObject =
            ObjectCreatorFactory.createObjectCreator().createDefaultObject(eventHandler.getRequestSemanticType());
         if(requestDataObject != null)
            {
            dataString = HTTPUtils.getJsonSerializerForRest().serialize(requestDataObject);
            }
         else
            {
            Trace.logError(ServiceHtml.class, "Failed to create object of semantic type '" + eventHandler.getRequestSemanticType() + "'.");
            }
         }
      catch(Exception e)
         {
         Trace.logException(ServiceHtml.class, e, false);
         }
      // A final copy is needed so the anonymous resolver below can capture the body.
      final String data = dataString;


      // Direct call to Service
      Token directCall = new TextToken("n/a");
      {
      StringBuilder url = new StringBuilder();
      url.append(serverConfig.getResolvedUrlWithSchema());
      // For base URL B, service Foo.Bar and handler h the URL is
      // "B/service/invoke?service=Foo.Bar&eventHandler=h&requestFormat=JSON&responseFormat=JSON&data="
      // followed by the body.
      url.append("/service/invoke?service=").append(serviceType + "." + serviceName);
      if(nodeName != null)
         {
         url.append("&nodeName=").append(nodeName);
         }
      url.append("&eventHandler=").append(eventHandler.getHandlerName());
      url.append("&requestFormat=JSON&responseFormat=JSON&data=");

      // The href carries the URL-encoded body so the JSON survives as a query value, while the
      // visible text shows the raw JSON.
      directCall = new LinkToken(
         url + HTTPUtils.encodeString(data), // URL
         url + data);
      }

      {
      // The link becomes a single GET row of a calls table. That rendered table then replaces
      // directCall, so the outer table holds HTML code rather than a bare link.
      RowSet callsRowSet = DataspacesHtmlTable.createRowSetForCalls();
      DataspacesHtmlTable.addCallToRowSet(callsRowSet, "GET", directCall);
      directCall = new HtmlCodeToken(DataspacesHtmlTable.makeCallsTable(callsRowSet));
      }


      // Calls through Public Service
      Token publicCall = new TextToken("n/a");
      {
      if(serverConfig.getAPICustomizerConfiguration() != null)
         {
         RowSet callsRowSet = DataspacesHtmlTable.createRowSetForCalls();
         for(ServiceRule rule : serverConfig.getAPICustomizerConfiguration().listServiceRules())
            {
            try
               {
               // The cast expects createWrapper to return a ServiceRuleWrapper. A
               // ClassCastException lands in the catch below and skips only this rule.
               ServiceRuleWrapper wrapper = (ServiceRuleWrapper) rule.createWrapper();

               // The resolver gives the rule the real service name, handler name and JSON body.
               // Every other input is an angle-bracket placeholder, so the example shows the
               // caller where to supply a value.
               AbstractServiceRuleParametersResolver resolver = new AbstractServiceRuleParametersResolver(wrapper)
                  {
                  @Override
                  protected String onGetServiceName()
                     {
                     return serviceType + "." + serviceName;
                     }

                  @Override
                  protected String onGetEventHandler(String inputName)
                     {
                     return eventHandler.getHandlerName();
                     }

                  @Override
                  protected String onGetCorrelationId(String inputName)
                     {
                     return "<CorrelationId>";
                     }

                  @Override
                  protected String onGetDataContent(String inputName)
                     {
                     return data;
                     }

                  @Override
                  protected String onGetDurable(String inputName)
                     {
                     return "<durable>";
                     }

                  @Override
                  protected String onGetEventGroupId(String inputName)
                     {
                     return "<EventGroupId>";
                     }

                  @Override
                  protected String onGetEventId(String inputName)
                     {
                     return "<EventId>";
                     }

                  @Override
                  protected String onGetEventKey(String inputName)
                     {
                     return "<EventKey>";
                     }

                  @Override
                  protected String onGetLoadBalance(String inputName)
                     {
                     return "<LoadBalance>";
                     }

                  @Override
                  protected String onGetTimeout(String inputName)
                     {
                     return "<Timeout>";
                     }

                  @Override
                  protected String onGetEventProperty(String propertyName)
                     {
                     // For a property "region" the placeholder reads "<Event Property region>".
                     return "<Event Property " + propertyName + ">";
                     }

                  @Override
                  protected String onGetRequestFormat()
                     {
                     return "json";
                     }
                  };

               // Only a rule whose resolver accepts builds a request. CustomizedRequestBuilder
               // forms the request from the wrapper and the resolver, and the acceptor's base URL
               // is put in front of its URI to make the example a full address.
               if(resolver.accepts())
                  {
                  CustomizedRequestBuilder builder = new CustomizedRequestBuilder(wrapper);

                  HTTPRequest customizedRequest = builder.build(resolver);
                  customizedRequest.setUri(serverConfig.getResolvedUrlWithSchema() + customizedRequest.getUri());

                  DataspacesHtmlTable.addCallToRowSet(callsRowSet, customizedRequest);
                  }
               }
            catch(Exception e)
               {
               // Only the message of the cause is logged, and the remaining rules are still tried.
               Trace.logError(ServiceHtml.class, "Failed to handle service rule: " + rule + ". Cause: " + e.getMessage());
               }
            } // for(...) rules

            // The calls table replaces "n/a" only when at least one rule added a row.
            if(callsRowSet.getRowCount() > 0)
               {
               publicCall = new HtmlCodeToken(DataspacesHtmlTable.makeCallsTable(callsRowSet));
               }
         } // if API customizer configuration != null
      }


      // Now we generate HTML Table from collected data:
      ExtendedRowMetaData rowMetaData = new ExtendedRowMetaData();
      // The outer table has two columns: a property label and its value. There is one row for the
      // direct call and one for the public calls.
      rowMetaData.addColumn("Property", ExtendedRowMetaData.Align.LEFT);
      rowMetaData.addColumn("Value", ExtendedRowMetaData.Align.LEFT);
      RowSet rowSet = new RowSet(rowMetaData);
      try
         {
         final Row directCallRow = rowSet.newRow();
         directCallRow.setColumn("Property", "API Service Call:");
         directCallRow.setColumn("Value", directCall);
         rowSet.addToRowSet(directCallRow);

         final Row publicCallRow = rowSet.newRow();
         publicCallRow.setColumn("Property", "Public Calls:");
         publicCallRow.setColumn("Value", publicCall);
         rowSet.addToRowSet(publicCallRow);
         }
      catch(Exception e)
         {
         // A row failure is logged and the table is still formatted with the rows added so far.
         Trace.logException(ServiceHtml.class, e, false);
         }

      return new HtmlCodeToken(new RowSetHtmlFormatter(SorServletCss.TABLE_SERVICE_CALL_STYLE).formatVertical(rowSet));
      }

   /**
    * Splits the required serviceName URI parameter at its first dot, so "Foo.Bar.Baz" gives type
    * "Foo" and name "Bar.Baz". loadServiceConfiguration receives the name first and the type
    * second. A missing parameter throws from getUriParameterOrThrowException.
    */
   protected static ServiceConfigurationObject getServiceConfiguration(RuntimeContext runtimeContext, FabricHTTPRequest request) throws Exception
      {
      // Get parameters
      String serviceName = request.getUriParameterOrThrowException("serviceName");

      int pos = serviceName.indexOf('.');
      if(pos == -1)
         {
         // A value without a dot can't be split into type and name, so it is rejected before the
         // repository is queried.
         throw new ServletException("Invalid service name specified.");
         }

      try
         {
         // Load the service configuration
         return runtimeContext.getRepositoryAccessor().loadServiceConfiguration(
            serviceName.substring(pos + 1),
            serviceName.substring(0, pos)
         );
         }
      catch(Exception e)
         {
         // Any repository failure is rethrown as ServletException whose message carries the
         // cause's toString().
         throw new ServletException("Failed to load service configuration. Cause: " + e.toString());
         }
      }

   } // class
