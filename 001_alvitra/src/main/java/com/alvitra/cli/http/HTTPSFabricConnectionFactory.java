package com.alvitra.cli.http;

import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.cli.tlp.FabricConnectionFactoryException;
import com.alvitra.lib.http.SSLContextFactory;

public class HTTPSFabricConnectionFactory extends FabricConnectionFactory {
    
    /**
     * This is the default URL, and its port matches DEFAULT_PORT_HTTPS.
     */
    public static final String HTTPS_LOCAL_URL = "https://localhost:443";
    public static final String HTTPS_CLIENT_TYPE_NAME = "Client_HTTPS";
    public static final int DEFAULT_PORT_HTTPS = 443;
    private SSLContextFactory sslContextFactory = null;

    /**
     * HTTPSFabricConnectionFactory constructor.
     * 
     * @throws FabricConnectionFactoryException 
     */
    public HTTPSFabricConnectionFactory() throws FabricConnectionFactoryException {
        // This goes through the overriding addURL, so the default URL is normalized in the same
        // way as user-supplied URLs.
        addURL(HTTPS_LOCAL_URL);
        setType(HTTPS_CLIENT_TYPE_NAME);
        setDescription("HTTPS Connection");
    }

    /**
     * HTTPSFabricConnectionFactory constructor.
     * 
     * @throws FabricConnectionFactoryException 
     */
    public HTTPSFabricConnectionFactory(String url) throws FabricConnectionFactoryException {
        super(url);
        setType(HTTPS_CLIENT_TYPE_NAME);
        setDescription("HTTPS Connection");
    }

    /**
     * Adds URL for creation of HTTPSFabricConnection. Missing schema and port
     * are filled in with defaults.
     * 
     * @param   url
     *          URL to add.
     */
    @Override
    public void addURL(String url) throws FabricConnectionFactoryException {
        url = HTTPFabricConnectionFactory.formatUrlWithDefaultPortAndSchema(url, true, DEFAULT_PORT_HTTPS);
        super.addURL(url);
    }

    /**
     * Creates and returns HTTPSFabricConnection.
     * 
     * @return  new instance of HTTPSFabricConnection.
     * @throws  FabricConnectionFactoryException
     *          Exception is thrown if connection could not be created.
     */
    @Override
    public HTTPSFabricConnection createConnection() throws FabricConnectionFactoryException {
        // The cast holds because createConnectionInstance below always returns an
        // HTTPSFabricConnection.
        HTTPSFabricConnection fabricConnection = (HTTPSFabricConnection)super.createConnection();
        // The factory is passed on at creation time; a later setSSLContextFactory on this factory
        // does not reach connections already created.
        fabricConnection.setSSLContextFactory(sslContextFactory);
        return fabricConnection;
    }
    
    /**
     * Creates and returns HTTPSFabricConnection for the given credentials.
     * 
     * @return  new instance of HTTPSFabricConnection.
     * @throws  FabricConnectionFactoryException
     *          Exception is thrown if connection could not be created.
     */
    @Override
    public HTTPSFabricConnection createConnection(String userName, String password) throws FabricConnectionFactoryException {
        HTTPSFabricConnection fabricConnection = (HTTPSFabricConnection)super.createConnection(userName, password);
        fabricConnection.setSSLContextFactory(sslContextFactory);
        return fabricConnection;
    }

    /**
     * This operation is not supported and authentication should be available
     * only by user name and password.
     * 
     * @throws UnsupportedOperationException 
     */
    @Override
    public HTTPSFabricConnection createConnection(String securityToken) throws FabricConnectionFactoryException {
        // Token authentication is rejected here, and also in setSecurityToken, so only user name
        // and password reach the server.
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    /**
     * none of the parameters required
     */
    @Override
    protected void initBasicConnectionParameters(FabricConnection fabricConnection) throws FabricConnectionException {
        // Delegates to the basic initializer and adds no extra required parameters for HTTPS.
        doInitBasicConnectionParameters(fabricConnection);
    }

    /**
     * This operation is not supported and authentication should be available
     * only by user name and password.
     * 
     * @throws UnsupportedOperationException 
     */
    @Override
    public void setSecurityToken(String securityToken) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    /**
     * Sets sslContextFactory for creation of client SSL connection.
     */
    public void setSSLContextFactory(SSLContextFactory factory) {
        sslContextFactory = factory;
    }

    @Override
    protected FabricConnection createConnectionInstance() {
        // The connection is built with this factory's context and type name, which is Client_HTTPS
        // unless changed.
        return new HTTPSFabricConnection(getContext(), getType());
    }
}
