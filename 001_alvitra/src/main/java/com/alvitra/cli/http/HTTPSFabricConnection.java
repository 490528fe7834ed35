/*
 * Builds HTTPClient objects that use the https scheme and carry the SSL context factory held by
 * this connection. setSSLContextFactory stores the factory and createHTTPClientObject reads it
 * each time a client is built, so a value set later applies only to clients created after that.
 * The three checked exceptions from building the client are each wrapped in HTTPFabricException,
 * with the exception's text as the message.
 */
package com.alvitra.cli.http;

import com.alvitra.lib.http.HTTPClient;
import com.alvitra.lib.http.ProtocolNotSuppException;
import com.alvitra.lib.http.SSLContextFactory;
import com.alvitra.sef.mf.admin.FabricContext;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public class HTTPSFabricConnection extends HTTPFabricConnection {
    /**
     * Stays null until setSSLContextFactory is called; createHTTPClientObject hands on whatever
     * value is held.
     */
    private SSLContextFactory sslContextFactory = null;
    
    /**
     * HTTPSFabricConnection constructor.
     * 
     * @param context
     * @param connectionType 
     */
    HTTPSFabricConnection(FabricContext context, String connectionType) {
        super(context, connectionType);
    }

    /**
     * Sets sslContextFactory to make secure connections.
     */
    public void setSSLContextFactory(SSLContextFactory value) {
        sslContextFactory = value;
    }

    /**
     * Creates and returns an instance of HTTPClient for communication with
     * server.
     */
    @Override
    protected HTTPClient createHTTPClientObject(String hostName, int port) throws HTTPFabricException {
        HTTPClient client = null;
        try {
            client = new HTTPClient("https", hostName, port);
            client.setSSLContextFactory(sslContextFactory);
            return client;
        } catch (KeyManagementException exception) {
            throw new HTTPFabricException(exception.toString(), exception);
        } catch (NoSuchAlgorithmException exception) {
            throw new HTTPFabricException(exception.toString(), exception);
        } catch (ProtocolNotSuppException exception) {
            throw new HTTPFabricException(exception.toString(), exception);
        }
    }
}
