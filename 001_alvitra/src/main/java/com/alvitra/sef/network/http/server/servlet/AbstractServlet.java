/*
 * Gives servlets typed access to objects stored as servlet-context attributes and to the fabric
 * connection bound to a request. getFabricConnectionOrThrowException is the gate for operations
 * that need a live connection. It returns a connection that exists and is not removed. Otherwise
 * it logs the request and always throws, choosing the message by whether a realm covers the URI.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.authentication.RealmManager;
import com.alvitra.sef.network.http.server.config.RealmInfo;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.jetty.HTTPRequestTrigger;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProvider;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProviders;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpURI;

public abstract class AbstractServlet extends HttpServlet {

   /**
    * getSession() creates a session if the request has none, so calling this can start one.
    */
   protected String  getSessionId(HttpServletRequest req) {
      return req.getSession().getId();
   }

   /**
    * Returns null if the context attribute was never set; the same holds for the other context
    * lookups.
    */
   protected HTTPAcceptorConfiguration getAcceptorConfiguration() {
      return (HTTPAcceptorConfiguration) getServletContext().getAttribute(HTTPAcceptorConfiguration.ATTRIBUTE);
   }

   protected HTTPRequestTrigger getHTTPRequestTrigger() {
      return (HTTPRequestTrigger) getServletContext().getAttribute(HTTPRequestTrigger.ATTRIBUTE);
   }

   protected FabricConnectionsProviders getFabricConnectionsProviders() {
      return (FabricConnectionsProviders) getServletContext().getAttribute(FabricConnectionsProviders.ATTRIBUTE);
   }

   public static HTTPServerFabricConnection getFabricConnection(HttpServletRequest req) {
      return FabricConnectionsProvider.getConnectionFromRequest(req);
   }

   public static HTTPAcceptorConfiguration getAcceptorConfiguration(HttpServletRequest req) {
      return (HTTPAcceptorConfiguration) req.getServletContext().getAttribute(HTTPAcceptorConfiguration.ATTRIBUTE);
   }

   public static HTTPServerFabricConnection getFabricConnectionOrThrowException(HttpServletRequest req) throws ServletException {
      // getFabricConnection returns whatever the provider finds, possibly null; this method adds
      // the existence and removal check.
      HTTPServerFabricConnection connection = getFabricConnection(req);
      if(connection != null && !connection.isRemoved()) {
         //If connection is valid
         return connection;
      } else {
         //If connection is not valid
         String requestUri = req.getRequestURI();
         // If present, the path of the URI stored under this attribute replaces the request URI
         // for logging and the realm lookup.
         HttpURI uri = (HttpURI) req.getAttribute("API_CUSTOMIZER_ORIGINAL_URI");
         if (uri != null) {
            requestUri = uri.getPath();
         }
         Trace.logError(AbstractServlet.class, "Fabric connection {} in session {}, uri: {}, query: {}", (connection == null ? "doesn't exist" : "removed"), req.getSession().getId(), requestUri, req.getQueryString());

         //Check if realm exists for request URI
         RealmInfo realm = RealmManager.getRealmInfo(getAcceptorConfiguration(req).getRealms(), requestUri);
         if(realm == null) {
            Trace.logError(AbstractServlet.class, "Request not authorized. Realm doesn't exist for URI '"+requestUri+"'");
            throw new ServletException("Request not authorized. Realm doesn't exist for URI '"+requestUri+"'");
         }

         //By default throw exception Not authorized
         throw new ServletException("Request not authorized. Not logged in session "+req.getSession().getId());
      }
   }
}
