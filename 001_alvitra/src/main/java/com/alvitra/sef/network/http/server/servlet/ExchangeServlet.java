/*
 * Servlet for the /exchange endpoints. GET requests matching /{operationName} or
 * /{operationName}/{serviceName} are dispatched by operation name to the inquire, echo,
 * event-receive or event/request-raise handlers. POST requests ending in filespace get the first
 * uploaded file back Base64-encoded. The URI registry built in init only checks that a path
 * matches, and the operation name is then read from the parsed path. Every failure in the GET path
 * becomes a RestErrorResponse, and the output stream is closed at the end. Receive and raise need
 * a live fabric connection, obtained through the AbstractServlet gate.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.Trace;
import com.alvitra.cli.http.HTTPClientException;
import com.alvitra.lib.utils.Base64;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricEventSourceFactory;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.jetty.HTTPRequestTrigger;
import com.alvitra.sef.network.http.server.uri.UriRegistry;
import com.alvitra.sef.network.http.server.uri.UriTree;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.MultipartFormDataHelper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

public class ExchangeServlet extends AbstractServlet {

   /**
    * Built once in init; lookup returns the value registered for the matching pattern, and the
    * plain Objects only mark that a match exists.
    */
   private UriRegistry<Object> registry;;
   
   public ExchangeServlet() {
   }

   @Override public void init() throws ServletException {
      super.init();
      // The prefix is set before registering, so both patterns resolve under /exchange; a pattern
      // error aborts servlet initialisation.
      try { // can create uri tree and register uris here
         registry = new UriRegistry<Object>();
         registry.setPrefix("/exchange");
         registry.register("/{operationName}", new Object());
         registry.register("/{operationName}/{serviceName}", new Object());
      } catch (UriTree.UriException e) {
         throw new ServletException("Failed to initialize service uri registry. Cause: "+e.getMessage());
      }
   }


   /**
    * Returns a short description of the servlet.
    *
    * @return String information about this servlet
    */
   @Override public String getServletInfo() {
      return "REST exchange servlet.";
   }


   /**
    * Only URIs ending in filespace are handled; any other POST returns without writing a body.
    */
   @Override public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
      if(req.getRequestURI().endsWith("filespace")) {
         processFileEncode(req, res);
      }
   }

   @Override public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
      processOperation(req, res);
   }

   /**
    * Catch order matters. URI and not-found errors reply directly. Other ServletErrors and all
    * remaining exceptions are first traced when debug is enabled, and the generic case is tagged
    * EXCH. The finally block closes the output stream after every outcome, including redirects.
    */
   protected void processOperation(HttpServletRequest request, HttpServletResponse response) throws IOException {
      FabricHTTPRequest url = new FabricHTTPRequest(request);

      try {
         
         // A null handler means the path fits neither registered pattern.
         Object handler = registry.lookup(url);
         if(handler == null) {
            throw new ServletErrorNotFound("Invalid uri.");
         }
         
         String operation = getOperationName(url);

         if(Trace.isDebugEnabled(getClass())) {
            Trace.logDebug(this, "Received: {} ? {}", operation, request.getQueryString());
         }

         if(operation.equals("inquire")) {
            processInquireOperation(response);
         }
         else if(operation.equals("echo")) {
            processEchoOperation(response);
         }
         else if(operation.equals("receiveEvent") || operation.equals("receiveEventNoWait")) {
            processReceiveOperation(response, url);
         }
         else if(operation.equals("raiseEvent") || operation.equals("raiseRequest")) {
            processRaiseOperation(response, url);
         }
         else {
            throw new ServletErrorInvalidUri("Invalid operation: "+operation);
         }
      } catch (UriTree.UriException e) {
         // A parse failure is wrapped as an invalid-URI error that names the requested URI.
         RestErrorResponse.build(new ServletErrorInvalidUri("Failed to parse uri '" + url.getUri() + "'.", e)).reply(url, response);
      } catch (ServletErrorInvalidUri e) {
         RestErrorResponse.build(e).reply(url, response);
      } catch (ServletErrorNotFound e) {
         RestErrorResponse.build(e).reply(url, response);
      } catch (final ServletError e) {
         if(Trace.isDebugEnabled(getClass())) {
            Trace.logException(this, e, true);
         }
         
         RestErrorResponse.build(e).reply(url, response);
      } catch (Exception e) {
         if(Trace.isDebugEnabled(getClass())) {
            Trace.logException(this, e, true);
         }
         
         RestErrorResponse.build("EXCH", e).reply(url, response);
      } finally {
         response.getOutputStream().close();
      }
   }
   
   protected void processInquireOperation(HttpServletResponse response) throws IOException {
      List<String> redirectList = getRedirectList();
      // Each call independently has a 50% chance to redirect instead of listing.
      boolean shouldRedirect = Math.random() < 0.5;
      ServletOutputStream answer = response.getOutputStream();
      
      if(shouldRedirect) { // redirect client to another jetty
         // The index is the integer part of random * size. With four entries, a draw of 0.6 gives
         // 2.4 and picks the third entry; the index never reaches size.
         int index = (int) (Math.random() * redirectList.size());
         String redirect = redirectList.get(index);
         
         // Redirects to the root path of the chosen host over plain HTTP; the stream fetched above
         // stays unused in this branch.
         response.sendRedirect("http://" + redirect + "/");
      }
      else { // just send back 200OK redirect list to client
         answer.println("<html>Redirect list\n<ul>");
         
         for(String redirect : redirectList) {
            answer.println("<li>" + redirect + "</li>");
         }
         
         answer.println("</ul></html>");
      }
   }

   protected void processEchoOperation(HttpServletResponse response) throws IOException {
      response.getOutputStream().print("It is successful response on echo request!");
   }

   /**
    * Requires eventId; a missing value becomes an invalid-URI error reply. The receiver is kept on
    * the connection under a name built from the session id and event id, so repeated calls from
    * one session share it, and the first call creates it.
    */
   protected void processReceiveOperation(HttpServletResponse response, FabricHTTPRequest url) throws Exception {
      String eventId = url.getParameter("eventId");
      if(eventId == null) {
         throw new ServletErrorInvalidUri("Event id is not specified");
      }

      // create receiver if it hasn't been created yet
      String receiverName = "HttpReceiver"+getSessionId(url.getRequest())+eventId.replaceAll("\\*","_");
      HTTPServerFabricConnection connection = getFabricConnectionOrThrowException(url.getRequest());
      EventReceiver receiver = connection.getEventReceiver(receiverName);
      if(receiver == null) {
         receiver = connection.createEventReceiver(receiverName, eventId, null, EventScope.INHERITED, false);
      }

      // start receiving
      ImmutableEventDatagram event = null;
      String selector = url.getParameter("eventSelector");
      // An empty value means the parameter was given without a value, and it is treated like no
      // selector.
      if(selector != null && selector.length() == 0) {
         selector = null; // returned by java for urls "?eventSelector"
      }
      String operation = getOperationName(url);
      if(operation.equals("receiveEvent")) {
         // A positive timeout uses the timed receive; zero or negative falls back to the overload
         // without a timeout.
         long timeout = ExchangeServletHelper.getTimeout(url);
         if(timeout > 0) {
            if(selector == null) {
               event = receiver.receive(timeout);
            }
            else {
               event = receiver.receive(selector, timeout);
            }
         }
         else {
            if(selector == null) {
               event = receiver.receive();
            }
            else {
               event = receiver.receive(selector);
            }
         }
      }
      else if(operation.equals("receiveEventNoWait")) {
         if(selector == null) {
            event = receiver.receiveNoWait();
         }
         else {
            event = receiver.receiveNoWait(selector);
         }
      }
      else {
         throw new ServletErrorInvalidUri("Unknown operation specified '"+operation+"'.");
      }

      // send response
      RestResponse.build(event).reply(url, response);
   }

   /**
    * Builds the event from the request first and rejects a missing one. raiseEvent replies with OK
    * and the event timestamp in milliseconds. raiseRequest sends the event to a service and
    * replies with its result.
    */
   protected void processRaiseOperation(HttpServletResponse response, FabricHTTPRequest url) throws Exception {
      HTTPServerFabricConnection fabricConnection = getFabricConnectionOrThrowException(url.getRequest());
      String operation = getOperationName(url);

      ImmutableEventDatagram event = ExchangeServletHelper.createEvent(url, operation);
      if(event == null) {
         throw new ServletErrorInvalidUri("Event is not specified.");
      }

      if(operation.equals("raiseEvent")) {
         performRaiseEvent(fabricConnection, event);
         RestResponse.build(new RaiseEventResponse("OK", event.getTimestamp().getTime())).reply(url, response);
      }
      else if(operation.equals("raiseRequest") || operation.equals("invoke")) {
         String service = url.getUriParameter("serviceName");
         // The service name comes from the path segment and falls back to the service query
         // parameter when that is absent or empty.
         if(service == null || service.length() == 0) {
            service = url.getParameter("service");
         }
         // The operation type and component name are stored on the request before postBefore
         // receives it.
         HTTPRequestTrigger.setOperationType(url.getRequest(), HTTPRequestTrigger.OperationType.EXCHANGE);
         HTTPRequestTrigger.setComponentName(url.getRequest(), service);
         getHTTPRequestTrigger().postBefore(url.getRequest());
         ImmutableEventDatagram reply = ExchangeServletHelper.raiseRequest(fabricConnection, event, service, url);
         // A failed SLResponse is replaced by an HTTPClientException carrying its exception,
         // coalesced with the connection's fabric address, so the reply carries that exception
         // instead of the raw response.
         if(reply instanceof SLResponse) {
            SLResponse resp = (SLResponse) reply;
            if(!resp.isOK()) {
               HTTPClientException httpException = new HTTPClientException(1016, resp.getException());
               HTTPFabricEventSourceFactory.coalesce(httpException, fabricConnection.getFabricAddress());
               reply = httpException;
            }
         }
         RestResponse.build(reply).reply(url, response);
      }
      else {
         throw new ServletErrorInvalidUri("Undefined request operation: "+operation);
      }
   }

   /**
    * The event is cached before raising. A producer is bound only while the connection reports the
    * event id as unbound, so later raises reuse it.
    */
   protected void performRaiseEvent(HTTPServerFabricConnection fabricConnection, ImmutableEventDatagram event) throws IAbstractExceptionEvent, ServletException {
      ExchangeServletHelper.addEventToCache(fabricConnection, event);
      String eventId = event.getEventId();

      //bind a producer if the event id is not bound yet
      if(!fabricConnection.isBoundEventId(eventId)) {
         fabricConnection.bindProducerFor(eventId);
      }

      fabricConnection.raiseEvent(event, EventScope.INHERITED, -1);
   }

   /**
    * Parses the multipart body and answers with the Base64 of the first non-form-field item only.
    * Form fields are skipped, and if no file is present nothing is written. item.get() holds the
    * whole file in memory.
    */
   protected void processFileEncode(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
      // accept only one file and return it base64 encoded back to client

      List<FileItem> items = MultipartFormDataHelper.getOrParseMultiParts(request, getAcceptorConfiguration(), 1);
      for(FileItem item : items) {
         if(item.isFormField()) {
            continue;
         }

         String base64 = Base64.encodeBytes(item.get());
         // The content type is set before the first write so it reaches the client, and the stream
         // is closed right after the single write.
         response.setContentType("text/plain; charset=UTF-8");
         response.getOutputStream().print(base64);
         response.getOutputStream().close();
         Trace.logDebug(this, "Replied with base64-encoding of " + item.getSize() + " bytes");
         break; // takes first file and stops
      }
   }

   /**
    * Throws ServletErrorInvalidUri when the path lacks the operation name, which processOperation
    * turns into an error reply.
    */
   private String getOperationName(FabricHTTPRequest url) throws ServletErrorInvalidUri {
      return url.getUriParameterOrThrowException("operationName");
   }
   
   protected List<String> getRedirectList() {
      // Builds a fresh list of four fixed host entries on every call; processInquireOperation
      // either redirects to one of them or lists them all.
      List<String> redirectList = new LinkedList<String>();

      redirectList.add("127.0.0.1:80");
      redirectList.add("localhost:80");
      redirectList.add("127.0.0.1");
      redirectList.add("localhost");

      return redirectList;
   }

}
