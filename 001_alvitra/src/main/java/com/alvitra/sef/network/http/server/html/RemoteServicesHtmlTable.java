/*
 * Lists the services whose full names do not start with this runtime's own name as an HTML table
 * of links, and serves a detail page for one such service. init walks the moderator's global
 * components and adds one row per matching service, with an image link whose URI is registered for
 * RemoteServiceHtml. That page reads the node and service names back from the URI and asks the
 * fabric connection for a service accessor. It then shows the service's properties, followed by
 * the call form built by ServiceHtml.makeServiceCallHtml.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.Trace;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.util.List;

public class RemoteServicesHtmlTable extends AbstractHtmlTable
{
    private static String COLUMN_SERVICE_FULL_NAME = "Service Name";
    private static String COLUMN_NODE_NAME = "Node Name";
    
    // URL and LINK
    
    public static class RemoteServiceLink extends LinkToken {
        public RemoteServiceLink(String nodeName, String serviceName) {
            this(nodeName, serviceName, serviceName);
        }
        
        public RemoteServiceLink(String nodeName, String serviceName, String serviceDisplayName) {
            // The URI comes from the pattern registered for RemoteServiceHtml, filled with the
            // node and service name; RemoteServiceHtml.init reads its nodeName and serviceName URI
            // parameters.
            super(SorUriRegistry.registry().formatFullUri(RemoteServiceHtml.class, 
                    nodeName, serviceName), serviceDisplayName);
        }
    }
    
    public static class RemoteServiceImageLink extends ComplexToken { 
        public RemoteServiceImageLink(String nodeName, String serviceName) {
            this(nodeName, serviceName, serviceName);
        }
        
        public RemoteServiceImageLink(String nodeName, String serviceName, String serviceDisplayName) {
            append(ServiceHtml.SERVICE_IMAGE).append(// Image first
                   new RemoteServiceLink(nodeName, serviceName, serviceDisplayName));
        }
    }

    // CONSTRUCTOR
    
    public RemoteServicesHtmlTable()
    {
        ExtendedRowMetaData meta = new ExtendedRowMetaData();
        meta.addColumn(COLUMN_SERVICE_FULL_NAME, ExtendedRowMetaData.Align.LEFT);
        meta.addColumn(COLUMN_NODE_NAME, ExtendedRowMetaData.Align.LEFT);
        table = new RowSet(meta);
    }
    
    // CONTAINER METHODS
    
    @Override
    public String getTitle()
    {
        return "Remote Services";
    }
    
    @Override
    public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, 
            FabricHTTPRequest url) throws Exception
    {
        Moderator moderator = RuntimeContext.getInstance().getModerator();
        for(ComponentReference component : moderator.getComponents(EventScope.GLOBAL)) 
        {
            try 
            {
                // A component is kept only if it is a service and its full name does not start
                // with this runtime's own name; everything else is skipped.
                if(!(component.getModel() == ComponentModel.SERVICE && 
                     !component.getName().startsWith(RuntimeContext.getInstance().getName())))
                {
                    continue;
                }
                
                List<String> nameTokens = ModeratorUtils.splitComponentFullName(component.getName());
                // Token 0 is the node name, and tokens 1 and 2 are joined with a dot into the
                // service name: tokens [n1, a, b] give node n1 and service a.b. A name with fewer
                // than three tokens throws here and is logged below.
                String serviceName = nameTokens.get(1) + "." + nameTokens.get(2);
                
                Row row = table.newRow();
                row.setColumn(COLUMN_SERVICE_FULL_NAME, 
                        new RemoteServiceImageLink(nameTokens.get(0), serviceName));
                row.setColumn(COLUMN_NODE_NAME, nameTokens.get(0));
                table.addToRowSet(row);
            } catch(Exception exception) {
                // A failure affects only this component; the loop goes on with the next one.
                Trace.logException(this, exception, false);
            }
        }
    }
    
    // SUB-PAGES
    
    public static class RemoteServiceHtml extends AbstractHtmlPage
    {
        private HTTPAcceptorConfiguration serverConfig;
        private String nodeName;
        private String serviceName;
        private HTTPServerFabricConnection connection;
        
        @Override
        public String getTitle()
        {
            return "Service: " + nodeName + "://" + serviceName;
        }
        
        @Override
        public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, 
                FabricHTTPRequest url) throws Exception
        {
            // The acceptor configuration is taken from a servlet context attribute, and nodeName
            // and serviceName must be present in the URI or init throws.
            serverConfig = (HTTPAcceptorConfiguration)url.getRequest().getServletContext().getAttribute(
                    HTTPAcceptorConfiguration.ATTRIBUTE);
            nodeName = url.getUriParameterOrThrowException("nodeName");
            serviceName = url.getUriParameterOrThrowException("serviceName");
            this.connection = connection;
        }
        
        @Override
        public String getHtml()
        {
            StringBuilder builder = new StringBuilder();
            builder.append(getHeaderHtml());
            
            // Without a fabric connection the service cannot be reached, so only the header and a
            // message are returned.
            if(connection == null) {
                builder.append(SorServletCss.bold("<br>Failed to get remote service information, " + 
                                    "server fabric connection doesn't exist.<br>"));
                return builder.toString();
            }
            
            try {
                String serviceFullName = nodeName + "://" + serviceName;
                // The accessor is fetched or created under a name derived from the full service
                // name, so repeated loads of the same service page ask for the same accessor name.
                ServiceAccessor accessor = connection.getOrCreateServiceAccessor(
                    serviceFullName, serviceFullName + "_ServiceAccessorForHtml");
                
                PropertiesHtmlTable properties = new PropertiesHtmlTable();
                properties.addIfNotNull("Node Name", nodeName);
                properties.addIfNotNull("Service Event Scope", "global");
                // addIfNotNull turns the availability flag into "true" or "false".
                properties.addIfNotNull("Available", accessor.isAvailable());
                builder.append(properties.getHtml());
                
                String[] s = serviceName.split("\\."); // the two dot-separated parts of the service name
                // The two parts are passed separately. A service name without a dot has no s[1],
                // and the resulting exception is reported by the catch below after the properties
                // table has already been appended.
                builder.append(ServiceHtml.makeServiceCallHtml(serverConfig, s[0], s[1], 
                        accessor.getEventHandlers(), nodeName));
                
            } catch(Exception exception) {
                // Any failure is shown in bold with the exception text and logged; whatever was
                // appended before it stays in the page.
                builder.append(SorServletCss.bold("<br>Failed to get remote service information, cause: " + 
                                    exception.toString() + ".<br>"));
                Trace.logException(this, exception, false);
            }
            
            return builder.toString(); 
        }
    }
}
