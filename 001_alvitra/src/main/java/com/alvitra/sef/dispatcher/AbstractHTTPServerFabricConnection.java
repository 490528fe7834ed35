package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricNamingException;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract HTTP server fabric connection.
 * 
 */
public abstract class AbstractHTTPServerFabricConnection
	extends LocalFabricConnection
{
	protected transient RuntimeExchange.HTTPClientInfo clientInfo;

	/**
	 * Constructor.
	 * 
	 * @param type Connection type
	 * @param name Connection name
	 * @param context Runtime context
	 */
	protected AbstractHTTPServerFabricConnection(String type, String name, RuntimeContext context) {
		super(type, name, context);
	}

	
	/* (non-Javadoc)
	 * @see com.alvitra.sef.dispatcher.RuntimeExchange#invokeImportSemanticTypeRequest(java.lang.String, java.util.Map)
	 */
	public Object[] invokeImportSemanticTypeRequest(String semanticType, Map<String, Long> archiveTimestamps) throws Exception {
		// The two-element array holds the types first and the archives second.
		AbstractExchange.ImportSemanticTypeData data = ((RuntimeExchange)context.getExchange()).invokeImportSemanticTypeRequest(semanticType, archiveTimestamps);
		
		return new Object[] {data.types, data.archives};
	}	
	
    /* (non-Javadoc)
	 * @see com.alvitra.sef.dispatcher.RuntimeExchange#invokeImportEventPrototypeRequest(com.alvitra.sef.dispatcher.AbstractExchange.ImportEventPrototypeData)
	 */
	public Object[] invokeImportEventPrototypeRequest(String prototype, Map<String, Long> archiveTimestamps) throws Exception {
		Object result = ((RuntimeExchange)context.getExchange()).invokeImportEventPrototypeRequest(new AbstractExchange.ImportEventPrototypeData(prototype, archiveTimestamps));
		
		// The exchange may answer with semantic type data instead of prototype data; both come
		// back as two-element arrays in different shapes.
		if (result instanceof AbstractExchange.ImportSemanticTypeData) {
			return new Object[] {
					((AbstractExchange.ImportSemanticTypeData)result).types,
					((AbstractExchange.ImportSemanticTypeData)result).archives};
		}
		else {
			return new Object[] {
					((AbstractExchange.EventPrototypeData)result).prototype,
					((AbstractExchange.EventPrototypeData)result).event};
		}
	}
	
	/**
	 * Sets name of HTTP server connection.
	 * 
	 * @param name Name to be set
	 */
	protected void doSetName (String name) throws FabricConnectionException {
		// Names starting with "sys$" are treated as system component names and go through
		// system-name validation.
		if (name.startsWith("sys$")) {
			setSystemName(name);
		}
		else {
			setName(name);
		}
	}
	
	/**
	 * Sets component type.
	 * 
	 * @param type Type to be set
	 */
	protected void doSetType (String type) throws FabricConnectionException {
		try {
			// Without a component, the type change is silently skipped.
			if (component != null) {
				component.setType(type);
			}
		} catch (FabricNamingException e) {
			throw new FabricConnectionException(
					1007,
					"Setting connection type to '" + type + "' failed.", e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.alvitra.sef.dispatcher.LocalFabricConnection#getClientInfo()
	 */
	protected RuntimeExchange.ClientInfo getClientInfo() {
		//client info contains reference to underlying connection and knows its expiration time
		//thus client info must be updated before every invocation of get method
		if (clientInfo != null) {
			clientInfo.setExpirationTime(getExpirationTime());
		}
		return clientInfo;
	}
	
	/**
	 * Returns expiration time of client.
	 * 
	 * @return Expiration time of client
	 */
	protected abstract long getExpirationTime();

	/**
	 * Initializes client info object.
	 * 
	 * @param acceptor HTTP acceptor
	 * @param req HTTP servlet request
	 */
	protected void initClientInfo(HTTPAcceptor acceptor, HttpServletRequest req) {
		// HTTPS or HTTP is chosen from whether the servlet request is secure.
		RuntimeExchange.HTTPClientInfo info = new RuntimeExchange.HTTPClientInfo(
				component.reference, 
				req.isSecure() ? LinkProtocol.HTTPS : LinkProtocol.HTTP,
				acceptor.getName());
		info.host = req.getRemoteHost();
		info.ip = req.getRemoteAddr();
		//connection expiration time is equal to client expiration time
		info.setExpirationTime(getExpirationTime());
		
		clientInfo = info;
	}
}
