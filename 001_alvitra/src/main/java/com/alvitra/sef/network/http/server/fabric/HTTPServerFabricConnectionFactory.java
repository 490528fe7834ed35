/*
 * Builds server-side fabric connections for one URL, choosing between the REST and the plain HTTP
 * implementation from the isREST flag. The flag also sets the factory type string and the
 * description given in the constructor. createConnectionInstance and the acceptor-based
 * createConnection both read the flag when called, so a later setREST changes which class later
 * connections get. Token-based creation and setSecurityToken both throw
 * UnsupportedOperationException.
 */
package com.alvitra.sef.network.http.server.fabric;

import com.alvitra.cli.http.HTTPFabricConnection;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.FabricConnectionFactory;
import com.alvitra.cli.tlp.FabricConnectionFactoryException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;

import javax.servlet.http.HttpServletRequest;

public class HTTPServerFabricConnectionFactory extends FabricConnectionFactory {

    private boolean isREST = false;

    //
    // Private members
    //
    private transient RuntimeContext context;

    public HTTPServerFabricConnectionFactory(String url, boolean isREST, RuntimeContext context) throws
            FabricConnectionFactoryException {
        super();
        addURL(url);
        // setREST also sets the type string, "Client_REST" or "Client_HTTP", which getType passes
        // to every connection built here.
        setREST(isREST);
        setDescription(isREST ? "REST Connection" : "HTTP Connection");
        this.context = context;
    }


    @Override
    public void addURL(String url) {
        doAddURL(url);
    }

    @Override
    public HTTPServerFabricConnection createConnection() throws FabricConnectionFactoryException {
        // The cast succeeds as long as the base creation goes through createConnectionInstance
        // below, since both of its branches return HTTPServerFabricConnectionImpl or its REST
        // subclass.
        return (HTTPServerFabricConnection) super.createConnection();
    }

    @Override
    protected FabricConnection createConnectionInstance() {
        return isREST ?
                new RESTServerFabricConnectionImpl(getType(), getClientName(), context) :
                new HTTPServerFabricConnectionImpl(getType(), getClientName(), context);
    }

    public HTTPServerFabricConnectionImpl createConnection(HTTPAcceptor acceptor, HttpServletRequest httpRequest) throws FabricConnectionFactoryException {
        HTTPServerFabricConnectionImpl conn = isREST ?
                new RESTServerFabricConnectionImpl(getType(), getClientName(), context) :
                new HTTPServerFabricConnectionImpl(getType(), getClientName(), context);
        // Factory parameters are applied before init, so the connection is configured before it is
        // bound to the acceptor and the servlet request.
        initConnectionParameters(conn);
        conn.init(acceptor, httpRequest);
        return conn;
    }

    @Override
    public HTTPFabricConnection createConnection(String authToken) throws FabricConnectionFactoryException {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    @Override
    protected void initBasicConnectionParameters(FabricConnection connection) throws FabricConnectionException {
        doInitBasicConnectionParameters(connection);
    }

    @Override
    public void setSecurityToken(String authToken) {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    public boolean isREST() {
        return isREST;
    }

    public void setREST(boolean newIsREST) {
        isREST = newIsREST;
        setType(isREST ? "Client_REST" : "Client_HTTP");
    }
}
