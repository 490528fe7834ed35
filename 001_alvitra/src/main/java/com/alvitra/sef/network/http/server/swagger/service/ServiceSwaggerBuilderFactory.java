/*
 * Turns an HTTP request into a ServiceSwaggerBuilder. parseServiceAccessList either deserializes a
 * whole ServicesAccessList from the JSON "objects" parameter or builds one from the node name, the
 * service name and the included or excluded handler parameters. The second create overload skips
 * parsing and takes a list that is already built.
 */
package com.alvitra.sef.network.http.server.swagger.service;

import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.ServletError;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.SwaggerServlet;
import com.alvitra.sef.network.http.server.swagger.Utils;
import com.alvitra.sef.network.http.server.swagger.dataspace.AccessList;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.StringTokenizer;

import javax.servlet.ServletException;

public class ServiceSwaggerBuilderFactory extends SwaggerServlet.AbstractSwaggerBuilderFactory
	{
	/**
	 * Names of the request parameters read by parseServiceAccessList.
	 */
	private static String objectsParameter = "objects";
	private static String serviceNameParameter = "serviceName";
	private static String nodeNameParameter = "nodeName";
	
	private static String excludedHandlersParameter = "excludedHandlers";
	private static	String includedHandlersParameter = "includedHandlers";
	
	@Override
	public SwaggerBuilder create(FabricHTTPRequest url, HTTPServerFabricConnection fabricConnection) throws ServletException, ServletError
		{
		return new ServiceSwaggerBuilder(parseServiceAccessList(url), getClientParameter(url));
		}
	
	public SwaggerBuilder create(ServicesAccessList servicesAccessList, String client)
		{
		return new ServiceSwaggerBuilder(servicesAccessList, client);	
		}
	
	public static ServicesAccessList parseServiceAccessList(FabricHTTPRequest url) throws ServletError
		{
		ServicesAccessList servicesAccessList = new ServicesAccessList();
		
		String objects = url.getParameter(objectsParameter);
		// When "objects" is present, it alone defines the list, and the node, service and handler
		// parameters are ignored.
		if (objects!=null)
			{
			Utils.checkParameterNotEmpty(objectsParameter, objects);
			
			try
				{
				servicesAccessList = (ServicesAccessList) HTTPUtils.getJsonSerializerForJaxrx().deserialize(objects.getBytes());
				}
			catch (SerializerException exception)
				{
				// A malformed JSON list is reported to the client as a 400 error.
				throw new ServletError(400, "OMF", "Deserialization of objects failed.", exception); 
				}
			}
		else
			{
			String nodeName = url.getParameter(nodeNameParameter);
			if (nodeName!=null)
				{
				nodeName = nodeName.trim();
				Utils.checkParameterNotEmpty(nodeNameParameter, nodeName);
				
				servicesAccessList.setNodeName(nodeName);
				}
			
			// The service name is taken from the URI path segment first and from the query string
			// only when the path has none.
			String serviceName = url.getUriParameter(serviceNameParameter);
			if (serviceName == null)
				serviceName = url.getParameter(serviceNameParameter);
			
			if (serviceName != null)
				{
				serviceName = serviceName.trim();
				Utils.checkParameterNotEmpty(serviceNameParameter, serviceName);
				
				StringTokenizer tokenizer = new StringTokenizer(serviceName, ".");

				// A node given separately may not be combined with a node-qualified service name,
				// as in nodeName=N1 with serviceName=N2.T.S.
				if (tokenizer.countTokens() == 3 && nodeName!=null)
					throw new ServletError(427, "URL", "If " + nodeNameParameter + " parameter is specfied " + serviceNameParameter + " should be in format [<NodeName>.]<ServiceType>.<ServiceName>.");
					
				// Only "Type.Name" or "Node.Type.Name" are accepted, so "T" or "a.b.c.d" are
				// rejected; countTokens does not consume tokens, so repeated calls see the same
				// count.
				if (tokenizer.countTokens() < 2 || tokenizer.countTokens() > 3)
					throw new ServletError(427, "URL", "Invalid Service Resource '" + serviceName + "'. Should be in format [<NodeName>.]<ServiceType>.<ServiceName>.");
				
				// Prefixing the node gives the three-token form, such as "N1.T.S", that
				// createServiceAccessor splits into node, type and name.
				if (nodeName!=null)
					serviceName = nodeName + "." + serviceName;
				
				servicesAccessList.setServicesAccessList(new AccessList().include(serviceName));
				}
			
			// The handler include and exclude filters are stored under the possibly node-prefixed
			// service name; when no service name was given, they are stored under a null key.
			ServicesAccessList.ServiceObjectsAccessList serviceObjectsAccessList = new ServicesAccessList.ServiceObjectsAccessList();
			
			serviceObjectsAccessList.includeHandlers(Utils.split(includedHandlersParameter, url.getParameter(includedHandlersParameter)));
			serviceObjectsAccessList.excludeHandlers(Utils.split(excludedHandlersParameter, url.getParameter(excludedHandlersParameter)));
			
			servicesAccessList.addServiceObjectsAccessList(serviceName, serviceObjectsAccessList);
			}
		
		return servicesAccessList;
		}
	}
