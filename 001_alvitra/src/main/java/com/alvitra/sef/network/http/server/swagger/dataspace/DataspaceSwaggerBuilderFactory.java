package com.alvitra.sef.network.http.server.swagger.dataspace;

import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.ServletError;
import com.alvitra.sef.network.http.server.swagger.SwaggerBuilder;
import com.alvitra.sef.network.http.server.swagger.SwaggerServlet;
import com.alvitra.sef.network.http.server.swagger.Utils;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.StringTokenizer;

import javax.servlet.ServletException;

/**
 * Builds a dataspace Swagger builder from request parameters.
 */
public class DataspaceSwaggerBuilderFactory extends SwaggerServlet.AbstractSwaggerBuilderFactory
	{
	private static String objectsParameter = "objects";
	private static String dataspaceNameParameter = "dataspaceName";
	private static String nodeNameParameter = "nodeName";
	
	private static String includedTablesParameter = "includedTables";
	private static String excludedTablesParameter = "excludedTables";
	private static String includedFunctionsParameter = "includedFunctions";
	private static String excludedFunctionsParameter = "excludedFunctions";
	
	@Override
	public SwaggerBuilder create(FabricHTTPRequest url, HTTPServerFabricConnection fabricConnection) throws ServletException, ServletError
		{
		return new DataspaceSwaggerBuilder(parseDataspaceAccessList(url), this, getClientParameter(url));
		}
	
	public SwaggerBuilder create(DataspacesAccessList dataspacesAccessList, String client)
		{
		return new DataspaceSwaggerBuilder(dataspacesAccessList, this, client);
		}
	
	/**
	 * A JSON "objects" parameter replaces all the other parameters. Otherwise the access list is
	 * assembled from nodeName, dataspaceName, and the table and function include/exclude
	 * lists.
	 */
	public static DataspacesAccessList parseDataspaceAccessList(FabricHTTPRequest url) throws ServletError
		{
		DataspacesAccessList dataspacesAccessList = new DataspacesAccessList();
		
		String objects = url.getParameter(objectsParameter);
		if (objects!=null)
			{
			Utils.checkParameterNotEmpty(objectsParameter, objects);
			
			try
				{
				dataspacesAccessList = (DataspacesAccessList) HTTPUtils.getJsonSerializerForJaxrx().deserialize(objects.getBytes());
				}
			catch (SerializerException exception)
				{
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
				
				dataspacesAccessList.setNodeName(nodeName);
				}
			
			// A dataspace name in the URI path takes precedence over the query parameter.
			String dataspaceName = url.getUriParameter(dataspaceNameParameter);
			if (dataspaceName == null)
				dataspaceName = url.getParameter(dataspaceNameParameter);
			
			if (dataspaceName != null)
				{
				dataspaceName = dataspaceName.trim();
				Utils.checkParameterNotEmpty(dataspaceNameParameter, dataspaceName);
				
				StringTokenizer tokenizer = new StringTokenizer(dataspaceName, ".");

				// A three-part name already carries a node, so combining it with nodeName is
				// rejected.
				if (tokenizer.countTokens() == 3 && nodeName!=null)
					throw new ServletError(427, "URL", "If " + nodeNameParameter + " parameter is specfied " + dataspaceNameParameter + " should be in format [<NodeName>.]<DataspaceType>.<DataspaceName>.");
					
				if (tokenizer.countTokens() < 2 || tokenizer.countTokens() > 3)
					throw new ServletError(427, "URL", "Invalid Dataspace Resource '" + dataspaceName + "'. Should be in format [<NodeName>.]<DataspaceType>.<DataspaceName>.");
				
				// Stored node-qualified, e.g. node "n1" and "TSPACE.X" give "n1.TSPACE.X", which
				// matches the names listDataspaces produces.
				if (nodeName!=null)
					dataspaceName = nodeName + "." + dataspaceName;
				
				dataspacesAccessList.getDataspacesAccessList().include(dataspaceName);
				}
			
			DataspacesAccessList.DataspaceObjectsAccessList dataspaceObjectsAccessList = new DataspacesAccessList.DataspaceObjectsAccessList();
			
			dataspaceObjectsAccessList.includeTables(Utils.split(includedTablesParameter, url.getParameter(includedTablesParameter)));
			dataspaceObjectsAccessList.excludeTables(Utils.split(excludedTablesParameter, url.getParameter(excludedTablesParameter)));
			dataspaceObjectsAccessList.includeFunctions(Utils.split(includedFunctionsParameter, url.getParameter(includedFunctionsParameter)));
			dataspaceObjectsAccessList.excludeFunctions(Utils.split(excludedFunctionsParameter, url.getParameter(excludedFunctionsParameter)));
			
			// The object lists are keyed by dataspaceName, which is null when no dataspace was
			// named; that entry then applies to every dataspace.
			dataspacesAccessList.addDataspaceObjectsAccessList(dataspaceName, dataspaceObjectsAccessList);
			}
		
		return dataspacesAccessList;
		}
	}
