/*
 * Success response whose status may be overridden per request; it supplies no payload, so
 * subclasses must override getResponseObject.
 */
package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

public class AbstractRestSuccessResponse extends AbstractRestResponse {

   @Override protected Object getResponseObject() {
      throw new RuntimeException("Not allowed.");
   }

   @Override protected void customizeResponseStatus(FabricHTTPRequest url) {
      //checks for return status code on request, default is SC_OK
      Object returnCode = null;
      // Only an Integer attribute is used; anything else keeps the current status.
      if ((returnCode = url.getRequest().getAttribute("API_CUSTOMIZER_RETURN_CODE")) != null && returnCode instanceof Integer) {
         responseStatus = (int) returnCode;
      }
   }

}
