/*
 * Manages one HTTP or HTTPS client connection on behalf of a client factory. init copies the
 * factory's URL and settings into fields; connect moves the state from CLOSED to CONNECTING and
 * builds the client, and for a reliable factory a background worker pings once. execute and ping
 * each build their HTTPClient lazily through openHTTClient, so a client dropped after an error is
 * rebuilt on next use, and ping keeps its own client apart from requests. stateLock guards state
 * changes, pingLock and executeLock serialize pings and requests, and ping reports 0, -1 or -2
 * while moving the state to CONNECTED or RECONNECTING.
 */
package com.alvitra.lib.http.client;

import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.lib.http.HTTPClient;
import com.alvitra.lib.http.HTTPRequestExecutor;
import com.alvitra.lib.http.NVPair;
import com.alvitra.lib.http.SSLContextFactory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.factory.connection.FactoryConnectionService;
import com.alvitra.sef.factory.connection.UsableClientConnection;
import com.alvitra.service.osf.clients.AbstractClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * HTTP Connection.
 *
 */
@SuppressWarnings({"JavaDoc"})
public class HTTPConnection extends AbstractClientConnection implements UsableClientConnection {

    /* BASIC AUTHORIZATION PROPERTIES */

    /** HTTP user */
    protected String user = null;

    /** HTTP password */
    protected String password = null;

    /* CONNECTION PROPERTIES */

    /** Host */
    protected String host;

    /** Port */
    protected int port = 80;

    /** Connection Timeout (in seconds). */
    protected int timeout = 30;

    /* AUTHORIZATION / AUTHENTICATION */

    /** List of realms */
    protected List<String> realms = new ArrayList<String>();

    /** Default of authorisation type : basic. Used to authorizarion when no realms. */
    protected String defaultAuth = null;

    /** OAuth authentication flag */
    protected boolean enableOAuth = false;


    /* PROXY */

    /** Proxy user name */
    protected String proxyUser = null;
    /** Password for authenticating with the proxy */
    protected String proxyPassword = null;
    /** Proxy server address */
    protected String proxyHost = null;
    /** Proxy server port */
    protected Integer proxyPort;


    /* SSL PROPERTIES */

    /** If set to true then use HTTPS (default false) */
    protected boolean useHttps = false;
    /** Keystore resource file to use (contains the pair of certificate/key to use to identify the client to the server) */
    protected String keyStoreFilename = null;
    /** Password for keyStore file */
    protected String keyStorePassword = null;
    /** Truststore resource file to use (the server certificates trusted by the client). */
    protected String trustStoreFilename = null;
    /** Cetificate to trust (to add to SSL truststore). */
    protected String trustCertificate = null;
    /** Flag to trust all server certificated. */
    protected boolean trustAllCertificates = false;

    /* HTTP CLIENT */

    /** Custom http headers */
    protected Map<String,String> headers = null;

    /** Ping request (GET / is used when not set) */
    protected HTTPRequest pingRequest = null;

    /** HTTP client */
    protected HTTPClient httpClient = null;

    /** HTTP client used for ping */
    protected HTTPClient httpClientPing = null;

    // Guards state transitions and the replacement of httpClient; connect, disconnect, execute and
    // the final step of ping all take it, so a close cannot interleave with a state update.
    private final ReentrantLock stateLock = new ReentrantLock();
    // Serializes pings, including the one started by connect's worker, so only one thread uses or
    // replaces httpClientPing at a time.
    private final ReentrantLock pingLock = new ReentrantLock();
    // Serializes execute calls so requests run one at a time; the request itself runs outside
    // stateLock, so connect or disconnect are not held up by a slow request.
    private final ReentrantLock executeLock = new ReentrantLock();

// --------------------- GETTER / SETTER METHODS ---------------------

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    // Derived from useHttps, which setUrl sets from the URL protocol; the same value is handed to
    // HTTPClient and used by getUrl.
    public String getSchema() {
        return useHttps ? "https" : "http";
    }

// --------------------- Interface UsableClientConnection ---------------------

    @Override
    public int ping() throws ClientException {
        // -2 means closed; the state is checked here without a lock and again under stateLock at
        // the end, because disconnect may run while the ping is in flight.
        if (getState() == ConnectionState.CLOSED) return -2;
        int result = -2;
        ConnectionState newState = null;
        ClientException clientException = null;
        pingLock.lock();
        try {
            try {
                httpClientPing = openHTTClient(httpClientPing); // ping should be separated from communication.
                HTTPRequest request = pingRequest;
                if (request == null) {
                    request = new HTTPRequest();
                    request.setMethod("GET");
                    request.setUri("/");
                }
                HTTPResponse response = new HTTPRequestExecutor(httpClientPing).execute(request);
                logDebug("Ping response: " + response.toString());
                // A non-200 status counts as failure only for a configured pingRequest; with the
                // default GET / any response, e.g. 404, still yields 0 and CONNECTED. On failure
                // the ping client is closed so the next ping builds a fresh one.
                if (response.getStatusCode() != 200 && pingRequest != null) {
                    result = -1; newState = ConnectionState.RECONNECTING;
                    clientException = new ClientException(1026,"Ping HTTP connection returned status '"+response.getStatusCode()+"'.");
                    httpClientPing = closeHTTClient(httpClientPing);
                } else {
                    result = 0; newState = ConnectionState.CONNECTED;
                }
            } catch (Exception e) {
                // Any error, including one from openHTTClient, gives -1 and RECONNECTING; the
                // exception is held and reported only after the state has been set.
                result = -1; newState = ConnectionState.RECONNECTING;
                clientException = new ClientException(1026,"Ping HTTP connection error: "+e.toString(),e);
                httpClientPing = closeHTTClient(httpClientPing);
            }
        } finally {
            // Locks are taken pingLock first, then stateLock; the new state is applied only if the
            // connection was not closed meanwhile, so a concurrent disconnect is not overwritten
            // with CONNECTED or RECONNECTING.
            stateLock.lock();
            try {
                if (getState() != ConnectionState.CLOSED && newState != null) {
                    setState(newState);
                    if (clientException!=null) raiseException(clientException);
                }
                // If the connection was closed by this point, the caller gets -2 whatever the ping
                // outcome was.
                if (getState() == ConnectionState.CLOSED) result = -2;
            } finally {
                stateLock.unlock();
            }
            pingLock.unlock();
        }
        return result;
    }

    /**
     * Connect to HTTP.
     *
     * @throws ClientException ClientException
     */
    @Override
    public void connect() throws ClientException {
        // Only a CLOSED connection is opened; in any other state connect returns without effect,
        // so repeated calls do nothing.
        stateLock.lock();
        try {
            // check
            if (getState() != ConnectionState.CLOSED) return;
            // connect
            logInfo("Connecting to "+getUrl()+"...");
            // Within this class only ping sets CONNECTED, so the state stays CONNECTING until a
            // ping succeeds.
            setState(ConnectionState.CONNECTING);
            httpClient = openHTTClient(httpClient);
            // For a reliable factory the first ping runs on a worker thread so connect does not
            // wait on the network; any error from it is only logged.
            if (factory.isReliable()) {
                // implicit ping -> in separate thread (ignore potential errors)
                (new SingleTaskWorker("SVC:HTTPConnection.Worker","Pings http connection first time after connect in background.") {
                    @Override protected void doExecute() throws FabricException, InterruptedException {
                        try {
                            HTTPConnection.this.ping();
                        } catch (Throwable e) {
                            HTTPConnection.this.logError("Ping connection failed. Error: " + e.getMessage());
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            // On failure the partly built client is discarded and the state goes back to CLOSED so
            // a later connect can retry; the error is passed to the exception listener instead of
            // being thrown.
            httpClient = closeHTTClient(httpClient);
            setState(ConnectionState.CLOSED);
            raiseException(e);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Disconnect from data source.
     *
     * @throws ClientException exception
     */
    @Override
    public void disconnect() throws ClientException {
        stateLock.lock();
        try {
            // check
            if (getState() == ConnectionState.CLOSED) return;
            // disconnect
            logInfo("Closing HTTP connection...");
            setState(ConnectionState.CLOSING);
            httpClient = closeHTTClient(httpClient);
            setState(ConnectionState.CLOSED);
        } finally {
            stateLock.unlock();
        }
    }

    // Every exception is wrapped in a ClientException with code 1026 before reaching the listener;
    // with no listener set it is dropped.
    @Override
    public void raiseException(final Exception exception) {
        if (getExceptionEventListener() != null)
            getExceptionEventListener().onEvent(new ClientException(1026,exception));
    }

    /**
     * Return true if string (property) is set.
     *
     * @param property String to check.
     *
     * @return true if property is set.
     */
    private boolean isSet(final String property) {
        // Blank strings count as unset, e.g. "  " gives false just as null does.
        return property!=null && property.trim().length()>0;
    }

    // Must run before connect: it copies URL, credentials, timeout, name, proxy, SSL,
    // authorization and header settings from the factory and its helper into the fields
    // openHTTClient reads.
    @Override
    public void init(final ClientFactory factory) throws ClientException {
        // set parent factory
        this.factory = factory;

        // Has to precede the HTTPS block below, because it sets useHttps from the URL protocol.
        setUrl(factory.getUrl());

        // base properties
        user = factory.getDefaultUser();
        password = factory.getDefaultPassword();
        timeout = factory.getConnectionTimeout();

        HTTPConnectionFactoryHelper helper = new HTTPConnectionFactoryHelper(factory);

        // A missing or empty helper name falls back to the factory type and factory name joined by
        // a dot.
        if (helper.getName()==null || helper.getName().length() == 0) setName(factory.getFactoryType()+"."+factory.getFactoryName());
        else setName(helper.getName());

        timeout = factory.getConnectionTimeout();
        // A zero or negative timeout is replaced by 30 seconds; openHTTClient multiplies by 1000,
        // so 30 becomes 30000 ms.
        if (timeout <= 0) {
            logError("WARNING: connection timeout is less then or equals then 0. Set timeout to 30 seconds.");
            timeout = 30;
        }

        enableOAuth = helper.getEnableOAuth();

        // proxy host and port
        proxyHost = helper.getProxyHost();
        proxyPort = helper.getProxyPort();
        proxyUser = helper.getProxyUser();
        proxyPassword = helper.getProxyPassword();

        // https
        if (useHttps) {
            // SSL settings are read only for https URLs; for http they keep their defaults.
            trustStoreFilename = helper.getTrustStoreFile();
            keyStoreFilename = helper.getKeyStoreFile();
            keyStorePassword = helper.getKeyStorePasswordEncoded();
            trustCertificate = helper.getTrustCertificate();
            trustAllCertificates = helper.getTrustAllCertificates();
        }

        // authentication
        defaultAuth = helper.getDefaultAuth();
        // Any non-empty value other than basic is only logged; openHTTClient then adds no default
        // authorization for it.
        if (defaultAuth!= null && defaultAuth.length() > 0 && !"basic".equalsIgnoreCase(defaultAuth)) {
            logError("Invalid value is set for defaultAuth property."+
                     " Only allowed values: basic, but "+defaultAuth+".");
        }

        // realms
        realms = helper.getRealms();
        // Without realms, credentials are only used when defaultAuth is basic; this logs the case
        // where a user or proxy user is set but defaultAuth is null, leaving those credentials
        // unused.
        if (realms.size()==0) {
            if ((isSet(user) || isSet(proxyUser)) && defaultAuth==null) logError("Realms not set for HTTP connection '"+getName()+"'.");
        }

        // custom headers
        headers = helper.getHttpHeaders();

    }

    /**
     * Create HTTP client
     *
     * @return HTTPClient
     */
    @SuppressWarnings({"ConstantConditions", "BooleanMethodIsAlwaysInverted"})
    protected HTTPClient openHTTClient(HTTPClient client) throws ClientException {
        // An existing client is returned unchanged, so while a client is open, settings are not
        // reread and no new client is built.
        if (client!=null) return client; // already connected
        try {
            // connect
            client = new HTTPClient(getSchema(), host, port);
            // The timeout is kept in seconds and passed in milliseconds.
            client.setTimeout(timeout * 1000);
            client.setAllowUserInteraction(false);
            client.setContext(new Object());
            // Authentication details
            if (isSet(user) && password!=null) {
                if (realms.size()>0) {
                    for (String realm : realms) {
                        client.addDigestAuthorization(realm, user, password);
                        client.addBasicAuthorization(realm, user, password);
                    }
                } else if ("basic".equalsIgnoreCase(defaultAuth)) {
                    client.addBasicAuthorizationDefault(user, password);
                }
            }
            // settings for OAuth
            if (enableOAuth) {
                client.enableOAuthAuthentication();
            }
            // Set custom headers
            if (headers != null && headers.size() > 0) {
                // The header map is copied into an NVPair array of the same size, filled in the
                // map's iteration order.
                NVPair[] nvheaders = new NVPair[headers.size()];
                int count = 0;
                for (Map.Entry<String,String> header : headers.entrySet()) {
                    nvheaders[count++] = new NVPair(header.getKey(), header.getValue());
                }
                client.setDefaultHeaders(nvheaders);
            }
            // PROXY: Authentication details
            if (isSet(proxyHost)) {
                // Proxy credentials reuse the server realms; with an empty realm list no proxy
                // authorization is added.
                client.setCurrentProxy(proxyHost, proxyPort);
                if (isSet(proxyUser) && proxyPassword!=null) {
                    for (String realm : realms) {
                        client.addDigestAuthorization(realm, proxyUser, proxyPassword);
                        client.addBasicAuthorization(realm, proxyUser, proxyPassword);
                    }
                }
            }
            if (useHttps) {
                // A new SSLContextFactory is built for each client; each trust source added to it
                // joins one chain that accepts a certificate if any member accepts it, and the
                // truststore file is loaded with a null password.
                SSLContextFactory sslContextFactory = new SSLContextFactory();
                if (isSet(keyStoreFilename)) sslContextFactory.setKeyStore(keyStoreFilename, keyStorePassword);
                if (isSet(trustStoreFilename)) sslContextFactory.addTrustStore(trustStoreFilename, null);
                // Add certificate to the trusted keystore
                if (isSet(trustCertificate)) sslContextFactory.addTrustCertificate("trust.certificate.alias",trustCertificate); // must be unique
                if (trustAllCertificates) sslContextFactory.trustAllCertificates();
                client.setSSLContextFactory(sslContextFactory);
            }
        } catch (Exception e) {
            // Any failure discards the partial client and surfaces as ClientException 1026, so
            // callers see a single error type.
            client = closeHTTClient(client);
            throw new ClientException(1026,"Open HTTP connection error: "+e.toString(),e);
        }
        return client;
    }

    // Stops and destroys the client and then returns null, so callers write the result back to
    // clear their field, e.g. httpClient = closeHTTClient(httpClient).
    protected HTTPClient closeHTTClient(HTTPClient client) {
        if (client!=null) {
            client.stop();
            client.destory();
            client = null;
        }
        return client;
    }

    // The client is obtained under stateLock, so a CLOSED or CLOSING connection is rejected, and a
    // missing client is opened lazily, e.g. after a previous request failed and closed it.
    public HTTPResponse execute(final HTTPRequest request) throws ClientException {
        executeLock.lock();
        try {
            HTTPClient client = null;
            stateLock.lock();
            try {
                if (getState() == ConnectionState.CLOSED || getState() == ConnectionState.CLOSING) {
                    throw new ClientException(1026,"Connection is not opened.");
                }
                // connect
                httpClient = openHTTClient(httpClient);
                client = httpClient;
            } finally {
                stateLock.unlock();
            }
            try {
                // The request runs on the local reference taken under stateLock, outside that
                // lock.
                return new HTTPRequestExecutor(client).execute(request);
            } catch (Exception e) {
                // On error the shared client is closed so the next execute builds a new one; the
                // connection state is left unchanged.
                httpClient = closeHTTClient(httpClient);
                throw new ClientException(1026, "HTTP connection error: " + e.toString(), e);
            }
        } finally {
            executeLock.unlock();
        }
    }

    /**
     * Creates connection from url.
     *
     * @param url url
     *
     * @throws ClientException
     */
    private void setUrl(final String url) throws ClientException {
        String proto = getUrlProtocol(url, "http");
        if (proto.equalsIgnoreCase("http")) {
            useHttps = false;
            port = 80;
        } else if (proto.equalsIgnoreCase("https")) {
            useHttps = true;
            port = 443;
        } else {
            // Any other protocol, e.g. ftp, makes init fail with code 1006.
            throw new ClientException(1006,"Invalid HTTP proto '"+proto+"' in url '"+url+"'.");
        }

        // connect
        host = getUrlHost(url);
        port = getUrlPort(url, port);

    }

    @Override
    public String getUrl() {
        return getSchema()+"://"+host+":"+port;
    }

    @Override
    public String toString() {
        return "HTTPConnection("+getUrl()+")";
    }

    // Each call creates a new service bound to this same connection.
    @Override
    public FactoryConnectionService createConnectionService() {
        return new HTTPConnectionFactoryConnectionService(this);
    }

}
