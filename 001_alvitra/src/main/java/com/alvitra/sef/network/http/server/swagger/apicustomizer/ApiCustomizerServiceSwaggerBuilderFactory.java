/*
 * Creates the customized service Swagger builder for an HTTP request. It parses the service access
 * list from the request, rejects a node name other than the current runtime node, and passes the
 * list with the request's client parameter to a new builder.
 */
package com.alvitra.sef.network.http.server.swagger.apicustomizer;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.ServletError;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.SwaggerServlet;
import com.alvitra.sef.network.http.server.swagger.service.ServiceSwaggerBuilderFactory;
import com.alvitra.sef.network.http.server.swagger.service.ServicesAccessList;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import javax.servlet.ServletException;

public class ApiCustomizerServiceSwaggerBuilderFactory extends SwaggerServlet.AbstractSwaggerBuilderFactory {

  @Override
  public SwaggerBuilder create(FabricHTTPRequest url, HTTPServerFabricConnection fabricConnection) throws ServletException, ServletError {

    ServicesAccessList serviceAccessList = ServiceSwaggerBuilderFactory.parseServiceAccessList(url);
    // A null or empty node name means the current node; only a non-empty name that differs from
    // the runtime node's name is rejected.
    if( serviceAccessList.getNodeName() != null && serviceAccessList.getNodeName().length() > 0 ) {
      if( !serviceAccessList.getNodeName().equals(RuntimeContext.getInstance().getName()) ) {
        throw new ServletException("Node name different than current node cannot be specified for customized swagger builder.");
      }
    }

    return create(serviceAccessList, getClientParameter(url));
  }

  /**
   * Overload for callers that already hold a parsed access list; it performs no node name check.
   */
  public ApiCustomizerServiceSwaggerBuilder create(ServicesAccessList servicesAccessList, String client) {
    return new ApiCustomizerServiceSwaggerBuilder(client, servicesAccessList);
  }
}
