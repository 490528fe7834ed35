/*
 * Renders a service's event handlers as a table and provides the link tokens and per-handler pages
 * it points to. The table's init turns each handler of the selected configuration into a row of
 * links. ServiceEventHandlerHtml shows one handler's properties, finding it through
 * getEventHandler, which the preview pages also use. The abstract preview page builds an event
 * datagram for the handler's request or response id, and its four subclasses decide whether that
 * datagram or the result object derived from it is returned.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.ExchangeServletHelper;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.service.osf.evh.EventHandler;

import java.sql.SQLException;

import javax.servlet.ServletException;

public class ServiceEventHandlersHtmlTable extends AbstractHtmlTable 
{
    //
    // --> Constructor
    //

    public ServiceEventHandlersHtmlTable()
    {
        // Define columns
        //
        ExtendedRowMetaData meta = new ExtendedRowMetaData();
        // Columns are set by name in init, so the setColumn calls there do not follow this order.
        meta.addColumn(COLUMN_HANDLER_NAME, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_INVOKE_MODE, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_METHOD_NAME, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_REQUEST_EVENT_ID, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_REQUEST_SEMANTIC_TYPE, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_RESPONSE_EVENT_ID, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_RESPONSE_SEMANTIC_TYPE, ExtendedRowMetaData.Align.LEFT);
        // Create row set
        //
        table = new RowSet(meta);
    }

    //
    // --> Protected/Public methods
    //

    public String getTitle() 
    {
        return "Service Event Handlers";
    }
    
    public void init(RuntimeContext rtctx, HTTPServerFabricConnection oc, FabricHTTPRequest uau) throws Exception 
    {
        ServiceConfigurationObject sco = ServiceHtml.getServiceConfiguration(rtctx, uau);
        // The try wraps the whole loop, so a RowException or SQLException stops the listing at
        // that handler and the remaining handlers are not added.
        try {
            for (String handlerName : sco.listEventHandlers()) 
            {
                EventHandler eventHandler = sco.getEventHandler(handlerName);
                Row row = table.newRow();
                row.setColumn(COLUMN_HANDLER_NAME, new ComplexToken().append(ServiceHtml.EVENT_HANDLER_IMAGE).
                    append(new ServiceEventHandlerLink(sco.getServiceType(), sco.getServiceName(), handlerName)));
                row.setColumn(COLUMN_METHOD_NAME, eventHandler.getMethodName());
                // A handler without its own invoke mode shows the service-level invoke mode
                // instead.
                row.setColumn(COLUMN_INVOKE_MODE, 
                              eventHandler.getInvokeMode() != null ? eventHandler.getInvokeMode() : sco.getInvokeMode());
                row.setColumn(COLUMN_REQUEST_EVENT_ID, 
                             new EventPrototypesHtmlTable.EventPrototypeWithSerializationLink(eventHandler.getRequestEventId()));
                row.setColumn(COLUMN_REQUEST_SEMANTIC_TYPE, new SemanticTypeLink(eventHandler.getRequestSemanticType()));
                row.setColumn(COLUMN_RESPONSE_EVENT_ID, 
                             new EventPrototypesHtmlTable.EventPrototypeWithSerializationLink(eventHandler.getResponseEventId()));
                row.setColumn(COLUMN_RESPONSE_SEMANTIC_TYPE, new SemanticTypeLink(eventHandler.getResponseSemanticType()));
                table.addToRowSet(row);
            }
        }
        catch (RowException e) {
            Trace.logException(this, e, false);
        }
        catch (SQLException e) {
            Trace.logException(this, e, false);
        }
    }

    //
    // --> Private fields
    //

	private static String COLUMN_HANDLER_NAME    = "Handler Name";
	private static String COLUMN_METHOD_NAME    = "Method Name";
	private static String COLUMN_INVOKE_MODE    = "Invoke Mode";
	private static String COLUMN_REQUEST_EVENT_ID   = "Request Event Id";
	private static String COLUMN_REQUEST_SEMANTIC_TYPE   = "Request Semantic Type";
	private static String COLUMN_RESPONSE_EVENT_ID   = "Response Event Id ";
	private static String COLUMN_RESPONSE_SEMANTIC_TYPE   = "Response Semantic Type";
	
	/**
	 * Links to ServiceEventHandlerHtml through the URI registry, keyed by "type.name" and the
	 * handler name, with the handler name as link text. For example type "Billing", name "Main"
	 * and handler "pay" yield the key "Billing.Main" plus "pay".
	 */
	public static class ServiceEventHandlerLink extends LinkToken
	{
	    public ServiceEventHandlerLink(String serviceType, String serviceName, String handlerName)
	    {
	        super(SorUriRegistry.registry().formatFullUri(ServiceEventHandlerHtml.class, 
	                        serviceType + "." + serviceName, handlerName), handlerName);
	    }
	}
	
	/**
	 * Shows an event id followed by "xml" and "json" links to the service's RequestEvent URI for
	 * the given handler. For example "Billing", "Main", "pay" produce SOR_SERVICE_URI +
	 * "Billing.Main/RequestEvent?eventHandler=pay&responseFormat=XML".
	 */
	public static class ServiceEventIdPreviewLink extends ComplexToken
	{
	    public ServiceEventIdPreviewLink(String serviceType, String serviceName, String handlerName, String eventId)
	    {
	        // A null or empty id leaves the token with no parts at all.
	        if (eventId == null || eventId.length() == 0) {return;};
            this.append(eventId).append(" ");
            this.append(new LinkToken(ServiceHtml.SOR_SERVICE_URI + serviceType + "." +  serviceName + 
                "/RequestEvent?eventHandler=" + handlerName + "&responseFormat=XML", "xml")).append(" ");
            this.append(new LinkToken(ServiceHtml.SOR_SERVICE_URI + serviceType + "." + serviceName + 
                "/RequestEvent?eventHandler=" + handlerName + "&responseFormat=JSON", "json"));
	    }
	}

    public static class ServiceEventIdImagePreviewLink extends ServiceEventIdPreviewLink
    {
        public ServiceEventIdImagePreviewLink(String serviceType, String serviceName, String handlerName, String eventId)
        {
            super(serviceType, serviceName, handlerName, eventId);
            // The event image is prepended even when the parent constructor returned early on an
            // empty id, so the token can hold the image alone.
            this.prepend(ServiceHtml.EVENT_IMAGE);
        }
    }

    /**
     * Page for one event handler: init resolves the handler from the request and builds a
     * properties table, and getHtml renders the header followed by that table.
     */
    public static class ServiceEventHandlerHtml extends AbstractHtmlPage 
    {
        public void init(RuntimeContext rtctx, HTTPServerFabricConnection oc, FabricHTTPRequest uau) throws Exception 
        {
            ServiceConfigurationObject sco = ServiceHtml.getServiceConfiguration(rtctx, uau);
            // A name, method or event id that matches no handler raises ServletException, which
            // propagates out of init.
            EventHandler eventHandler = getEventHandler(uau, sco);
            handlerName = eventHandler.getHandlerName();
            properties = new PropertiesHtmlTable();
            properties.addIfNotNull(COLUMN_METHOD_NAME, eventHandler.getMethodName());
            properties.addIfNotNull(COLUMN_INVOKE_MODE, 
                                  eventHandler.getInvokeMode() != null ? eventHandler.getInvokeMode() : sco.getInvokeMode());
            // When the id is null or empty, an empty string is passed instead of a link.
            properties.addIfNotNull(COLUMN_REQUEST_EVENT_ID, 
                                    eventHandler.getRequestEventId() != null && eventHandler.getRequestEventId().length() > 0 ? 
                                    new ComplexToken().append(new EventPrototypesHtmlTable.EventImageLink(eventHandler.getRequestEventId())) : "");
            properties.addIfNotNull(COLUMN_REQUEST_SEMANTIC_TYPE, 
                                    new SemanticTypeHtml.SemanticTypeImageLink(eventHandler.getRequestSemanticType()));
            properties.addIfNotNull(COLUMN_RESPONSE_EVENT_ID, 
                                    eventHandler.getResponseEventId() != null && eventHandler.getResponseEventId().length() > 0 ? 
                                    new ComplexToken().append(new EventPrototypesHtmlTable.EventImageLink(eventHandler.getResponseEventId())) : "");
            properties.addIfNotNull(COLUMN_RESPONSE_SEMANTIC_TYPE, 
                                    new SemanticTypeHtml.SemanticTypeImageLink(eventHandler.getResponseSemanticType()));
        }

        public String getTitle() 
        {
            // Relies on handlerName, which init sets.
            return "Event Handler: " + handlerName;
        }

        public String getHtml() 
        {
            StringBuilder sb = new StringBuilder();
            sb.append(getHeaderHtml());
            // properties is created in init, so getHtml must come after init.
            sb.append(properties.getHtml());
            return sb.toString();
        }

        /**
         * Checks URI parameters in priority order: handlerName, then methodName, then eventId, and
         * only the first one present is used. The first match in getEventHandlers order wins, and
         * a parameter that is present but matches nothing throws ServletException. Null is
         * returned only when none of the three parameters is present. For example "methodName=pay"
         * with no handlerName scans the method names only.
         */
        static EventHandler getEventHandler(FabricHTTPRequest uau, ServiceConfigurationObject sco) throws Exception
        {
            String handlerName = uau.getUriParameter("handlerName");
            if (handlerName != null) {
                for (EventHandler eh : sco.getEventHandlers())
                {
                    if (eh.getHandlerName().equals(handlerName)) { return eh; }
                }
                throw new ServletException("Event Handler with '" + handlerName + "' name does not exist.");
            }
            else {
                String methodName = uau.getUriParameter("methodName");
                if (methodName != null) {
                    for (EventHandler eh : sco.getEventHandlers())
                    {
                        if (eh.getMethodName().equals(methodName)) { return eh; }
                    }
                    throw new ServletException("Event Handler for '" + methodName + "' method does not exist.");
                }
                else {
                    String eventId = uau.getUriParameter("eventId");
                    if (eventId != null) {
                        for (EventHandler eh : sco.getEventHandlers())
                        {
                            // Calling equals on the parameter lets handlers whose request event id
                            // is null be compared without error; they simply do not match.
                            if (eventId.equals(eh.getRequestEventId())) { return eh; }
                        }
                        throw new ServletException("Event Handler for '" + eventId + "' EventId does not exist.");
                    }
                }
            }
            return null;
        }
        
        private PropertiesHtmlTable properties;
        private String handlerName;
    }

    /**
     * Adds no behaviour; lookup still follows getEventHandler's parameter priority.
     */
    public static class ServiceEventHandlerByEventIdHtml extends ServiceEventHandlerHtml {}

    public static class ServiceEventHandlerByMethodNameHtml extends ServiceEventHandlerHtml {}

    // 
    // EventHandler Request/Response Object/Event page
    // 
    abstract static class AbstractServiceEventHandlerRequestResponseObjectEventPage extends AbstractPreviewPage
    {
        /**
         * True returns the created datagram itself; false returns the result object that
         * ExchangeServletHelper derives from it.
         */
        protected abstract boolean isEvent();
        /**
         * Selects whether the request or the response event id of the handler is used.
         */
        protected abstract String getEventId(EventHandler eventHandler);
        
        @Override
        public void init(RuntimeContext rtctx, HTTPServerFabricConnection oc, FabricHTTPRequest uau) throws Exception 
        {
            ServiceConfigurationObject sco = ServiceHtml.getServiceConfiguration(rtctx, uau);
            EventHandler eventHandler = ServiceEventHandlerHtml.getEventHandler(uau, sco);
            String eventId = getEventId(eventHandler);
            boolean isEvent = isEvent();
            // The datagram is built from the event id alone, whether or not the result object is
            // what gets returned.
            ImmutableEventDatagram eventDg = HTTPUtils.createEvent(eventId);
            if (isEvent) {
                object = eventDg;
            }
            else {
                object = ExchangeServletHelper.getResultObject(eventDg);
            }
        }

        @Override
        protected Object getResponseObject() 
        {
            return object;
        }
        
        private Object object;
    }

    /**
     * Returns the result object built from the handler's request event.
     */
    public static class ServiceEventHandlerRequestObjectPage extends AbstractServiceEventHandlerRequestResponseObjectEventPage
    {
        @Override
        protected boolean isEvent()
        {
            return false;
        }

        @Override
        protected String getEventId(EventHandler eventHandler)
        {
            return eventHandler.getRequestEventId();
        }
    }

    /**
     * Returns the result object built from the handler's response event.
     */
    public static class ServiceEventHandlerResponseObjectPage extends AbstractServiceEventHandlerRequestResponseObjectEventPage
    {
        @Override
        protected boolean isEvent()
        {
            return false;
        }

        @Override
        protected String getEventId(EventHandler eventHandler)
        {
            return eventHandler.getResponseEventId();
        }
    }

    /**
     * Returns the request event datagram itself.
     */
    public static class ServiceEventHandlerRequestEventPage extends AbstractServiceEventHandlerRequestResponseObjectEventPage
    {
        @Override
        protected boolean isEvent()
        {
            return true;
        }

        @Override
        protected String getEventId(EventHandler eventHandler)
        {
            return eventHandler.getRequestEventId();
        }
    }

    /**
     * Returns the response event datagram itself.
     */
    public static class ServiceEventHandlerResponseEventPage extends AbstractServiceEventHandlerRequestResponseObjectEventPage
    {
        @Override
        protected boolean isEvent()
        {
            return true;
        }

        @Override
        protected String getEventId(EventHandler eventHandler)
        {
            return eventHandler.getResponseEventId();
        }
    }
}
