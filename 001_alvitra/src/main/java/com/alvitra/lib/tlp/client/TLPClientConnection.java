package com.alvitra.lib.tlp.client;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.service.osf.clients.AbstractClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;

public class TLPClientConnection extends AbstractClientConnection {

	private String host;
	private int 	port;
	private String user;
	private String password;
	private FabricConnection fabricConnection;


	protected TLPClientConnection() {
		super();
	}


	public FabricConnection getFabricConnection() {
		return fabricConnection;
	}
	
	public void init(ClientFactory factory) throws ClientException {
	  this.factory = factory;
    
	  // Without a Name property, the name falls back to the factory type and factory name joined
	  // by a dot.
	  if ( factory.getProperty("Name") == null) 
    	setName(factory.getFactoryType() + "." + factory.getFactoryName());
	  else
    	setName(factory.getProperty("Name"));    		
    
	  this.user     =  factory.getDefaultUser();
	  this.password = 	factory.getDefaultPassword();
    // Host and port are stored separately, and getUrl rebuilds the tlp address from them.
    host = getUrlHost(factory.getUrl());
    port = getUrlPort(factory.getUrl());
	}


	public int ping() throws ClientException {
		return 0;
	}


	public void connect() throws ClientException {
		try {
			setState(ConnectionState.OPENING);
			// The connection is made to the rebuilt tlp URL, not to the factory's own URL string.
			fabricConnection = new FabricConnectionFactory(this.getUrl()).createConnection(user, password);
			fabricConnection.open();
			setState(ConnectionState.OPEN);
		} catch (Exception e) {
			// On any failure the connection is closed and the state ends CLOSED before the error
			// is rethrown as ClientException 1029.
			disconnect();
			throw new ClientException(1029, e);
		}
	}


	public void disconnect() throws ClientException {
		setState(ConnectionState.CLOSING);
		// Closes only an opened connection, and errors from close are swallowed.
		if (fabricConnection != null && fabricConnection.isOpened()) {
			try	{	fabricConnection.close();	}
			catch (FabricConnectionException e) {} // ignore exception during close.
		}
		setState(ConnectionState.CLOSED);
	}


	public void raiseException(Exception ex) {
		if (getExceptionEventListener() != null) {
			// Without a listener the exception is dropped.
			getExceptionEventListener().onEvent(new ClientException(1029, ex));
		}
	}


	public String getUrl() {
		return "tlp://" + host + ":" + port;
	}


}
