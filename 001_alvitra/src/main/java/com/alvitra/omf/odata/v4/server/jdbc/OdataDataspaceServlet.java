/*
 * Serves each OData v4 HTTP request by getting the caller's fabric connection, making sure the URI
 * carries the current HTTP session id, and then running an Olingo handler over a JDBC connection
 * to the dataspace named in the path. The order matters: a missing fabric connection ends the
 * request with 401 before any redirect, a URI whose session segment is missing or stale is
 * redirected to ODataUriSessionHelper.makeUrlWithSession, and only then is a connection opened.
 * JdbcEdmProvider and JdbcProcessor share that per-request connection, which is disconnected in
 * the finally block.
 */
package com.alvitra.omf.odata.v4.server.jdbc;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.jdbc.JDBCDriver;
import com.alvitra.lib.utils.SemanticTypeResolver;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.format.ODataFormat;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHttpHandler;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.serializer.CustomContentTypeSupport;
import org.apache.olingo.server.api.serializer.RepresentationType;
import com.alvitra.omf.odata.v4.server.jdbc.connector.Jdbc;
import com.alvitra.omf.odata.v4.server.jdbc.connector.JdbcOverFabricConnectionImpl;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.jetty.HTTPRequestTrigger;
import com.alvitra.sef.network.http.server.servlet.AbstractServlet;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP servlet that accepts requests over HTTP request to /odata/v4 address.
 * The dataspace name is taken from the request path. The servlet connects
 * to the dataspace over the fabric connection of the request.
 */
public class OdataDataspaceServlet extends AbstractServlet {

	static {
		// Creates a JDBCDriver once when the class loads; any exception is swallowed so the
		// servlet class still loads.
		try {
			new JDBCDriver();			
		}
		catch (Exception e) {
			/* it is ok. JDBC driver might be not initialized */
      	}
	}

    @Override
    public String getServletInfo() {
        return "OData dataspace servlet.";
    }

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response)
              throws ServletException, IOException {
    	
    	// Marked first, so the operation type is set even on the 401 and redirect paths.
    	HTTPRequestTrigger.setOperationType(request, HTTPRequestTrigger.OperationType.ODATA);
    	
		HTTPServerFabricConnection fabricConnection;
		try {
			// Any exception here is answered with 401 and a JSON error body, and processing stops.
			fabricConnection = getFabricConnectionOrThrowException(request);
		}
		catch (final Exception e) {
			sendError(HttpServletResponse.SC_UNAUTHORIZED, e, response);
			return;
		}

    	// check uri session
    	if (ODataUriSessionHelper.isSessionIdEnabled())
    	{
    		String uriSession = ODataUriSessionHelper.getUriSession(request);
    		// Both a missing session segment and one whose id differs from the current session
    		// lead to a redirect to the same path and query with the current id inserted;
    		// makeUrlWithSession uses getSession(true), so the redirected request can match.
    		if (uriSession == null || !uriSession.equals(request.getSession().getId())) {
    			String newUrl = ODataUriSessionHelper.makeUrlWithSession(request);
        		response.sendRedirect(response.encodeRedirectURL(newUrl));
        		return;
    		}
    	}
    	
 	   if (Trace.isDebugEnabled(getClass())) {
		   Trace.logDebug(this, request.getRequestURL().toString()  + "?" + request.getQueryString());
 	   }

		// Declared outside both try blocks so the finally block can disconnect it.
		Jdbc jdbcConnection = null;
        try {
        	try {
				// Parsing and validation throw ServletException, which the catch below answers
				// with 500.
				String dataspaceName = getDataspaceName(request);
				validateDataspaceName(dataspaceName);
	        	jdbcConnection = new JdbcOverFabricConnectionImpl(fabricConnection, dataspaceName);
	        	
	        	// Create OData handler and configure it with OData service implementation
	        	OData odata = OData.newInstance();
	        	// Metadata and handler are built anew for every request from the live connection,
	        	// so they reflect the dataspace as it is at request time.
	        	ServiceMetadata edm = odata.createServiceMetadata(new JdbcEdmProvider(jdbcConnection,
						new SemanticTypeResolver()), new ArrayList<>());
	        	// The split is how many leading path segments belong to the service root: the
	        	// dataspace segment, plus the (S(...)) segment when present.
	        	ODataHttpHandler handler = odata.createHandler(edm);
	        	
	        	// the session segment in the uri shifts the path split by one
	        	handler.setSplit(ODataUriSessionHelper.isUriWithSession(request) ? 2 : 1);
	    		// Extends Olingo's default content types on a copy of the list: plain JSON except
	    		// for $metadata requests, and both full-metadata JSON variants always.
	    		handler.register(new CustomContentTypeSupport() {
					@Override
					public List<ContentType> modifySupportedContentTypes(final List<ContentType> defaultContentTypes,
							final RepresentationType type) {
						List<ContentType> contentTypes = new ArrayList<>(defaultContentTypes);
						// The whole request URI is lowercased, so "$METADATA" also matches; the
						// query string is not part of getRequestURI.
						if (!request.getRequestURI().toLowerCase().endsWith("$metadata"))
						{
							contentTypes.add(ODataFormat.JSON.getContentType());
						}
						contentTypes.add(ODataFormat.JSON_FULL_METADATA.getContentType());
						contentTypes.add(ODataHelper.JSON_FULL_METADATA_V3);
						return contentTypes; 
					}
	    		});
	        	// The processor gets the same connection as the EDM provider, so metadata and data
	        	// come from one session.
	        	handler.register(new JdbcProcessor(jdbcConnection));
	
	        	// let the handler do the work: can call odata methods through processor
	        	handler.process(request, response);
        	} 
	        catch (final Exception e) {
				// Any failure during setup or processing is logged and answered with 500 and a
				// JSON error body.
				Trace.logException(this, e, true);
	        	sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e, response);
	        }
        }
        finally {
		    // Cleared whether the request succeeded or failed.
		    ODataHelper.setCurrentODataRequest(null);        	
        	// Disconnect errors are ignored so they cannot replace the response already sent.
        	try {
        		if (jdbcConnection != null)
        			jdbcConnection.disconnect();
        	}
        	catch (final SQLException e) {
        		/* it is ok */
        	}
        }
    }
    
    private void sendError(final int statusCode, final Exception e, final HttpServletResponse response) throws IOException {

		// Body has a fixed shape and fixed code, {"error":{"code":1529,"message":...}}, with the
		// formatted exception chain as the message.
		String res = "{\"error\":{\"code\":1529,\"message\":\"" + Utils.formatExceptionWithUnrepeatedCauses(e) + "\"}}";
		byte[] bytes = res.getBytes();
		response.setContentType("application/json; charset=UTF-8");
		response.setStatus(statusCode);
	    ServletOutputStream out  = response.getOutputStream();
	    out.write(bytes);
	    response.setContentLength(bytes.length);

    }
    
    /**
     * Returns from request path info dataspace odata name
     * @param request servlet request
     * @return dataspace name
     * @throws ServletException in case if it is not possible to calculate dataspace name
     */
    private String getDataspaceName(final HttpServletRequest request) throws ServletException {
    	// layout of request: /[<node>.]<type>.<dataspace>/...
    	// example               path/(S(<session id>))/NODE.TYPE.DATASPACE/...
    	String pathInfo = request.getPathInfo();
    	// With a session, "/(S(abc))/N1.TYPE.ds/Orders" gives "N1.TYPE.ds"; without one,
    	// "/TYPE.ds" gives "TYPE.ds".
    	String dataspaceName = null; 
    	if (ODataUriSessionHelper.isUriWithSession(request)) {
    		// Requires at least "/" plus one character.
    		if (pathInfo == null || pathInfo.length() < 2 || !pathInfo.startsWith("/")) {
    			throw new ServletException("Invalid path info. Uri should starts with /odata/v4/<session>/<dataspacename>");
    		}
	    	// The first '/' after position 0 ends the session segment; the dataspace name starts
	    	// after it.
	    	int beginIndex = pathInfo.indexOf('/', 1);
    		if (beginIndex == -1) {
    			throw new ServletException("Invalid path info. Uri should starts with /odata/v4/<session>/<dataspacename>");
    		}
        	int endIndex = pathInfo.indexOf('/', beginIndex + 1);
        	if (endIndex == -1) {
        		// With no trailing segment the name runs to the end of the path info.
        		endIndex = pathInfo.length();   		
        	}
        	dataspaceName = pathInfo.substring(beginIndex + 1, endIndex);
    	}
    	else {
    		if (pathInfo == null || pathInfo.length() < 2 || !pathInfo.startsWith("/")) {
    			throw new ServletException("Invalid path info. Uri should starts with /odata/v4/<dataspacename>");
    		}
        	int endIndex = pathInfo.indexOf('/', 1);
        	if (endIndex == -1) {
        		endIndex = pathInfo.length();   		
        	}
        	dataspaceName = pathInfo.substring(1, endIndex);
    	}

    	return dataspaceName;
    }

    /**
     * Validates given dataspace name is not invalid
     * @param dataspaceName dataspace name
     * @throws ServletException in case if dataspace name or type is invalid
     */
    private void validateDataspaceName(String dataspaceName) throws ServletException 
    {
    	// Accepts 2 or 3 dot-separated parts; "N1.TYPE.ds" puts the type at index 1 and "TYPE.ds"
    	// at index 0, so size minus 2 always selects the type.
    	List<String> dsNameList = StringUtils.split(dataspaceName, '.');
    	if (dsNameList.size() > 3 || dsNameList.size() < 2) {
			throw new ServletException("Invalid dataspace name '" + dataspaceName + "' specified. Should be in format [<NodeName>.]<DataspaceType>.<DataspaceName>");
    	}
		String dataspaceType = dsNameList.get(dsNameList.size() - 2);
        try {
     	   // The type is checked case-insensitively against the DataspaceType constants; valueOf's
     	   // exception becomes a ServletException. The node and dataspace parts are not checked
     	   // here.
     	   DataspaceType.valueOf(dataspaceType.toUpperCase());
        }
        catch (Exception e) {
			throw new ServletException("Invalid dataspace type '" + dataspaceType + "' specified.");
        }        	
    }
}
