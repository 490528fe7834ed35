/*
 * Creates the API-customizer dataspace Swagger builder for an HTTP request. It parses the
 * dataspace access list from the request, rejects a node name that belongs to another node, and
 * passes the list, the request's client parameter and this factory on to the builder.
 */
package com.alvitra.sef.network.http.server.swagger.apicustomizer;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.ServletError;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.SwaggerServlet;
import com.alvitra.sef.network.http.server.swagger.dataspace.DataspaceSwaggerBuilderFactory;
import com.alvitra.sef.network.http.server.swagger.dataspace.DataspacesAccessList;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import javax.servlet.ServletException;

public class ApiCustomizerDataspaceSwaggerBuilderFactory extends SwaggerServlet.AbstractSwaggerBuilderFactory{

	@Override
	public SwaggerBuilder create(FabricHTTPRequest request, HTTPServerFabricConnection fabricConnection) throws ServletException, ServletError {
		DataspacesAccessList dataspacesAccessList = DataspaceSwaggerBuilderFactory.parseDataspaceAccessList(request);
		//node name can be null or empty string
		//node name can be current node
		//but it should not be other node name
		if(dataspacesAccessList.getNodeName() != null && dataspacesAccessList.getNodeName().length() > 0 && !dataspacesAccessList.getNodeName().equals(RuntimeContext.getInstance().getName())){
			throw new ServletException("Node name different than current node cannot be specified for customized swagger builder.");
		}
		return create(dataspacesAccessList, getClientParameter(request));
	}
			
	/**
	 * This overload does not check the node name, so its caller is responsible for that check.
	 */
	public SwaggerBuilder create(DataspacesAccessList dataspacesAccessList, String client){
		return new ApiCustomizerDataspaceSwaggerBuilder(client, dataspacesAccessList, this);
	}
}
