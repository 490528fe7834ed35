/*
 * Builds HTTP fabric connections. Before storing a URL, addURL adds a scheme and port when they
 * are missing, defaulting to http and port 80, and connection instances are created as
 * HTTPFabricConnection. Both security-token operations throw UnsupportedOperationException.
 */
package com.alvitra.cli.http;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.cli.tlp.FabricConnectionFactoryException;

/**
 * HTTP Fabric Connection Factory Class.<br>
 * HTTP Fabric Connection Factory can be used to create HTTPFabricConnection object.
 */
public class HTTPFabricConnectionFactory extends FabricConnectionFactory {

	public static final String HTTP_LOCAL_URL = "http://localhost:80";
	public static final String HTTP_CLIENT_TYPE_NAME = "Client_HTTP";
	public static final int DEFAULT_PORT_HTTP = 80;
	
	public HTTPFabricConnectionFactory() throws FabricConnectionFactoryException {
		super();
		// Goes through the overridden addURL, so the local URL is normalized as well.
		this.addURL(HTTP_LOCAL_URL);
		this.setType(HTTP_CLIENT_TYPE_NAME);
		this.setDescription("HTTP Connection");
	}
	public HTTPFabricConnectionFactory(String url) throws FabricConnectionFactoryException {
		super(url);
		this.setType(HTTP_CLIENT_TYPE_NAME);
		this.setDescription("HTTP Connection");
	}

	public void addURL(String url) throws FabricConnectionFactoryException {
		
		url = formatUrlWithDefaultPortAndSchema(url, false, DEFAULT_PORT_HTTP);
		
		super.addURL(url);
	}

	
	public HTTPFabricConnection createConnection() throws FabricConnectionFactoryException {		
		return (HTTPFabricConnection) super.createConnection();
	} 
	
	public HTTPFabricConnection createConnection(String userName, String password) throws FabricConnectionFactoryException {
		return (HTTPFabricConnection)super.createConnection(userName, password);
	}
	
	/**
	 * Returns an HTTPFabricConnection, the type that the createConnection overloads cast to.
	 */
	protected FabricConnection createConnectionInstance() {
		return new HTTPFabricConnection(getContext(), getType());
	}

	
	public HTTPFabricConnection createConnection(String securityToken) throws FabricConnectionFactoryException {
		throw new UnsupportedOperationException("Operation is not supported.");
	}
	
	protected void initBasicConnectionParameters(FabricConnection connection) throws FabricConnectionException {
				
		doInitBasicConnectionParameters(connection);
	}

	public void setSecurityToken(String securityToken) {
		throw new UnsupportedOperationException("Operation is not supported.");
	}	
	
	static String formatUrlWithDefaultPortAndSchema(String url, boolean isHttps, int defaultPort) {
		if (url == null)
			return url;
		
		int pos = url.indexOf("://");
		if (pos == -1) {
			url = (isHttps ? "https://" : "http://") + url;
			// Index 6 lies past the scheme's own colon for both prefixes, so the next search finds
			// only a port colon.
			pos = 6;
		} else 
			pos += 2;
		
		pos = url.indexOf(':', pos);
		if (pos == -1) 
			url += ":" + defaultPort;
		
		return url;
	}
	
}
